// Stand-in for the hybrid-app engine (host program, not served): one page. It holds the page's
// window (the web view and the views that modules put over it), one instance of each module
// class, the activity results owed to modules, and hands every script callback to the host.
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.deepe.sdk.RESRequest;
import com.deepe.sdk.RESResponse;
import com.deepe.sdk.WebShare;
import com.uzmap.pkg.uzcore.uzmodule.ThirdManager;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class UZWebView extends WebView {

    /** Where the page's script callbacks go. */
    public interface Callback {
        void onCallback(UZModuleContext context, JSONObject ret, JSONObject err, boolean keep);
    }

    private final Activity activity;
    private final RelativeLayout window;
    private final Map<Class<?>, UZModule> modules = new LinkedHashMap<>();
    private final Map<Integer, UZModule> resultOwners = new LinkedHashMap<>();
    private Callback callback;
    private static final Set<UZWebView> pages = Collections.newSetFromMap(new WeakHashMap<>());
    /** Tags of the resources served to the main frame (RESResponse.addResTag). */
    private final Set<String> loadedTags = Collections.synchronizedSet(new HashSet<>());

    public UZWebView(Activity activity) {
        super(activity);
        this.activity = activity;
        window = new RelativeLayout(activity);
        window.addView(this, new RelativeLayout.LayoutParams(-1, -1));
        synchronized (WebShare.class) {
            setUserAgent(WebShare.userAgentMarks().trim(), false);
            synchronized (pages) {
                pages.add(this);
            }
        }
        for (String script : ThirdManager.scripts().values()) {
            evaluateJavascript(script, null);
        }
    }

    /** The open pages. */
    public static List<UZWebView> pages() {
        synchronized (pages) {
            return new ArrayList<>(pages);
        }
    }

    /** Sets the user agent of the web view, or appends to it (replace false). */
    public void setUserAgent(String userAgent, boolean replace) {
        if (!replace) {
            userAgent = (getSettings().getUserAgentString() + " " + userAgent).trim();
        }
        getSettings().setUserAgentString(userAgent);
    }

    /**
     * A resource that the page requests, from its main frame or from an iframe: every path handler
     * is asked in turn, as the web view's request interception does, and the first answer is
     * served; null leaves the request to the web view.
     */
    public WebResourceResponse request(String url, boolean mainFrame) {
        RESRequest request = new RESRequest(url, mainFrame, loadedTags);
        for (WebShare.PathHandler handler : WebShare.pathHandlers()) {
            RESResponse response = handler.handle(request);
            if (response != null) {
                if (mainFrame) {
                    loadedTags.addAll(response.getResTags());
                }
                return new WebResourceResponse(response.getStream().getMimeType(), "UTF-8", response.getStream());
            }
        }
        return null;
    }

    public Activity getActivity() {
        return activity;
    }

    /** The page's window: the web view and what modules insert over it. */
    public RelativeLayout getWindowLayout() {
        return window;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void callback(UZModuleContext context, JSONObject ret, JSONObject err, boolean keep) {
        if (callback != null) {
            callback.onCallback(context, ret, err, keep);
        }
    }

    /** The page's one instance of a module class, made on first use. */
    public synchronized UZModule module(Class<?> moduleClass) throws ReflectiveOperationException {
        UZModule module = modules.get(moduleClass);
        if (module == null) {
            module = (UZModule) moduleClass.getConstructor(UZWebView.class).newInstance(this);
            modules.put(moduleClass, module);
        }
        return module;
    }

    /** A script's call: jsmethod_NAME, or jsmethod_NAME_sync whose ModuleResult is returned. */
    public Object call(Class<?> moduleClass, String method, JSONObject params) throws ReflectiveOperationException {
        UZModule module = module(moduleClass);
        UZModuleContext context = new UZModuleContext(this, method, params);
        for (Method m : moduleClass.getMethods()) {
            if (m.getName().equals("jsmethod_" + method) && m.getParameterCount() == 1) {
                return m.invoke(module, context);
            }
        }
        throw new NoSuchMethodException(moduleClass.getName() + ".jsmethod_" + method);
    }

    public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
        resultOwners.put(requestCode, module);
        activity.startActivityForResult(intent, requestCode);
    }

    /** An activity's result reaches the module that asked for it. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule owner = resultOwners.remove(requestCode);
        if (owner != null) {
            owner.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** The page closes: every module cleans up. */
    public void close() throws ReflectiveOperationException {
        Method clean = UZModule.class.getDeclaredMethod("onClean");
        clean.setAccessible(true);
        for (UZModule module : modules.values()) {
            clean.invoke(module);
        }
        modules.clear();
    }

    public String makeRealPath(String path) {
        return realPath(activity, path);
    }

    /** The engine's path schemes: widget:// (the app's assets), fs:// (its files), cache://. */
    public static String realPath(Context context, String path) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("widget://")) {
            return "file:///android_asset/widget/" + path.substring("widget://".length());
        }
        if (path.startsWith("fs://")) {
            return new File(context.getFilesDir(), "fs/" + path.substring("fs://".length())).getAbsolutePath();
        }
        if (path.startsWith("cache://")) {
            return new File(context.getCacheDir(), path.substring("cache://".length())).getAbsolutePath();
        }
        return path;
    }
}
