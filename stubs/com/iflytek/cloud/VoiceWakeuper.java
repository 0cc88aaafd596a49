// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): wake-up on the microphone (see
// AudioSession). The wake words are the lines of the resource that ivw_res_path names; it wakes
// when what is heard begins with one (onResult {"id": its line, from 0, "keyword": it}). With
// sst=oneshot it listens on until vad_eos of silence and hands the whole utterance as event 22001
// with a RecognizerResult (json) under "rec_result"; then it has stopped.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.util.ResourceUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoiceWakeuper extends Engine {
    static final int NO_RESOURCE = 20003;
    private static final int EVENT_RECOGNIZED = 22001;

    private static VoiceWakeuper wakeuper;
    private final Context context;
    private Session session;

    private VoiceWakeuper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** null until SpeechUtility.createUtility has been called; getWakeuper returns the last one made. */
    public static VoiceWakeuper createWakeuper(Context context, InitListener listener) {
        if (!SpeechUtility.created()) {
            return null;
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return wakeuper = new VoiceWakeuper(context);
    }

    public static VoiceWakeuper getWakeuper() {
        return wakeuper;
    }

    public int startListening(WakeuperListener listener) {
        stopListening();
        // In this stub the wake words are plain text lines, matched against audio bytes read as
        // UTF-8 text. The real SDK instead reads a binary wake-word model from ivw_res_path and
        // matches it against spoken audio.
        List<String> words = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ResourceUtil.open(context, params.get("ivw_res_path")), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    words.add(line.trim());
                }
            }
        } catch (IOException e) {
            post(() -> listener.onError(new SpeechError(NO_RESOURCE, "no wake-up resource: " + e.getMessage())));
            return NO_RESOURCE;
        }
        post(listener::onBeginOfSpeech);
        session = new Session(new HashMap<>(params), words, listener);
        session.start();
        return 0;
    }

    public void stopListening() {
        if (session != null) {
            session.end();
        }
    }

    public boolean isListening() {
        return session != null && !session.ended;
    }

    private static class Session extends AudioSession {
        private final List<String> words;
        private final WakeuperListener listener;
        private final boolean oneshot;
        private final int eos;
        private final StringBuilder utterance = new StringBuilder();
        private int woke = -1;

        Session(Map<String, String> params, List<String> words, WakeuperListener listener) {
            super(params);
            this.words = words;
            this.listener = listener;
            oneshot = "oneshot".equals(params.get("sst"));
            eos = number(params, SpeechConstant.VAD_EOS, 1000);
        }

        @Override
        void heard(String text, long silentMs, int volume, byte[] data) {
            post(() -> listener.onVolumeChanged(volume));
            utterance.append(text);
            for (int i = 0; woke < 0 && !text.isEmpty() && i < words.size(); i++) {
                if (utterance.toString().startsWith(words.get(i))) {
                    woke = i;
                    String result = wakeResult(i, words.get(i));
                    post(() -> listener.onResult(new WakeuperResult(result)));
                    if (!oneshot) {
                        end();
                    }
                }
            }
            if (silentMs >= eos && utterance.length() > 0) {
                if (woke >= 0) {
                    inputEnded();
                } else {
                    utterance.setLength(0);
                }
            }
        }

        @Override
        void inputEnded() {
            end();
            if (woke >= 0 && oneshot) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("rec_result", new RecognizerResult(json(1, true, utterance.toString())));
                post(() -> listener.onEvent(EVENT_RECOGNIZED, 1, 0, bundle));
            }
        }

        /**
         * This stub's wake-up JSON holds only id and keyword, while the real SDK's result also
         * carries fields such as a score.
         */
        private static String wakeResult(int id, String keyword) {
            try {
                return new JSONObject().put("id", id).put("keyword", keyword).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
