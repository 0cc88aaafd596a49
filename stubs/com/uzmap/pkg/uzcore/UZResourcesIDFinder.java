// Stand-in for the hybrid-app engine (host program, not served): finds the app's resource ids by name.
package com.uzmap.pkg.uzcore;

import android.content.Context;

import com.uzmap.pkg.uzkit.UZUtility;

public class UZResourcesIDFinder {

    public static int getResIdID(String name) {
        return find(name, "id");
    }

    public static int getResLayoutID(String name) {
        return find(name, "layout");
    }

    private static int find(String name, String type) {
        Context context = UZUtility.getBaseContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
