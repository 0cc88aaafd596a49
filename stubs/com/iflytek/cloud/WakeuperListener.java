// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): wake-up callbacks, on the main
// thread. onEvent 22001 carries a RecognizerResult under "rec_result" (sst=oneshot).
package com.iflytek.cloud;

import android.os.Bundle;

public interface WakeuperListener {
    void onBeginOfSpeech();

    void onResult(WakeuperResult result);

    void onError(SpeechError error);

    void onEvent(int eventType, int isLast, int arg2, Bundle obj);

    void onVolumeChanged(int volume);
}
