// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): the SDK set-up that the
// recognizer, synthesizer and wakeuper factories need first.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    /** params: "appid=ID[,key=value...]". */
    public static SpeechUtility createUtility(Context context, String params) {
        return utility = new SpeechUtility(params);
    }

    static boolean created() {
        return utility != null;
    }
}
