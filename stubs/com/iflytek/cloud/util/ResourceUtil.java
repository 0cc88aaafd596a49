// Stand-in for the cloud speech SDK (com.iflytek.cloud, not served): names an engine resource, for
// parameters such as ivw_res_path; VoiceWakeuper opens it again with open().
package com.iflytek.cloud.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class ResourceUtil {
    private static final String ASSETS = "assets:";

    public enum RESOURCE_TYPE { assets }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return ASSETS + path;
    }

    public static InputStream open(Context context, String resource) throws IOException {
        if (resource == null || !resource.startsWith(ASSETS)) {
            throw new IOException("not a resource: " + resource);
        }
        return context.getAssets().open(resource.substring(ASSETS.length()));
    }
}
