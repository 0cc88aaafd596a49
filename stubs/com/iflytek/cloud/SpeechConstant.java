// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): parameter names.
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String APPID = "appid";
    public static final String VAD_BOS = "vad_bos";
    public static final String VAD_EOS = "vad_eos";
    public static final String SAMPLE_RATE = "sample_rate";
    public static final String ASR_PTT = "asr_ptt";
    public static final String AUDIO_SOURCE = "audio_source";
    public static final String RESULT_TYPE = "result_type";
}
