// Stand-in for the media selector library (net.arvin.selector, not served): how the selector
// shows an item's image.
package net.arvin.selector.engines;

import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {
    void loadImage(ImageView imageView, Uri uri);
}
