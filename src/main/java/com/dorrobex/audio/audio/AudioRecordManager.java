package com.dorrobex.audio.audio;

import android.content.Context;

/**
 * The shared recording settings: the longest take in seconds, where takes are saved (null for
 * the default) and who hears of a recording.
 */
public class AudioRecordManager {

    private static AudioRecordManager instance;

    /**
     * In seconds; takes stop at this length unless it is changed.
     */
    private int maxVoiceDuration = 60;
    private String audioSavePath;
    private IAudioRecordListener audioRecordListener;

    /**
     * Private, so the one shared instance comes only from getInstance.
     */
    private AudioRecordManager() {
    }

    /**
     * Synchronized so that threads racing on the first call still share one instance.
     */
    public static synchronized AudioRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecordManager();
        }
        return instance;
    }

    public void setMaxVoiceDuration(int maxVoiceDuration) {
        this.maxVoiceDuration = maxVoiceDuration;
    }

    public int getMaxVoiceDuration() {
        return maxVoiceDuration;
    }

    public void setAudioSavePath(String audioSavePath) {
        this.audioSavePath = audioSavePath;
    }

    public void setAudioRecordListener(IAudioRecordListener audioRecordListener) {
        this.audioRecordListener = audioRecordListener;
    }
}
