// Stand-in for the hybrid-app engine (host program, not served): the base of every module.
// The engine makes one instance per module class and page; page scripts call its jsmethod_* methods.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity context() {
        return webView.getActivity();
    }

    public String makeRealPath(String path) {
        return webView.makeRealPath(path);
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        webView.getWindowLayout().addView(view, params);
    }

    // The stand-in page has one frame: fixedOn names it, and views always stay fixed on it.
    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params, String fixedOn, boolean fixed) {
        insertViewToCurWindow(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        webView.getWindowLayout().removeView(view);
    }

    /** The page's user agent: replaced, or appended to (replace false). */
    public void setUserAgent(String userAgent, boolean replace) {
        webView.setUserAgent(userAgent, replace);
    }

    public void startActivity(Intent intent) {
        context().startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        webView.startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    protected void onClean() {
    }
}
