// Stand-in for the hybrid-app engine (host program, not served): one script call of a module
// method, with the call's JSON parameters and the way back to the page's callback.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONObject;

public class UZModuleContext {
    private final UZWebView page;
    private final String method;
    private final JSONObject params;

    public UZModuleContext(UZWebView page, String method, JSONObject params) {
        this.page = page;
        this.method = method;
        this.params = params == null ? new JSONObject() : params;
    }

    public String getMethod() {
        return method;
    }

    public Context getContext() {
        return page.getContext();
    }

    public String makeRealPath(String path) {
        return page.makeRealPath(path);
    }

    public boolean isNull(String name) {
        return params.isNull(name);
    }

    public String optString(String name) {
        return params.isNull(name) ? "" : params.optString(name);
    }

    public String optString(String name, String fallback) {
        return params.isNull(name) ? fallback : params.optString(name, fallback);
    }

    public int optInt(String name) {
        return params.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return params.optInt(name, fallback);
    }

    public long optLong(String name, long fallback) {
        return params.optLong(name, fallback);
    }

    public double optDouble(String name) {
        return params.optDouble(name);
    }

    public double optDouble(String name, double fallback) {
        return params.optDouble(name, fallback);
    }

    public boolean optBoolean(String name) {
        return params.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return params.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return params.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return params.optJSONArray(name);
    }

    public void success(JSONObject ret, boolean keep) {
        page.callback(this, ret, null, keep);
    }

    public void error(JSONObject ret, JSONObject err, boolean keep) {
        page.callback(this, ret, err, keep);
    }

    public void error(JSONObject err, boolean keep) {
        page.callback(this, null, err, keep);
    }
}
