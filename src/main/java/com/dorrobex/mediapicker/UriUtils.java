package com.dorrobex.mediapicker;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class UriUtils {

    /** The file behind a file Uri, or behind a media content Uri (its data column); else null. */
    public static String getPathForUri(Context context, Uri uri) {
        // A file Uri gives its path as it is, without asking the resolver.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other schemes ask the resolver; a null or empty cursor gives null, and the try closes
        // the cursor.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
