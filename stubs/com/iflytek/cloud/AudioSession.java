// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): one listening session that
// "hears" audio bytes as UTF-8 text. Zero bytes are silence, any other byte is speech; time is
// audio time (sample_rate, 16-bit mono). The audio comes from writeAudio (audio_source -1), else
// from the microphone through android.media.AudioRecord, read in 100 ms chunks at real pace.
package com.iflytek.cloud;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

abstract class AudioSession implements Runnable {
    static final int NOT_LISTENING = 20002;

    private final int rate;
    private final int bytesPerMs;
    private final boolean microphone;
    private final ByteArrayOutputStream speech = new ByteArrayOutputStream();
    private long silentBytes;
    private volatile boolean stopped;
    volatile boolean ended;

    AudioSession(Map<String, String> params) {
        rate = Engine.number(params, SpeechConstant.SAMPLE_RATE, 16000);
        bytesPerMs = Math.max(1, rate * 2 / 1000);
        microphone = !"-1".equals(params.get(SpeechConstant.AUDIO_SOURCE));
    }

    /**
     * What was heard since the last call (whole characters), the silence since the last speech, and
     * the volume (the chunk's speech bytes, up to 30).
     */
    abstract void heard(String text, long silentMs, int volume, byte[] data);

    /** The input is over (stopListening, or the microphone closed). */
    abstract void inputEnded();

    void start() {
        if (microphone) {
            new Thread(this, "microphone").start();
        }
    }

    void end() {
        ended = true;
    }

    /** stopListening: no more input; what was heard is finished. */
    synchronized void stop() {
        if (microphone) {
            stopped = true;
        } else if (!ended) {
            inputEnded();
        }
    }

    int write(byte[] data, int offset, int length) {
        if (microphone || ended) {
            return NOT_LISTENING;
        }
        hear(data, offset, length);
        return 0;
    }

    @Override
    public void run() {
        int chunk = bytesPerMs * 100;
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, chunk * 2);
        record.startRecording();
        byte[] buffer = new byte[chunk];
        try {
            while (!stopped && !ended) {
                Arrays.fill(buffer, (byte) 0);
                int read = record.read(buffer, 0, chunk);
                if (read < 0) {
                    break;
                }
                hear(buffer, 0, read);
                Thread.sleep(Math.max(1, read / bytesPerMs));
            }
        } catch (InterruptedException ignored) {
        }
        record.stop();
        record.release();
        synchronized (this) {
            if (!ended) {
                inputEnded();
            }
        }
    }

    private synchronized void hear(byte[] data, int offset, int length) {
        if (ended || length <= 0) {
            return;
        }
        int loud = 0;
        for (int i = offset; i < offset + length; i++) {
            if (data[i] == 0) {
                silentBytes++;
            } else {
                loud++;
                silentBytes = 0;
                speech.write(data[i]);
            }
        }
        byte[] bytes = speech.toByteArray();
        int whole = wholeCharacters(bytes);
        speech.reset();
        speech.write(bytes, whole, bytes.length - whole);
        heard(new String(bytes, 0, whole, StandardCharsets.UTF_8), silentBytes / bytesPerMs,
                Math.min(30, loud), Arrays.copyOfRange(data, offset, offset + length));
    }

    /** How many bytes end on a whole UTF-8 character (a character cut by the chunk waits for the next). */
    private static int wholeCharacters(byte[] bytes) {
        for (int i = bytes.length - 1; i >= Math.max(0, bytes.length - 4); i--) {
            int lead = bytes[i] & 0xFF;
            if ((lead & 0xC0) != 0x80) {
                int size = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
                return bytes.length - i >= size ? bytes.length : i;
            }
        }
        return bytes.length;
    }

    /** A result in the json shape: {"sn":1,"ls":false,"ws":[{"cw":[{"w":"text","sc":100}]}]}. */
    static String json(int sn, boolean last, String text) {
        try {
            JSONArray words = new JSONArray();
            if (!text.isEmpty()) {
                JSONObject word = new JSONObject().put("w", text).put("sc", 100);
                words.put(new JSONObject().put("cw", new JSONArray().put(word)));
            }
            return new JSONObject().put("sn", sn).put("ls", last).put("ws", words).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
