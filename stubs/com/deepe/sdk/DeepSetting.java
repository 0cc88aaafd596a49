// Stand-in for the hybrid-app engine (host program, not served): the engine's settings.
package com.deepe.sdk;

import android.content.pm.ApplicationInfo;

import com.uzmap.pkg.uzkit.UZUtility;

public class DeepSetting {

    /** Debug output is on in a debuggable app. */
    public static boolean debugEnable() {
        return (UZUtility.getBaseContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
