// Stand-in for the image preview library (com.previewlibrary, not served): an image loader for
// the preview screen.
package com.previewlibrary;

import android.widget.ImageView;

public interface IZoomMediaLoader {
    void displayImage(ImageView imageView, String url);
}
