/*
 * Robolectric tests that drive the UIActionRecorder module through a Host. Each test feeds it JSON
 * steps, such as playing a tone, opening the module, holding and releasing views and letting time
 * pass. It then reads the Host's logged lines and callbacks. The tests check that a take sends an
 * mp3 path, and that failed, short or discarded takes send nothing. They also cover the audition
 * confirm view, the time limit that ends a held take, the cache cleanup on page close and base64
 * round-tripping.
 */
package com.dorrobex.actionrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UIActionRecorderTest {
    /**
     * The module call that opens the recording panel with no params; tests send it as a step like
     * any other.
     */
    private static final String OPEN = "{module: 'com.dorrobex.actionrecorder.UIActionRecorder', method: recordAudio, params: {}, wait: 0}";

    private final Host h = new Host();

    /**
     * Scans from newest to oldest, so after repeated steps the latest line carrying the key wins;
     * it fails the test if no line has it.
     */
    private JSONObject last(String key) throws Exception {
        for (int i = h.lines.size() - 1; i >= 0; i--) {
            if (h.lines.get(i).has(key)) {
                return h.lines.get(i);
            }
        }
        throw new AssertionError("no line " + key);
    }

    private void steps(String... steps) throws Exception {
        for (String step : steps) {
            h.step(new JSONObject(step));
        }
    }

    /**
     * Asks the Host to report the shown views, then returns that array as JSON text for exact
     * comparison; "[]" means the panel is gone.
     */
    private String views() throws Exception {
        steps("{views: true, wait: 0}");
        return last("views").getJSONArray("views").toString();
    }

    /** Slides to the play button after a take: the confirm view shows. */
    private void audition() throws Exception {
        // The 1500 ms hold is longer than the 500 ms one that shortPressToastsAndTapOutsideCloses
        // expects to be rejected as too short.
        steps("{tone: {hz: 440, seconds: 2}}", OPEN, "{hold: '录音', wait: 0}", "{pass: 1500, wait: 0}",
                "{release: '试听', wait: 0}");
    }

    @Test
    public void recordAudioSendsTheRecordedMp3() throws Exception {
        // OPEN is sent twice, yet the view list holds one '录音' entry, so a second open does not
        // stack another panel.
        steps("{tone: {hz: 440, seconds: 2}}", OPEN, OPEN);
        assertEquals("[\"录音\"]", views());
        steps("{hold: '录音', wait: 0}", "{pass: 2000, wait: 0}", "{release: '录音'}", "{listen: 'bytes', wait: 0}");
        List<JSONObject> sent = h.callbacks("recordAudio");
        assertEquals(1, sent.size());
        File take = new File(sent.get(0).getJSONObject("ret").getString("bytes"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "audio"), take.getParentFile());
        assertTrue(take.getName().endsWith(".mp3"));
        JSONObject heard = last("listen");
        // The heard take must span at least 1.9 s of the 2 s tone at a level above 1500, so it
        // carries the sound and not silence.
        assertTrue(heard.toString(), heard.getDouble("seconds") >= 1.9 && heard.getInt("level") > 1500);
        assertEquals("[]", views());
    }

    @Test
    public void aTakeThatCannotRecordSendsNothing() throws Exception {
        File audio = new File(Environment.getExternalStorageDirectory(), "audio");
        audio.getParentFile().mkdirs();
        assertTrue(audio.createNewFile());   // a file where the folder goes: the recorder cannot start
        steps(OPEN, "{hold: '录音', wait: 0}", "{pass: 2000, wait: 0}", "{release: '录音'}");
        assertEquals("录音失败", last("toast").getString("toast"));
        assertTrue(h.callbacks("recordAudio").isEmpty());
        assertEquals("[\"录音\"]", views());
    }

    @Test
    public void shortPressToastsAndTapOutsideCloses() throws Exception {
        steps(OPEN, "{hold: '录音', wait: 0}", "{pass: 500, wait: 0}", "{release: '录音', wait: 0}");
        assertEquals("录音时间太短", last("toast").getString("toast"));
        // No thread named MP3Recorder may remain after a take that was too short.
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("MP3Recorder")));
        assertEquals("[\"录音\"]", views());
        // Releasing on '删除' instead of '录音' drops the take: the panel stays with only '录音' and
        // nothing is sent.
        steps("{hold: '录音', wait: 0}", "{pass: 1200, wait: 0}", "{release: '删除', wait: 0}");
        assertEquals("[\"录音\"]", views());
        // A press and release at 160,40, off the panel's views, closes the panel.
        steps("{hold: [160, 40], wait: 0}", "{release: [160, 40], wait: 0}");
        assertEquals("[]", views());
        assertTrue(h.callbacks("recordAudio").isEmpty());
    }

    @Test
    public void auditionPlaysTheTakeAndSends() throws Exception {
        audition();
        assertEquals("[\"录音\",\"auditionBtn\",\"cancelBtn\",\"sendBtn\"]", views());
        steps("{tap: auditionBtn, wait: 0}");
        // The audition button stays selected while the 2 s take plays, and loses selection once
        // the 2500 ms pass outlasts it.
        assertTrue(views().contains("auditionBtn:selected"));
        steps("{pass: 2500, wait: 0}");
        assertFalse(views().contains("auditionBtn:selected"));
        steps("{tap: sendBtn}");
        assertTrue(new File(h.callbacks("recordAudio").get(0).getJSONObject("ret").getString("bytes")).length() > 0);
        assertEquals("[]", views());
    }

    @Test
    public void confirmCancelKeepsThePanelAndTheLimitEndsATake() throws Exception {
        audition();
        // A second tap stops the audition before it ends.
        steps("{tap: auditionBtn, wait: 0}", "{tap: auditionBtn, wait: 0}");
        assertFalse(views().contains("auditionBtn:selected"));
        steps("{tap: cancelBtn, wait: 0}");
        assertEquals("[\"录音\"]", views());
        steps("{hold: '录音', wait: 0}");
        // Held without a release, nothing is sent after 59 s, but two more seconds end the take on
        // its own and send it once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(h.callbacks("recordAudio").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, h.callbacks("recordAudio").size());
    }

    @Test
    public void onCleanEmptiesTheCacheAudioFolder() throws Exception {
        // Two files are added to the cache audio folder, the page is closed, and the folder must
        // then be empty.
        steps(OPEN, "{files: 'cache://audio', add: ['a.mp3', 'b.mp3']}", "{closepage: true}", "{files: 'cache://audio'}");
        assertEquals(0, last("files").getJSONArray("names").length());
    }

    @Test
    public void encodeBase64FileGivesTheFileBack() throws Exception {
        // A file added as empty.mp3 must come back from base64 as a file, which the Host reports
        // as decodes_to_file.
        steps("{files: 'fs://audio', add: ['empty.mp3']}", "{base64: 'fs://audio/empty.mp3'}");
        assertTrue(last("base64").getBoolean("decodes_to_file"));
    }
}
