// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): "speaks" a text by logging it
// and writing it (UTF-8) to tts_audio_path when that is set; busy for 100 ms a character at
// speed 50 (faster at a higher speed), until done or stopSpeaking.
package com.iflytek.cloud;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SpeechSynthesizer extends Engine {
    static final int WRITE_FAILED = 20005;

    private volatile Thread speaking;

    private SpeechSynthesizer() {}

    /** null until SpeechUtility.createUtility has been called. */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (!SpeechUtility.created()) {
            return null;
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return new SpeechSynthesizer();
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        stopSpeaking();
        String path = params.get("tts_audio_path");
        long ms = text.length() * 5000L / Math.max(1, number(params, "speed", 50));
        Thread thread = new Thread(() -> {
            Log.i("SpeechSynthesizer", "speaking: " + text);
            SpeechError error = null;
            try {
                if (path != null) {
                    new File(path).getParentFile().mkdirs();
                    try (FileOutputStream out = new FileOutputStream(path)) {
                        out.write(text.getBytes(StandardCharsets.UTF_8));
                    }
                }
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                error = new SpeechError(WRITE_FAILED, e.getMessage());
            }
            SpeechError done = error;
            if (listener != null) {
                post(() -> listener.onCompleted(done));
            }
        }, "speaking");
        speaking = thread;
        if (listener != null) {
            post(listener::onSpeakBegin);
        }
        thread.start();
        return 0;
    }

    public boolean isSpeaking() {
        Thread thread = speaking;
        return thread != null && thread.isAlive();
    }

    public void stopSpeaking() {
        Thread thread = speaking;
        speaking = null;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
