// Stand-in for Glide (com.bumptech.glide: served, but its androidx dependencies are not): loads the
// image that a Uri names (content, file, android.resource, http or https) into an ImageView,
// decoding it off the main thread.
package com.bumptech.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Glide {

    public static RequestManager with(View view) {
        return new RequestManager(view.getContext());
    }

    public static class RequestManager {
        private final Context context;

        RequestManager(Context context) {
            this.context = context;
        }

        public RequestBuilder load(Uri uri) {
            return new RequestBuilder(context, uri);
        }
    }

    public static class RequestBuilder {
        private final Context context;
        private final Uri uri;

        RequestBuilder(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        public void into(ImageView view) {
            new Thread(() -> {
                Bitmap bitmap = null;
                String scheme = uri.getScheme();
                try (InputStream in = "http".equals(scheme) || "https".equals(scheme)
                        ? new URL(uri.toString()).openStream()
                        : context.getContentResolver().openInputStream(uri)) {
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.w("Glide", "cannot load " + uri, e);
                }
                Bitmap loaded = bitmap;
                view.post(() -> view.setImageBitmap(loaded));
            }).start();
        }
    }
}
