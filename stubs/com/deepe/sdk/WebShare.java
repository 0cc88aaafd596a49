// Stand-in for the hybrid-app engine (host program, not served): what all pages share: the
// user-agent marks, the path handlers asked about each resource a page requests, the publish
// host and the global data.
package com.deepe.sdk;

import com.uzmap.pkg.uzcore.UZWebView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebShare {

    /** Answers a page's resource request, or returns null to leave it to the web view. */
    public interface PathHandler {
        RESResponse handle(RESRequest request);
    }

    private static final List<PathHandler> handlers = new CopyOnWriteArrayList<>();
    private static final Map<String, Object> globalData = new HashMap<>();
    private static String userAgentMarks = "";
    private static String publishHost;

    /** Appends a mark to the user agent of every page, open or still to come. */
    public static synchronized void appendUserAgent(String mark) {
        userAgentMarks += " " + mark;
        for (UZWebView page : UZWebView.pages()) {
            page.setUserAgent(mark, false);
        }
    }

    public static synchronized String userAgentMarks() {
        return userAgentMarks;
    }

    public static void addPathHandler(PathHandler handler) {
        handlers.add(handler);
    }

    public static List<PathHandler> pathHandlers() {
        return handlers;
    }

    public static synchronized void setPublishHost(String host) {
        publishHost = host;
    }

    public static synchronized String getPublishHost() {
        return publishHost;
    }

    public static synchronized void setGlobalData(String key, Object value) {
        globalData.put(key, value);
    }

    public static synchronized Object getGlobalData(String key) {
        return globalData.get(key);
    }

    /** The file name of a url: its last path segment, without query or fragment. */
    public static String getFileName(String url) {
        String path = url.split("[?#]", 2)[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
