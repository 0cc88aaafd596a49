/*
 * Keeps one shared MediaPlayer session whose player, listener and Uri are all null while nothing
 * plays. startPlay ends any current audio through stopPlay, then prepares and starts the new Uri
 * and reports onStart. Natural completion releases the player and reports onComplete, and stopPlay
 * releases it and reports onStop.
 */
package com.dorrobex.audio.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one audio at a time through MediaPlayer; starting another, or stopping, ends the current
 * one and tells its listener.
 */
public class AudioPlayManager {

    private static AudioPlayManager instance;

    private MediaPlayer mediaPlayer;
    private IAudioPlayListener playListener;
    private Uri playingUri;

    public static synchronized AudioPlayManager getInstance() {
        if (instance == null) {
            instance = new AudioPlayManager();
        }
        return instance;
    }

    public void startPlay(Context context, final Uri uri, final IAudioPlayListener listener) {
        // Ending the previous audio first means its own listener, not the new one, receives
        // onStop.
        stopPlay();
        playListener = listener;
        playingUri = uri;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                release();
                listener.onComplete(uri);
            }
        });
        try {
            mediaPlayer.setDataSource(context, uri);
            // prepare() blocks until the source is ready; if it or setDataSource fails, the catch
            // calls stopPlay, so the listener gets onStop instead of onStart.
            mediaPlayer.prepare();
            mediaPlayer.start();
            listener.onStart(uri);
        } catch (Exception e) {
            e.printStackTrace();
            stopPlay();
        }
    }

    public void stopPlay() {
        if (mediaPlayer == null) {
            return;
        }
        // Copied before release() clears the fields, so onStop still receives the ended audio's
        // listener and Uri.
        IAudioPlayListener listener = playListener;
        Uri uri = playingUri;
        try {
            mediaPlayer.stop();
        } catch (IllegalStateException e) {
            // not started: nothing to stop
        }
        release();
        listener.onStop(uri);
    }

    private void release() {
        mediaPlayer.release();
        mediaPlayer = null;
        playListener = null;
        playingUri = null;
    }
}
