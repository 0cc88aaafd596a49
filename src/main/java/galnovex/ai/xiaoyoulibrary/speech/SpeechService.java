/*
 * Wraps the iFlytek SDK in one shared instance for three jobs: speech recognition through
 * AudioManager, text-to-speech through SpeechSynthesizer, and wake-word listening through
 * VoiceWakeuper. init stores the context, key and wake words, registers the SDK and creates all
 * three engines, so it should run before any other call. Every startSpeech overload stops wake-up
 * listening before recording. When the stored key is empty, several entry points reload it from
 * the manifest meta-data entry speech_key_android.
 */
package galnovex.ai.xiaoyoulibrary.speech;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.iflytek.cloud.VoiceWakeuper;
import com.iflytek.cloud.util.ResourceUtil;

import galnovex.ai.xiaoyoulibrary.speech.callback.SpeechCallback;

public class SpeechService {
    private SpeechSynthesizer speechSynthesizer = null;
    private AudioManager mAudioManager;
    private Context context;
    private MyWakeuperListener wakeuperListener;
    private XfWakeuperListener xfWakeuperListener;
    private static SpeechService speechService;
    /**
     * Used as the SDK appid and as the wake resource file name; it is reloaded from meta-data only
     * while empty.
     */
    private String speechKey="YOUR_APP_ID";
    private SpeechCallback mCallback;
    private String mEngineType = "cloud";
    private VoiceWakeuper voiceWake;
    /**
     * initSet adds this as cloud_grammar only when it is non-empty.
     */
    private String mCloudGrammarID;

    private SpeechService() {}

    /**
     * Created lazily on the first call, so state set by init stays visible to every later caller
     * of getInstance.
     */
    public static SpeechService getInstance() {
        if (null == speechService) {
            speechService = new SpeechService();
        }
        return speechService;
    }

