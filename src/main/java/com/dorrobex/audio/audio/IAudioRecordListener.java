package com.dorrobex.audio.audio;

import android.net.Uri;

/**
 * What a recording tells its owner: the tip views to show and the recording's progress.
 */
public interface IAudioRecordListener {

    void initTipView();

    void setTimeoutTipView(int counter);

    void setRecordingTipView();

    void setCancelTipView();

    void setAudioShortTipView();

    void destroyTipView();

    void onStartRecord();

    /**
     * The finished take comes both as a Uri and as a path string, with its duration.
     */
    void onFinish(Uri audioPath, String path, int duration);

    void onAudioDBChanged(int db);
}
