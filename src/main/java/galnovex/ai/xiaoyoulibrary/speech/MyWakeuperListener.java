/*
 * Receives wake-up callbacks, forwards them to an optional XfWakeuperListener, and collects the
 * text spoken after the wake word. onBeginOfSpeech creates the text buffer, so it must run before
 * any onEvent that appends. onResult records which wake word matched and schedules a restart of
 * wake-up through SpeechService after five seconds. onEvent appends each type-22001 segment,
 * removing the wake word from the first. The final segment passes the code and text to the
 * listener and restarts wake-up at once.
 */
package galnovex.ai.xiaoyoulibrary.speech;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.WakeuperListener;
import com.iflytek.cloud.WakeuperResult;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWakeuperListener implements WakeuperListener {
    private Activity activity;
    public void setxfWakeupListener(XfWakeuperListener xfWakeuperListener) {
        this.xfWakeuperListener = xfWakeuperListener;
    }

    private XfWakeuperListener xfWakeuperListener;
    private StringBuffer ret;
    /**
     * Index into wakeupWords taken from the result's "id"; optInt turns a missing id into 0, the
     * first word.
     */
    private int wakeupWordId = 0;
    private String[] wakeupWords;

    MyWakeuperListener(Activity activity, String[] wakeupWords) {
        this.activity = activity;
        this.wakeupWords = wakeupWords;

    }

    @Override
    public void onBeginOfSpeech() {
        // Each new utterance starts with an empty buffer, which is what marks the next segment as
        // the first one.
        ret = new StringBuffer();
        if (xfWakeuperListener != null) {
            xfWakeuperListener.onBeginOfSpeech();
        }
    }

    @Override
    public void onResult(WakeuperResult result) {
        String resultString = result.getResultString();
        JSONObject obj = null;
        try {
            obj = new JSONObject(resultString);
            wakeupWordId = obj.optInt("id");
            if (xfWakeuperListener != null) {
                xfWakeuperListener.onResult(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /** onEvent 可能不返回或者重复返回，这里 5s 后重新开启唤醒 */
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5 * 1000);
                    // The restart is posted to the activity's UI thread, so the five-second wait
                    // happens on a separate thread and does not block the callback thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SpeechService.getInstance().reStartWakeUp();
                        }
                    });

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    public void onError(SpeechError error) {
        if (xfWakeuperListener != null) {
            xfWakeuperListener.onError(error);
        }
    }

    @Override
    public void onEvent(int eventType, int isLast, int arg2, Bundle obj) {
        String wakeupWord = "";
        // Only the last segment hands the collected text to the listener.
        if (isLast == 1) {
            if (22001 == eventType) {
                RecognizerResult reslut = (RecognizerResult) obj.get("rec_result");
                JSONObject jsonObject = JsonParser.parseLocalGrammarResult(reslut.getResultString());
                int code = jsonObject.optInt("code");
                String text = JsonParser.removePunctuationMark(jsonObject.optString("result"));
                // 首段结果去掉开头的唤醒词
                if (code == 1 && ret.length() == 0 && wakeupWords != null) {
                    // An id outside the array leaves wakeupWord as "", so nothing is stripped.
                    // With words {"hi"} and id 0, the text "hiopen" appends "open". Text no longer
                    // than the wake word appends nothing, but the listener is still called.
                    if (wakeupWordId < wakeupWords.length) {
                        wakeupWord = wakeupWords[wakeupWordId];
                    }
                    if (text.length() > wakeupWord.length()) {
                        ret.append(text.substring(wakeupWord.length()));
                    }
                } else {
                    // On code 0, the text "没有匹配结果." loses its ASCII "." and is appended like
                    // recognized text.
                    ret.append(text);
                }

                if (xfWakeuperListener != null) {
                    xfWakeuperListener.onEvent(code, ret.toString());
                }
            }
            // Wake-up is restarted after any last event, whatever its type.
            SpeechService.getInstance().reStartWakeUp();
        } else {
            if (22001 == eventType) {
                RecognizerResult reslut = (RecognizerResult) obj.get("rec_result");
                JSONObject jsonObject = JsonParser.parseLocalGrammarResult(reslut.getResultString());
                int code = jsonObject.optInt("code");
                String text = JsonParser.removePunctuationMark(jsonObject.optString("result"));
                // Only the first segment has the wake word stripped, and dropped entirely if it is
                // no longer than it.
                if (code == 1 && ret.length() == 0 && wakeupWords != null) {
                    if (wakeupWordId < wakeupWords.length) {
                        wakeupWord = wakeupWords[wakeupWordId];
                    }
                    if (text.length() > wakeupWord.length()) {
                        text = text.substring(wakeupWord.length());
                    } else {
                        return;
                    }
                }
                // Segments that are not last are only buffered; nothing is sent to the listener
                // until the final one.
                ret.append(text);
            }
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        Log.d("Wakeuper_VolumeChanged", volume + "");
    }

}
