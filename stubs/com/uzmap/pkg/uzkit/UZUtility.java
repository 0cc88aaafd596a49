// Stand-in for the hybrid-app engine (host program, not served): the engine's utilities for modules.
package com.uzmap.pkg.uzkit;

import android.app.ActivityThread;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UZUtility {
    private static final String ASSET = "file:///android_asset/";

    public static Context getBaseContext() {
        return ActivityThread.currentApplication();
    }

    public static int dipToPix(int dip) {
        return Math.round(dip * getBaseContext().getResources().getDisplayMetrics().density);
    }

    /** CSS colours: #rgb, #rrggbb, #aarrggbb, rgb(r,g,b), rgba(r,g,b,a) and colour names; none is 0 (transparent). */
    public static int parseCssColor(String color) {
        if (color == null || color.trim().isEmpty()) return 0;
        String c = color.trim().toLowerCase();
        if (c.startsWith("rgb")) {
            String[] parts = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
            int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
            return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        }
        if (c.length() == 4 && c.charAt(0) == '#') {
            c = "#" + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2) + c.charAt(3) + c.charAt(3);
        }
        return Color.parseColor(c);
    }

    public static String getExternalCacheDir() {
        return getBaseContext().getExternalCacheDir().getAbsolutePath() + "/";
    }

    public static Uri getUriForFile(Context context, File file) {
        return Uri.fromFile(file);
    }

    /** A stream for a file path, a file:// url, an asset url, or an engine path. */
    public static InputStream guessInputStream(String path) throws IOException {
        String real = UZWebView.realPath(getBaseContext(), path);
        if (real.startsWith(ASSET)) {
            return getBaseContext().getAssets().open(real.substring(ASSET.length()));
        }
        if (real.startsWith("file://")) {
            real = Uri.parse(real).getPath();
        }
        return new FileInputStream(real);
    }

    public static Bitmap getLocalImage(String path) {
        try (InputStream in = guessInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean unzip(String zipPath, String destDir) {
        File dest = new File(destDir);
        try (ZipInputStream zip = new ZipInputStream(guessInputStream(zipPath))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = zip.read(buffer)) > 0; ) {
                        os.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
