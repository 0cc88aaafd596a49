// Stand-in for the media selector library (net.arvin.selector, not served): keeps the ImageEngine
// that the selector screen shows media with, and reads the selector's result intent.
package net.arvin.selector;

import android.content.Intent;
import android.net.Uri;

import net.arvin.selector.data.Media;
import net.arvin.selector.engines.ImageEngine;

import java.util.ArrayList;
import java.util.List;

public class SelectorHelper {
    public static final String KEY_MEDIA = "selector_media";
    public static final String KEY_ORIGINAL = "selector_original_image";
    public static ImageEngine imageEngine;

    public static void init(ImageEngine engine) {
        imageEngine = engine;
    }

    /** The picked media, in the order picked; null when the intent carries no selection. */
    public static List<Media> getMediaDataFromIntent(Intent data) {
        ArrayList<Uri> uris = data == null ? null : data.getParcelableArrayListExtra(KEY_MEDIA);
        if (uris == null) {
            return null;
        }
        List<Media> media = new ArrayList<>();
        for (Uri uri : uris) {
            media.add(new Media(uri));
        }
        return media;
    }

    public static boolean getMediaIsOriginalImage(Intent data) {
        return data != null && data.getBooleanExtra(KEY_ORIGINAL, false);
    }
}
