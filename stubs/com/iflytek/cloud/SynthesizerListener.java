// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): synthesis callbacks, on the
// main thread.
package com.iflytek.cloud;

public interface SynthesizerListener {
    void onSpeakBegin();

    /** error is null when the whole text was spoken. */
    void onCompleted(SpeechError error);
}
