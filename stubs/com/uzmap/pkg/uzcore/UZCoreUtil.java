// Stand-in for the hybrid-app engine (host program, not served): the engine's core utilities.
package com.uzmap.pkg.uzcore;

import android.content.pm.PackageManager;

import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UZCoreUtil {

    public static int dipToPix(int dip) {
        return UZUtility.dipToPix(dip);
    }

    public static int parseColor(String color) {
        return UZUtility.parseCssColor(color);
    }

    /** The text of a file, asset url or engine path; null where there is none. */
    public static String readString(String path) {
        try (InputStream in = UZUtility.guessInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean checkPermission(String permission) {
        return UZUtility.getBaseContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
