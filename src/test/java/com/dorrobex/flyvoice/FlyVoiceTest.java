/*
 * Robolectric tests for the FlyVoice module run through a Host. call() sends one module call and
 * returns the newest callback for that method, or null when none arrived. translate() first gives
 * the Host an audio file (its text and whether it has an audio track) and then asks translateVoice
 * to recognise it. The tests cover starting and stopping speech synthesis, file recognition with
 * and without the progress dialog, failures, and the voice-to-text overlay with its replacement,
 * dp sizing and no-speech error. They also cover base64 decoding.
 */
package com.dorrobex.flyvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import example.Host;

import galnovex.ai.xiaoyoulibrary.speech.SpeechService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlyVoiceTest {

    private static JSONObject call(Host h, String method, String params, long wait) throws Exception {
        // Counting callbacks before the step tells a new callback apart from older ones for the
        // same method.
        int before = h.callbacks(method).size();
        h.step(new JSONObject("{\"module\":\"com.dorrobex.flyvoice.FlyVoice\",\"method\":\"" + method
                + "\",\"params\":" + params + ",\"wait\":" + wait + "}"));
        List<JSONObject> lines = h.callbacks(method);
        return lines.size() > before ? lines.get(lines.size() - 1) : null;
    }

    private static JSONObject translate(Host h, String path, String text, boolean track, int tips) throws Exception {
        h.step(new JSONObject().put("audioFile", path).put("text", text).put("track", track));
        // The file path doubles as localId, and isShowProgressTips takes the tips number as given.
        return call(h, "translateVoice", "{\"localId\":\"" + path + "\",\"isShowProgressTips\":" + tips + "}", 10000);
    }

    @Test
    public void startSpeechSynSpeaksTheTextAndStopSpeechSynStops() throws Exception {
        Host h = new Host();
        JSONObject line = call(h, "startSpeechSyn", "{\"text\":\"Good morning\"}", 1000);
        assertTrue(line.getJSONObject("ret").getBoolean("status"));
        assertTrue(SpeechService.getInstance().isSpeaking());
        call(h, "stopSpeechSyn", "{}", 0);
        assertFalse(SpeechService.getInstance().isSpeaking());
    }

    @Test
    public void translateVoiceRecognizesTheAudioTrackWithOrWithoutProgressTips() throws Exception {
        Host h = new Host();
        JSONObject line = translate(h, "fs://voice/hello.mp3", "hello from a recorded file", true, 1);
        assertEquals("{\"status\":true,\"translateResult\":\"hello from a recorded file\"}", line.get("ret").toString());
        // The dialog shown for isShowProgressTips 1 must be dismissed once the result is back.
        Dialog tips = ShadowDialog.getLatestDialog();
        assertFalse(tips.isShowing());
        line = translate(h, "fs://voice/other.mp3", "a second file", true, 0);
        assertEquals("a second file", line.getJSONObject("ret").getString("translateResult"));
        // With tips 0 no new dialog is made, so the latest dialog is still the first one.
        assertSame(tips, ShadowDialog.getLatestDialog());
    }

    @Test
    public void translateVoiceWithoutAudioTrackOrWithEmptyFileFailsAndDismissesTheDialog() throws Exception {
        Host h = new Host();
        for (JSONObject line : new JSONObject[] {translate(h, "fs://voice/notes.txt", "no audio track", false, 1),
                translate(h, "fs://voice/empty.mp3", "", true, 1)}) {
            assertFalse(line.getJSONObject("ret").getBoolean("status"));
            assertEquals("no audio avaible!", line.getJSONObject("err").getString("message"));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void voiceToTextShowsTheOverlayGrowsTheCircleAndHandsOnTheTextHeard() throws Exception {
        Host h = new Host();
        call(h, "voiceToText", "{\"vadbos\":5000,\"vadeos\":500,\"rate\":8000,\"bg\":\"#FF0000\"}", 300);
        RelativeLayout window = h.page.getWindowLayout();
        View overlay = window.getChildAt(window.getChildCount() - 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // 9600 bytes are 6 chunks of 100 ms at 8000 Hz, each at full volume (30): the circle of 50 px
        // (drawn at the screen's centre, 160,235) reaches 80 px while they are heard.
        String said = "a".repeat(9600);
        h.step(new JSONObject().put("speak", said).put("pause", 200).put("wait", 0));
        h.step(new JSONObject("{\"screenshot\":\"target/flyvoice-test.png\",\"wait\":0}"));
        // A point 65 px below the centre lies between the 50 and 80 px sizes, so it is red only
        // once the circle has grown.
        int edge = BitmapFactory.decodeFile("target/flyvoice-test.png").getPixel(160, 235 + 65);
        assertEquals(Color.RED, edge);
        // After settling, the whole spoken text comes back unchanged and the overlay is hidden.
        h.settle(10000);
        List<JSONObject> lines = h.callbacks("voiceToText");
        assertEquals(said, lines.get(0).getJSONObject("ret").getString("text"));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void aSecondVoiceToTextReplacesTheOverlay() throws Exception {
        Host h = new Host();
        call(h, "voiceToText", "{\"vadbos\":300}", 0);
        View first = h.page.getWindowLayout().getChildAt(1);
        call(h, "voiceToText", "{\"vadbos\":300}", 0);
        RelativeLayout window = h.page.getWindowLayout();
        // Two children after the second call means the new overlay replaced the first rather than
        // being added beside it.
        assertEquals(2, window.getChildCount());
        assertNotSame(first, window.getChildAt(1));
        h.settle(1000);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void voiceToTextSizesTheOverlayInDpAndReportsWhenNothingIsHeard() throws Exception {
        Host h = new Host();
        call(h, "voiceToText", "{\"vadbos\":300}", 0);
        View overlay = h.page.getWindowLayout().getChildAt(1);
        // At xhdpi one dp is two pixels, so the 440 px width is 220 dp.
        assertEquals(440, overlay.getLayoutParams().width);
        h.settle(1000);
        JSONObject line = h.callbacks("voiceToText").get(0);
        // With vadbos 300 and nothing spoken, the call ends with this error and hides the overlay.
        assertEquals("no speech heard", line.getJSONObject("err").getString("message"));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void base64DecodeToFileWritesTheBytes() throws Exception {
        Host h = new Host();
        h.step(new JSONObject("{\"base64DecodeToFile\":\"aGVsbG8sIGJhc2U2NA==\"}"));
        // The last Host line holds the decoded bytes as text.
        assertEquals("hello, base64", h.lines.get(h.lines.size() - 1).getString("text"));
    }
}
