/*
 * Wraps one shared speech recognizer, created on first use and configured for one of two modes:
 * microphone dictation with caller-given end-point timeouts, or recognition of audio the caller
 * supplies as a file path or Base64 text. Both getInstance overloads share the same static
 * instance. The overload that constructs it decides which parameter set is applied, and a later
 * call through the other overload returns the existing manager unchanged unless its recognizer is
 * null. Callers set a RecognizerListener before startSpeechRecorder or prepareAudio, because
 * listening starts with whatever listener is set at that moment.
 */
package galnovex.ai.xiaoyoulibrary.speech;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.iflytek.cloud.GrammarListener;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class AudioManager {

    private boolean  isPrepare;

    /**
     * Shared by both getInstance overloads, so the first caller's mode wins until cancel clears
     * it.
     */
    private static AudioManager mInstance;

    //缓存语法ID
    private String                mCloudGrammarID;
    private RecognizerListener    mRecognizerListener;
    // 引擎类型
    private String mEngineType = "cloud";
    // 云端语法内容
    private String mCloudGrammar = null;
    /**
     * Null until initSpeech succeeds; each public method checks it before use.
     */
    private SpeechRecognizer mIat = null;

    /**
     *  音频流方式识别
     * @param context
     * @param dir
     * @param appid
     */
    private AudioManager(Context context, String dir, String appid) {
        setFileStreamParam(context, dir, appid);
    }

    /**
     * 云端语音识别
     * @param context
     * @param vadBos
     * @param vadEos
     * @param appid
     */
    private AudioManager(Context context, String vadBos, String vadEos, String appid) {
        // Passes an empty language, so setParam leaves audio_source unset.
        setParam(context, vadBos, vadEos, "", appid);
    }


    /**
     * 音频流方式识别
     * @param context
     * @param dir
     * @param appid
     * @return
     */
    public static AudioManager getInstance(Context context, String dir, String appid) {
        // A cached manager whose recognizer was never created is dropped here, so the construction
        // below retries creating it.
        if (mInstance!=null) {
            if (mInstance.mIat==null) {
                mInstance = null;
            }
        }

        if (mInstance == null) {
            synchronized (AudioManager.class) {
                // Checked again under the class lock so that a thread that waited for the lock
                // reuses the manager another thread has just built.
                if (mInstance == null) {
                    mInstance = new AudioManager(context, dir, appid);
                }
            }
        }

        return mInstance;
    }

    public static AudioManager getInstance(Context context, String vadBos, String vadEos, String appid) {
        if (mInstance!=null) {
            if (mInstance.mIat==null) {
                mInstance = null;
            }
        }

        if (mInstance == null) {
            synchronized (AudioManager.class) {
                if (mInstance == null) {
                    mInstance = new AudioManager(context, vadBos, vadEos, appid);
                }
            }
        }

        return mInstance;
    }

    public void setmRecognizerListener(RecognizerListener mRecognizerListener) {
        this.mRecognizerListener = mRecognizerListener;
    }

    private SpeechRecognizer initSpeech(Context context, String appid) {
        // The appid goes into the utility's parameter string with force_login=true appended, and
        // the utility is set up before the recognizer is requested.
        SpeechUtility.createUtility(context.getApplicationContext(), appid + ",force_login=true");
        // The init code passed to onInit is ignored, so a failed creation shows only as a null
        // mIat.
        return mIat =  SpeechRecognizer.createRecognizer(context, new InitListener(){
            @Override
            public void onInit(int i) {

            }
        });
    }

    public boolean isListening(){
        if (mIat==null) {
            return false;
        }
        return mIat.isListening();
    }

    /**
     * 读取asset目录下文件。
     * @param mContext
     * @param file
     * @param code
     * @return content
     */
    public static  String readFile(Context mContext,String file,String code){
        // Sizes the buffer from available() and decodes it with the charset named by code. Any
        // failure, such as a missing asset or an unknown charset, is printed and "" is returned.
        int len ;
        byte[]  buf ;
        String  result = "";
        try (InputStream in = mContext.getAssets().open(file)) {
            len  = in.available();
            buf  = new byte[len];
            in.read(buf,0,len);

            result = new String(buf,code);
        }catch (Exception e){
            e.printStackTrace();
        }
        return  result;
    }

     /**
     * 设置唤醒词语法
     */
    public void setWakeUpGrammar(Context context, GrammarListener mCloudGrammarListener){
        // The grammar text always comes from the asset wake_grammar_sample.abnf, and the build
        // result is reported only to the given GrammarListener.
        mCloudGrammar = readFile(context,"wake_grammar_sample.abnf","utf-8");
        // Without a recognizer (its creation failed) no grammar is built.
        if( mEngineType.equals("cloud") && mIat != null ){
            mIat.setParameter( "engine_type", mEngineType );
            mIat.setParameter("text_encoding", "utf-8");

            // 构建语法
            mIat.buildGrammar("abnf", mCloudGrammar, mCloudGrammarListener);
        }
    }


    /**
     * 云端识别语音配置参数
     * @param vadBos  前端点检测
     * @param vadEos  后端点检测时长
     * @param language 非空时使用外部音源
     * @param appid
     */

    public void setParam(Context context, String vadBos, String vadEos, String language, String appid) {
        if (mIat==null) {
            mIat = this.initSpeech(context, appid);
        }

        // Recognizer creation failed, so there is nothing to configure.
        if (mIat==null) return;

        // 清空参数
        mIat.setParameter("params", null);

        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mIat.setParameter("result_type", "json");

        // 设置语言
        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", "mandarin");
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mIat.setParameter("vad_bos", vadBos);
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mIat.setParameter("vad_eos", vadEos);
        // 设置听写结果是否包含标点
        mIat.setParameter("asr_ptt", "0");

        mIat.setParameter("dwa", "wpgs");// 听写结果 是否动态修正

        // Only the emptiness of language is checked; the recognition language stays zh_cn whatever
        // is passed.
        if (!TextUtils.isEmpty(language)) {
            // 读取本地输入的音频文件时需要设置音源。
            mIat.setParameter("audio_source", "-1");
        }

    }

    /**
     * 音频流方式上传识别
     */
    public void setFileStreamParam(Context context, String dir, String appid) {
        if (mIat==null) {
            mIat = this.initSpeech(context, appid);
        }

        if (mIat==null) return;
        // 清空参数
        mIat.setParameter("params", null);

        // 设置听写引擎
        mIat.setParameter("engine_type", "cloud");

        // 设置返回结果格式
        mIat.setParameter("result_type", "json");

        // 设置听写语言中文
        mIat.setParameter("language", "zh_cn");
        // 设置语言区域
        mIat.setParameter("accent", "mandarin");
        // Both end-point timeouts and speech_timeout are fixed at 10000 here rather than taken
        // from the caller.
        mIat.setParameter("vad_bos", "10000");
        mIat.setParameter("vad_eos", "10000");
        //设置最长语音
        mIat.setParameter("speech_timeout", "10000");
        // 设置听写结果是否包含标点
        mIat.setParameter("asr_ptt", "1");
        // The input is declared as wav data that startSpeechRecorder pushes through writeAudio.
        mIat.setParameter("audio_format","wav");
        mIat.setParameter("audio_source", "-1");
    }

    /**
     * 语音识别
     * @param path
     */
    public void startSpeechRecorder(String path, boolean isDecodeString){
        // Results go to the listener registered through setmRecognizerListener, which may still be
        // null at this point.
        if (mIat==null) return;
        int ret = mIat.startListening(mRecognizerListener);
        // A nonzero start code only logs and writes no audio.
        if (ret!= 0) {
            Log.v("startSpeechRecorder", "success");
        }else if (TextUtils.isEmpty(path)) {
            return;
        }else {
            // isDecodeString selects whether path holds Base64 audio text or a file path.
            byte[] audiodata = isDecodeString ? getByte(path) : readAudioFile(path);
            if (audiodata!=null) {
                // The whole clip goes in one write, and stopListening then ends the input so the
                // recognizer can produce its final result. If no data could be read, cancel aborts
                // the session.
                mIat.writeAudio(audiodata, 0, audiodata.length);
                mIat.stopListening();
            }else {
                mIat.cancel();
            }
        }
    }

    private byte[] getByte(String str){
        // Android's Base64 decoder throws IllegalArgumentException on malformed input, and nothing
        // here catches it.
        return Base64.decode(str, Base64.DEFAULT);
    }

    /**
     * Reads the file into an array sized by available(). It returns null when the file cannot be
     * opened or an IOException occurs.
     */
    public static byte[] readAudioFile(String path){
        try {
            InputStream instream = null;
            try {
                instream = new FileInputStream(new File(path));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (instream!=null){
                byte[] tempdata = new byte[instream.available()];
                instream.read(tempdata);
                instream.close();
                return tempdata;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void prepareAudio(String path){
        // Treats path as a file path, not Base64 text.
        startSpeechRecorder(path, false);
    }

    public void prepareAudio(String path, boolean isDecodeString){
        startSpeechRecorder(path, isDecodeString);
    }

    public void cancel(){
        if (mIat!=null) {
            mIat.cancel();
        }
        // Dropped so that the next getInstance builds a new manager (SpeechService.cancelSpeech).
        mInstance = null;
    }

    public void stopListening(){
        // Unlike cancel, this keeps the shared manager and ends input so that pending results are
        // still delivered.
        if (mIat!=null) {
            mIat.stopListening();
        }
    }

}
