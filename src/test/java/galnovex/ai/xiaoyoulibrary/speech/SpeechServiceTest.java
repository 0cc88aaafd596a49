/*
 * Drives the speech service through Host steps. Some steps name a speech action with a key and
 * wake words; others are speak, file, grant or pause steps that feed audio and permissions. Events
 * are read from the callback lines of each method. started() sends init first, await() polls the
 * lines for an event, and speaking() asks isSpeaking. The tests cover synthesis and stopping it,
 * the microphone permission and cancel, recognizing a file or base64 audio, wake-up and its
 * restarts, and building a wake grammar from an asset.
 */
package galnovex.ai.xiaoyoulibrary.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.iflytek.cloud.VoiceWakeuper;

import example.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
    /**
     * A fragment placed inside init's JSON, after which started() appends any extra fields.
     */
    private static final String WORDS = "\"key\":\"YOUR_APP_ID\",\"words\":[\"嗨智多星\",\"智多星你好\",\"你好智多星\"]";

    private static Host started(String initExtra) throws Exception {
        Host h = new Host();
        h.step(new JSONObject("{\"speech\":\"init\"," + WORDS + initExtra + "}"));
        return h;
    }

    /** Waits for a line of method whose ret.event is event (and ret.isLast true for onResult), up to 10 s. */
    private static JSONObject await(Host h, String method, String event) throws Exception {
        // Each round settles for 100 ms and then rescans every line, so a line that arrived early
        // still matches.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; h.settle(100)) {
            for (JSONObject line : h.callbacks(method)) {
                JSONObject ret = line.getJSONObject("ret");
                if (event.equals(ret.optString("event")) && (!event.equals("onResult") || ret.optBoolean("isLast"))) {
                    return line;
                }
            }
        }
        throw new AssertionError("no " + event + " for " + method + " in " + h.lines);
    }

    private static boolean speaking(Host h) throws Exception {
        h.step(new JSONObject("{\"speech\":\"isSpeaking\",\"wait\":0}"));
        List<JSONObject> lines = h.callbacks("isSpeaking");
        // Earlier answers stay in the lines, so only the newest isSpeaking answer is read.
        return lines.get(lines.size() - 1).getJSONObject("ret").getBoolean("speaking");
    }

    @Test
    public void synthesisSpeaksEveryFormUntilDoneOrStopped() throws Exception {
        Host h = started(",\"callback\":true");
        // callback true given to init comes back in init's ret.
        assertTrue(h.callbacks("init").get(0).getJSONObject("ret").getBoolean("callback"));
        h.step(new JSONObject("{\"speech\":\"startListening\",\"key\":\"YOUR_APP_ID\",\"text\":\"早上好，今天是晴天\",\"listener\":true}"));
        assertTrue(speaking(h));
        // Once onCompleted arrives, speaking has ended on its own.
        await(h, "startListening", "onCompleted");
        assertFalse(speaking(h));
        h.step(new JSONObject("{\"speech\":\"startListening\",\"text\":\"今天是晴天\",\"listener\":true,\"wait\":0}"));
        // After the synthesis is stopped, tts.pcm still holds the text as UTF-8 bytes.
        File tts = new File(Environment.getExternalStorageDirectory(), "msc/tts.pcm");
        h.step(new JSONObject("{\"speech\":\"stopListening\",\"wait\":0}"));
        assertFalse(speaking(h));
        assertEquals("今天是晴天", new String(Files.readAllBytes(tts.toPath()), "UTF-8"));
        h.step(new JSONObject("{\"speech\":\"startListening\",\"key\":\"YOUR_APP_ID\",\"text\":\"你好，再见\",\"wait\":0}"));
        assertTrue(speaking(h));
        // A second text sent while speaking keeps speaking. Across all runs, only the first
        // synthesis, which ran to its end, reported onCompleted.
        h.step(new JSONObject("{\"speech\":\"startListening\",\"text\":\"明天见\",\"wait\":0}"));
        assertTrue(speaking(h));
        h.step(new JSONObject("{\"speech\":\"stopListening\",\"wait\":0}"));
        assertEquals(1, h.callbacks("startListening").stream().filter(l -> l.toString().contains("onCompleted")).count());
    }

    @Test
    public void microphoneNeedsPermissionAndCancelBuildsANewManager() throws Exception {
        Host h = started("");
        h.step(new JSONObject("{\"speech\":\"startSpeech\"}"));
        // Without RECORD_AUDIO, the start answers only this err message.
        assertEquals("缺少录音权限", h.callbacks("startSpeech").get(0).getJSONObject("err").getString("msg"));
        h.step(new JSONObject("{\"grant\":\"android.permission.RECORD_AUDIO\",\"wait\":0}"));
        // getInstance hands out a shared manager. After cancelSpeech and a new start it returns a
        // different instance, so cancel dropped the old one.
        AudioManager first = AudioManager.getInstance(h.activity, "3000", "1000", "YOUR_APP_ID");
        h.step(new JSONObject("{\"speech\":\"cancelSpeech\",\"wait\":0}"));
        h.step(new JSONObject("{\"speech\":\"startSpeech\",\"wait\":0}"));
        assertNotSame(first, AudioManager.getInstance(h.activity, "3000", "1000", "YOUR_APP_ID"));
        // The 1200 ms pause ends the utterance on its own. The later utterance has a short pause
        // and is ended by stopSpeech instead.
        h.step(new JSONObject("{\"speak\":\"打开空调\",\"pause\":1200}"));
        assertEquals("打开空调", await(h, "startSpeech", "onResult").getJSONObject("ret").getString("all"));
        // Clearing the lines lets await find only the next utterance's result.
        h.lines.clear();
        h.step(new JSONObject("{\"speech\":\"startSpeech\",\"key\":\"YOUR_APP_ID\",\"wait\":0}"));
        h.step(new JSONObject("{\"speak\":\"调到二十六度\",\"pause\":300}"));
        h.step(new JSONObject("{\"speech\":\"stopSpeech\",\"wait\":0}"));
        assertEquals("调到二十六度", await(h, "startSpeech", "onResult").getJSONObject("ret").getString("all"));
    }

    @Test
    public void recognizesAFileAndBase64AudioAndCancelsOnAMissingFile() throws Exception {
        Host h = started("");
        h.step(new JSONObject("{\"speech\":\"cancelSpeech\",\"wait\":0}"));
        // The spoken text is stored as order.pcm, which startRecognize then reads.
        h.step(new JSONObject("{\"speak\":\"打开台灯\",\"file\":\"order.pcm\",\"wait\":0}"));
        h.step(new JSONObject("{\"speech\":\"startRecognize\",\"file\":\"order.pcm\"}"));
        assertEquals("打开台灯", await(h, "startRecognize", "onResult").getJSONObject("ret").getString("all"));
        h.lines.clear();
        // Base64 audio gives an onResult in the same way a file does.
        h.step(new JSONObject("{\"speech\":\"startRecognize\",\"base64\":\"5YWz6Zet56qX5biY\"}"));
        assertEquals("关闭窗帘", await(h, "startRecognize", "onResult").getJSONObject("ret").getString("all"));
        h.lines.clear();
        h.step(new JSONObject("{\"speech\":\"startRecognize\",\"file\":\"missing.pcm\",\"wait\":300}"));
        assertEquals(1, h.callbacks("startRecognize").size()); // only the service's own onBeginOfSpeech
        // A missing file does not leave the manager listening.
        assertFalse(AudioManager.getInstance(h.activity, "", "YOUR_APP_ID").isListening());
    }

    @Test
    public void wakeUpStripsTheWakeWordAndRestarts() throws Exception {
        Host h = started("");
        h.step(new JSONObject("{\"speech\":\"startWakeUp\",\"wait\":200}"));
        h.step(new JSONObject("{\"speak\":\"你好智多星放首歌\",\"pause\":1200}"));
        JSONObject event = await(h, "startWakeUp", "onEvent").getJSONObject("ret");
        assertEquals(1, event.getInt("code"));
        assertEquals("放首歌", event.getString("text"));
        assertTrue(h.lines.toString().contains("\"id\":2"));
        assertTrue(VoiceWakeuper.getWakeuper().isListening()); // restarted after the event
        h.step(new JSONObject("{\"speech\":\"stopWakeUp\",\"wait\":0}"));
        assertFalse(VoiceWakeuper.getWakeuper().isListening());
        h.step(new JSONObject("{\"speech\":\"reStartWakeUp\",\"wait\":0}"));
        assertTrue(VoiceWakeuper.getWakeuper().isListening());
        h.step(new JSONObject("{\"speech\":\"stopWakeUp\",\"wait\":0}"));
        Thread.sleep(5000); // the restart that onResult schedules 5 s after a wake-up
        h.settle(300);
        // Even after stopWakeUp, the restart scheduled by the earlier wake-up turns listening back
        // on, so the test stops it once more.
        assertTrue(VoiceWakeuper.getWakeuper().isListening());
        h.step(new JSONObject("{\"speech\":\"stopWakeUp\",\"wait\":0}"));
    }

    @Test
    public void wakeUpGrammarIsBuiltFromTheAsset() throws Exception {
        Host h = started("");
        h.step(new JSONObject("{\"speech\":\"setWakeUpGrammar\"}"));
        // A built grammar reports a non-null grammarId.
        assertFalse(await(h, "setWakeUpGrammar", "onBuildFinish").getJSONObject("ret").isNull("grammarId"));
        assertTrue(AudioManager.readFile(h.activity, "wake_grammar_sample.abnf", "utf-8").startsWith("#ABNF"));
        // readFile gives an empty string for a missing asset.
        assertEquals("", AudioManager.readFile(h.activity, "missing.abnf", "utf-8"));
    }
}
