/*
 * Client callbacks for activity lifecycle and recognition outcomes, stored by the four-argument
 * SpeechService.init and returned through getCallback.
 */
package galnovex.ai.xiaoyoulibrary.speech.callback;

public interface SpeechCallback {

    /**
     * activity onCreated
     * */
    void onActivityCreate();

    /**
     * activity onFinish
     * */
    void onActivityFinish();


    /**
     * 语音识别结果
     *
     * */
    void onResult(String msg);

    /**
     * 语音识别失败结果
     *
     * */
    void onError(String error);
}
