// Stand-in for the hybrid-app engine (host program, not served): scripts that modules add to
// every page, open or still to come. The third argument is kept as the callers give it (false);
// the stand-in page has one frame and no use for it.
package com.uzmap.pkg.uzcore.uzmodule;

import com.uzmap.pkg.uzcore.UZWebView;

import java.util.LinkedHashMap;
import java.util.Map;

public class ThirdManager {
    private static final Map<String, String> scripts = new LinkedHashMap<>();

    public static synchronized void appendJS(String name, String script, boolean flag) {
        scripts.put(name, script);
        for (UZWebView page : UZWebView.pages()) {
            page.evaluateJavascript(script, null);
        }
    }

    public static synchronized Map<String, String> scripts() {
        return new LinkedHashMap<>(scripts);
    }
}
