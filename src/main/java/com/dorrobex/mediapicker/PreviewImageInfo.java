package com.dorrobex.mediapicker;

import com.previewlibrary.IThumbViewInfo;

/** One image of previewImage, by its url. */
public class PreviewImageInfo implements IThumbViewInfo {
    private final String url;

    public PreviewImageInfo(String url) {
        this.url = url;
    }

    /**
     * PreViewImageLoader turns this url into a Glide load.
     */
    @Override
    public String getUrl() {
        return url;
    }
}
