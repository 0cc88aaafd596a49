package com.dorrobex.audio.audio;

import android.net.Uri;

/**
 * What the player tells its caller about the audio it plays.
 */
public interface IAudioPlayListener {

    /**
     * Sent only after start() returned without throwing.
     */
    void onStart(Uri playUri);

    void onStop(Uri playUri);

    /**
     * Sent after the player is already released.
     */
    void onComplete(Uri playUri);
}
