/*
 * Plays short sounds through one SoundPool, given either a resource id or a path. A sound starts
 * when the pool reports it has finished loading. The stream id of each playback is stored in
 * soundMap, under the resource id or the sample id, so pause, resume and stop can find it later.
 * release frees the pool.
 */
package com.dorrobex.hwscanner;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.dorrobex.hwscanner.Utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;

public class SoundPlayer {
    private static final String TAG = "SoundPlayer";
    /**
     * At most three sounds can play at the same time.
     */
    private static final int MAX_SOUNDS = 3;
    private SoundPool soundPool;
    /**
     * Maps a resource id or sample id to the stream id returned by play; pause, resume and stop
     * look up entries here.
     */
    private HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();
    private int soundID = 0;
    private Context appContext;

    public SoundPlayer(Context context) {
        appContext = context;

        // Uses SoundPool.Builder on API 21 and later, and the older constructor with the music
        // stream below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(MAX_SOUNDS)
                    .build();
        } else {
            soundPool = new SoundPool(MAX_SOUNDS, AudioManager.STREAM_MUSIC, 0);
        }
    }

    /**
     * repeatTime is passed to SoundPool.play as the loop count, so 0 plays once and -1 loops until
     * stopped; the stream id is stored under resId.
     */
    public void play(final int resId, final int repeatTime) {
        final int soundID = soundPool.load(appContext, resId, 1);
        // A SoundPool holds one load-complete listener, so each call replaces the listener set
        // before it.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                int playID = soundPool.play(soundID, 1f, 1f, 1, repeatTime, 1f);
                soundMap.put(resId, playID);
            }
        });
    }

    public void play(String path) {

        LogUtil.logd("soundPlayer path===" + path);
        // Asset URLs lose their prefix and are opened through an AssetFileDescriptor; any other
        // path is loaded directly as a file path.
        if (path.contains("file:///android_asset/")) {
            String realPath = path.replace("file:///android_asset/", "");
            AssetFileDescriptor afd = null;
            try {
                afd = appContext.getAssets().openFd(realPath);
                this.soundID = soundPool.load(afd, 1);
                // The descriptor is closed right after load is called; an IOException is only
                // printed, so nothing loads and no sound plays.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            this.soundID = soundPool.load(path, 1);
        }

        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Plays the sample that finished loading, so overlapping loads each play their own.
                int playID = soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
                soundMap.put(sampleId, playID);
            }
        });
    }

    /**
     * Pause, resume and stop do nothing for a key with no recorded stream; for path playback the
     * key is the sample id.
     */
    public void pause(int resId) {
        if (soundPool != null) {
            Integer playID = soundMap.get(resId);
            if (playID != null) {
                soundPool.pause(playID);
            }
        }
    }

    public void resume(int resId) {
        if (soundPool != null) {
            Integer playID = soundMap.get(resId);
            if (playID != null) {
                soundPool.resume(playID);
            }
        }
    }

    public void stop(int resId) {
        if (soundPool != null) {
            Integer playID = soundMap.get(resId);
            if (playID != null) {
                soundPool.stop(playID);
            }
        }
    }

    /**
     * Pauses any active streams before releasing, and the pool cannot be used after release.
     */
    public void release() {
        Log.d(TAG, "Cleaning resources..");
        if (soundPool != null) {
            //如果还有音频在被使用，则暂停
            soundPool.autoPause();
            //销毁SoundPool释放资源
            soundPool.release();
        }
    }
}
