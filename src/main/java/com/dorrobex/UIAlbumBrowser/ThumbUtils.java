package com.dorrobex.UIAlbumBrowser;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

public class ThumbUtils {

    /**
     * A thumbnail of exactly width by height: the source scaled to cover that size and cut to
     * its middle. recycle frees the source.
     */
    public static Bitmap extractMiniThumb(Bitmap source, int width, int height, boolean recycle) {
        // With recycle the source is freed and must not be used after the call; 0 keeps it.
        return ThumbnailUtils.extractThumbnail(source, width, height,
                recycle ? ThumbnailUtils.OPTIONS_RECYCLE_INPUT : 0);
    }
}
