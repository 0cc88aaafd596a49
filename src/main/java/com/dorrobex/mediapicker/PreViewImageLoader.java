package com.dorrobex.mediapicker;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.previewlibrary.IZoomMediaLoader;

import java.io.File;

/** Loads the images of previewImage through Glide: urls with a scheme as they are, others as file paths. */
public class PreViewImageLoader implements IZoomMediaLoader {

    @Override
    public void displayImage(ImageView imageView, String url) {
        // A bare path such as /sdcard/a.png has no scheme, so it is loaded as a file Uri; content
        // and http urls pass unchanged.
        Uri uri = Uri.parse(url);
        Glide.with(imageView)
                .load(uri.getScheme() == null ? Uri.fromFile(new File(url)) : uri)
                .into(imageView);
    }
}
