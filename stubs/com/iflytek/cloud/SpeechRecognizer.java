// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): dictation that "hears" audio
// bytes as UTF-8 text (see AudioSession). Results come as the text is heard, in the shape that
// result_type asks for (json, the default, or plain), then end of speech and a last, empty result.
// Nothing heard before vad_bos (or before stopListening) is an error; vad_eos of silence after
// speech ends it.
package com.iflytek.cloud;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SpeechRecognizer extends Engine {
    static final int NO_SPEECH = 20001;
    static final int BAD_GRAMMAR = 20004;

    private Session session;

    private SpeechRecognizer() {}

    /** null until SpeechUtility.createUtility has been called. */
    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        if (!SpeechUtility.created()) {
            return null;
        }
        if (listener != null) {
            listener.onInit(0);
        }
        return new SpeechRecognizer();
    }

    /** Returns 0 once listening; a session still running is cancelled first. */
    public int startListening(RecognizerListener listener) {
        cancel();
        session = new Session(new HashMap<>(params), listener);
        session.start();
        return 0;
    }

    public int writeAudio(byte[] data, int offset, int length) {
        Session current = session;
        return current == null ? AudioSession.NOT_LISTENING : current.write(data, offset, length);
    }

    public void stopListening() {
        if (session != null) {
            session.stop();
        }
    }

    public void cancel() {
        if (session != null) {
            session.end();
        }
    }

    /** Ends the session, if any: the recognizer is done with. */
    public boolean destroy() {
        cancel();
        return true;
    }

    public boolean isListening() {
        return session != null && !session.ended;
    }

    /** A grammar ("abnf", text beginning "#ABNF") gets an id made from its text. */
    public int buildGrammar(String type, String content, GrammarListener listener) {
        boolean abnf = "abnf".equalsIgnoreCase(type) && content != null && content.startsWith("#ABNF");
        String id = abnf ? UUID.nameUUIDFromBytes(content.getBytes(StandardCharsets.UTF_8)).toString() : null;
        SpeechError error = abnf ? null : new SpeechError(BAD_GRAMMAR, "not an ABNF grammar");
        post(() -> listener.onBuildFinish(id, error));
        return abnf ? 0 : BAD_GRAMMAR;
    }

    private static class Session extends AudioSession {
        private final RecognizerListener listener;
        private final boolean plain;
        private final int bos;
        private final int eos;
        private boolean begun;
        private int sn;

        Session(Map<String, String> params, RecognizerListener listener) {
            super(params);
            this.listener = listener;
            plain = "plain".equals(params.get(SpeechConstant.RESULT_TYPE));
            bos = number(params, SpeechConstant.VAD_BOS, 3000);
            eos = number(params, SpeechConstant.VAD_EOS, 1000);
        }

        @Override
        void heard(String text, long silentMs, int volume, byte[] data) {
            if (!text.isEmpty() && !begun) {
                begun = true;
                post(listener::onBeginOfSpeech);
            }
            post(() -> listener.onVolumeChanged(volume, data));
            if (!text.isEmpty()) {
                result(text, false);
            }
            if (silentMs >= (begun ? eos : bos)) {
                inputEnded();
            }
        }

        @Override
        void inputEnded() {
            end();
            if (!begun) {
                post(() -> listener.onError(new SpeechError(NO_SPEECH, "no speech heard")));
                return;
            }
            post(listener::onEndOfSpeech);
            result("", true);
        }

        private void result(String text, boolean last) {
            RecognizerResult result = new RecognizerResult(plain ? text : json(++sn, last, text));
            post(() -> listener.onResult(result, last));
        }
    }
}
