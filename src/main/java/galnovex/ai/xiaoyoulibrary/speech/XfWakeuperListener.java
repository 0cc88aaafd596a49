/*
 * Callbacks a client passes to SpeechService.startWakeUp, which hands them to its wake-up listener
 * for begin-of-speech, JSON result, error and event notifications.
 */
package galnovex.ai.xiaoyoulibrary.speech;

import com.iflytek.cloud.SpeechError;

import org.json.JSONObject;

public interface XfWakeuperListener {

        /**
         * 开始录音
         */
        public void onBeginOfSpeech();
        /**
         * 返回结果
         */
        void onResult(JSONObject json);
        /**
         * 出错回调
         */
        void onError(SpeechError error);
        /**
         *
         * @param eventType
         * @param text
         */
        void onEvent(int eventType, String text);
    }