    //sdk初始化、配置信息初始化
    public void init(Context context, String key, String[] wakeUpWords) {
        this.context = context;
        this.wakeUpWords = wakeUpWords;
        this.speechKey = key;
        SpeechUtility.createUtility(context, "appid=" + key);
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, null);
        mAudioManager=AudioManager.getInstance(context, "3000","1000",key);
        voiceWake=VoiceWakeuper.createWakeuper(context, null);
    }

    /**
     * Same setup as the three-argument init, but also keeps the callback that getCallback returns.
     */
    public void init(Context context, String key, String[] wakeUpWords,SpeechCallback callback) {
        this.context = context;
        this.wakeUpWords = wakeUpWords;
        this.speechKey = key;
        this.mCallback = callback;
        SpeechUtility.createUtility(context, "appid=" + key);
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, null);
        mAudioManager=AudioManager.getInstance(context, "3000","1000",key);
        voiceWake=VoiceWakeuper.createWakeuper(context, null);
    }
    public SpeechCallback getCallback() {
        return mCallback;
    }

    /**
     * Wake-up is stopped even when the key is empty and the method then returns; otherwise a new
     * AudioManager is built on every call with the given bos and eos.
     */
    public void startSpeech(Context context,String bos,String eos,String key, RecognizerListener listener) {
        //停止唤醒
        stopWakeUp(context);
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mAudioManager = AudioManager.getInstance(context, bos,eos,key);
        mAudioManager.setmRecognizerListener(listener);
        mAudioManager.prepareAudio("");
    }

    //开启语音识别
    public void startSpeech(Context context,String bos,String eos,RecognizerListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onError(new SpeechError(0, "缺少录音权限"));
                return;
            }
        }
        //停止唤醒
        stopWakeUp(context);
        if(TextUtils.isEmpty(speechKey)) {
            speechKey= getMetaDataValue(context, "speech_key_android");
        }

        // An existing manager is reused, so bos and eos are ignored after init; for example,
        // init's "3000"/"1000" still apply.
        if (null == mAudioManager) {
            mAudioManager = AudioManager.getInstance(context, bos,eos,speechKey);
        }
        mAudioManager.setmRecognizerListener(listener);
        mAudioManager.prepareAudio("");
    }

    //开启语音识别
    public void startRecognize(Context context,String path,boolean isDecodeString,RecognizerListener listener) {
        if(TextUtils.isEmpty(speechKey)) {
            speechKey= getMetaDataValue(context, "speech_key_android");
        }
        if (null != listener) {
            listener.onBeginOfSpeech();
        }
        mAudioManager = AudioManager.getInstance(context, path,speechKey);
        mAudioManager.setmRecognizerListener(listener);
        mAudioManager.prepareAudio(path,isDecodeString);
    }

    /**
     * Does nothing unless recording is in progress, and keeps the manager for reuse.
     */
    public void stopSpeech() {
        if (null != mAudioManager && mAudioManager.isListening()) {
            mAudioManager.stopListening();
        }
    }

    /**
     * Clearing the field makes the next startSpeech build a fresh manager that uses its bos and
     * eos.
     */
    public void cancelSpeech() {
        if (null != mAudioManager) {
            mAudioManager.stopListening();
            mAudioManager.cancel();
            mAudioManager = null;
        }
    }

    //开启语音合成
    public void startListening(Context context,String key, String text, SynthesizerListener listener) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        setParam(context,text,listener);
    }

    public void startListening(Context context,String key, String text) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        setParam(context,text,null);
    }


    /**
     * Returns silently when init has not created the synthesizer; any speech in progress is
     * stopped before the new text starts.
     */
    public void startListening(Context context, String text, SynthesizerListener listener) {
        if (null == speechSynthesizer)
            return;
        if(TextUtils.isEmpty(speechKey)) {
            speechKey= getMetaDataValue(context, "speech_key_android");
        }
        setParam();

        if (speechSynthesizer.isSpeaking()) {
            stopListening();
        }
        speechSynthesizer.startSpeaking(text, listener);
    }

    /**
     * Re-registers the SDK with speechKey on each call without the meta-data fallback, then speaks
     * without a listener.
     */
    public void startListening(Context context, String text) {
        SpeechUtility.createUtility(context, "appid=" + speechKey);
        if (null == speechSynthesizer) {
            speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, null);
        }
        if (speechSynthesizer.isSpeaking()) {
            stopListening();
        }
        setParam(context,text,null);
    }

    public void stopListening() {
        if (null != speechSynthesizer && speechSynthesizer.isSpeaking()) {
            speechSynthesizer.stopSpeaking();
        }
    }

    /**
     * Returns false when no synthesizer exists.
     */
    public boolean isSpeaking() {
        return null != speechSynthesizer ? speechSynthesizer.isSpeaking() : false;
    }

    //唤醒监听
    public void startWakeUp(Activity activity,XfWakeuperListener xfWakeuperListener) {
        if (null != xfWakeuperListener) {
            this.xfWakeuperListener = xfWakeuperListener;
        }

        if (null == wakeuperListener) {
            wakeuperListener = new MyWakeuperListener(activity,wakeUpWords);
        }

        wakeuperListener.setxfWakeupListener(this.xfWakeuperListener);

        // Both branches start wake-up with the same key.
        if (TextUtils.isEmpty(mCloudGrammarID)) {
            wakeUp(speechKey);
        } else {
            wakeUp(speechKey);
        }
    }

    /**
     * Restarts with the listener from startWakeUp without reapplying parameters; wakeuperListener
     * is still null if startWakeUp never ran.
     */
    public void reStartWakeUp() {

        voiceWake = VoiceWakeuper.getWakeuper();
        if (null != voiceWake) {
            if (!voiceWake.isListening()) {
                voiceWake.startListening(wakeuperListener);
            }
        }
    }

    /**
     * getWakeuper returns the instance created in init; when it is already listening, parameters
     * are left unchanged and nothing restarts.
     */
    private void wakeUp(String key) {
        voiceWake = VoiceWakeuper.getWakeuper();
        if (null != voiceWake) {
            if (!voiceWake.isListening()) {
                initSet(context,voiceWake,key);
                voiceWake.startListening(wakeuperListener);
            }
        }
    }

    public void stopWakeUp(Context context){
        voiceWake=VoiceWakeuper.getWakeuper();
        if(voiceWake!=null && voiceWake.isListening()){
            voiceWake.stopListening();
        }
    }

    /**
     *  参数设置
     *@param context
     * */
    private void setParam(Context context,String text,SynthesizerListener synthesizerListener){

        if(speechSynthesizer ==null) {
            speechSynthesizer = SpeechSynthesizer.createSynthesizer(context, null);
        }
            if (speechSynthesizer != null) {
            //设置引擎类型
            speechSynthesizer.setParameter("engine_type", "cloud");
            // 设置发音人
            speechSynthesizer.setParameter("voice_name", "xiaoyan");
            // 设置合成语速
            speechSynthesizer.setParameter("speed", "50");
            //设置合成音量
            speechSynthesizer.setParameter("volume", "50");
            // 设置合成音调
            speechSynthesizer.setParameter("pitch", "50");
            speechSynthesizer.startSpeaking(text, synthesizerListener);
        }
    }

    /**
     * Only configures; the caller starts speaking. Passing null for "params" first clears
     * everything set by earlier calls.
     */
    private void setParam() {
        if(speechSynthesizer == null) {
            return;
        }
        //清空参数
        speechSynthesizer.setParameter("params", null);
        // 根据合成引擎设置相应参数
        speechSynthesizer.setParameter("engine_type", "cloud");
        // 开启合成数据回调，设置发音人
        speechSynthesizer.setParameter("tts_data_notify", "1");
        speechSynthesizer.setParameter("voice_name", "xiaoyan");
        //设置合成语速
        speechSynthesizer.setParameter("speed", "50");
        //设置合成音调
        speechSynthesizer.setParameter("pitch", "50");
        //设置合成音量
        speechSynthesizer.setParameter("volume", "50");

        //设置播放器音频流类型
        speechSynthesizer.setParameter("stream_type", "3");
        // 设置播放合成音频时不申请音频焦点
        speechSynthesizer.setParameter("request_audio_focus", "false");

        // 设置音频保存格式与路径，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        speechSynthesizer.setParameter("audio_format", "pcm");
        speechSynthesizer.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/msc/tts.pcm");

    }

    /**
     * With an empty key nothing is configured, yet wakeUp still calls startListening afterwards.
     */
    private void initSet(Context context, VoiceWakeuper mIvw,String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        // 清空参数
        mIvw.setParameter("params", null);
        // 设置引擎类型
        mIvw.setParameter("engine_type", "cloud");
        // 唤醒门限值
        mIvw.setParameter("ivw_threshold", "1450");
        // 设置唤醒+识别模式
        mIvw.setParameter("sst", "oneshot");
        // 设置返回结果格式
        mIvw.setParameter("result_type", "json");
        // 设置唤醒资源路径
        mIvw.setParameter("ivw_res_path", getResourse(context,key));
        /**
         * 设置云端语法ID
         */
        if (!TextUtils.isEmpty(mCloudGrammarID)) {
            mIvw.setParameter("cloud_grammar", mCloudGrammarID);
        }
    }

    /**
     * Accepts a bare id or an "appid=..." string; for example, "appid=abc" becomes "abc" and
     * resolves to the asset ivw/abc.jet.
     */
    private String getResourse(Context context,String key) {
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        if(key.contains("appid=")){
            key = key.split("=")[1];
        }
        return ResourceUtil.generateResourcePath(context, ResourceUtil.RESOURCE_TYPE.assets, "ivw/"+key+".jet");
    }

    /**
     * Returns "" both when the package lookup fails and when the entry is absent, which the
     * callers' isEmpty checks rely on.
     */
    private String getMetaDataValue(Context context, String name) {
        Object value = null;
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo != null && applicationInfo.metaData != null) {
                value = applicationInfo.metaData.get(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SummerActivity", "Could not read the name in the manifest file.");
        }
        if (value == null) {
            Log.d("SummerActivity", "The name '" + name + "' is not defined in the manifest file's meta data.");
            return "";
        }else{
            // Android stores an all-digit meta-data value as an Integer, so toString gives back
            // the same digits.
            return value.toString();
        }
    }

    /**
     * These defaults apply until init replaces them and are the words startWakeUp passes to
     * MyWakeuperListener.
     */
    private String[] wakeUpWords = {"嗨智多星","智多星你好","你好智多星"};
}
