/*
 * Lets web pages in this module share a common script and redirected tns resources. A static block
 * runs once when the class loads. It appends a user-agent tag and reads mtl from the app's assets,
 * or from the module's assets if that fails, which turns private mode off. It then registers one
 * path handler and, in private mode, starts preset extraction. The handler checks each request in
 * order: mtl file names get the cached script, WorkBench init.js files get it prepended, and
 * private file URLs under the tns flag are read from the extracted folder; null leaves loading
 * unchanged. The two exclusive-cloud methods store the token and service base in global data and
 * start an update check once both are known.
 */
package com.galnovex.yonbuilder;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.deepe.sdk.DeepSetting;
import com.deepe.sdk.RESRequest;
import com.deepe.sdk.RESResponse;
import com.deepe.sdk.StringStream;
import com.deepe.sdk.WebShare;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ThirdManager;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

public class YonBuilder extends UZModule {

    // 追加到UA中的版本标记
    final static String YONBUILDER_UA = "APIAndroid";

    // 私有云时才预置并重定向TNS资源
    static boolean isPrivate;

    final static String MTL_NAME = "mtl.js";
    final static String MTL_MIN_NAME = "mtl.min.js";
    final static String MTL_PATH_APP = "file:///android_asset/widget/res/mtl.min.bundle";
    final static String MTL_PATH_MODULE = "file:///android_asset/res_yonBuilder/widget/res/mtl.min.bundle";

    /**
     * Held statically; it is created and registered once, in the static block.
     */
    private static WebShare.PathHandler sPathHandler;

    final static String UA_KEY = "userAgent";
    final static String DOMAIN_KEY = "domain";

    private final static String YHT_TOKEN_KEY = "yht_access_token";
    private final static String IUAP_APCOM_FILE = "iuapApcomFile";

    /**
     * 全局生效：追加UA、注入mtl、注册资源路径处理
     */
    static {
        // Private mode is assumed until the app assets prove otherwise.
        isPrivate = true;

        // 追加当前版本标记
        WebShare.appendUserAgent(YONBUILDER_UA);

        String mtl = UZCoreUtil.readString(MTL_PATH_APP);
        if (mtl == null) {
            // 应用包中没有mtl时使用模块中的mtl
            mtl = UZCoreUtil.readString(MTL_PATH_MODULE);
            isPrivate = false;
        }
        
        // 追加mtl到基础JS
        if (null != mtl) {
            ThirdManager.appendJS(MTL_NAME, mtl, false);
        }

        // Final copy for the anonymous handler; it is null when neither asset held mtl.
        final String mtl_js = mtl;

        sPathHandler = new WebShare.PathHandler() {
            @Override
            public RESResponse handle(RESRequest request) {

                String url = request.getUrl();
                if (DeepSetting.debugEnable()) {
                    iD("yonBuilder plugin handle: " + url);
                }

                // Child-frame requests always get the script, because the loaded checks below stop
                // only main-frame requests.
                boolean isFromIFrame = !request.isForMainFrame();

                // 注入MTL
                if (isMTLPath(url)) {
                    // Returning null here avoids a second copy when the main frame has already
                    // received the script tagged with MTL_NAME.
                    if (request.isLoaded(MTL_NAME) && !isFromIFrame) {
                        if (DeepSetting.debugEnable()) {
                            acw("yonBuilder plugin handle: mtl.js is loaded. isFromIFrame: " + isFromIFrame);
                        }
                        return null;
                    }

                    StringStream sStream = new StringStream(mtl_js.getBytes(), url);
                    RESResponse response = new RESResponse(sStream);
                    response.addResTag(MTL_NAME); // 添加资源tag
                    return response;
                }

                if (isLocalMDFPath(url)) {
                    if (request.isLoaded(MTL_NAME) && !isFromIFrame) {
                        if (DeepSetting.debugEnable()) {
                            acw("yonBuilder plugin handle: mtl.js is loaded. isFromIFrame: " + isFromIFrame);
                        }
                        return null;
                    }

                    // The file is read here with mtl placed in front, so the page's init code runs
                    // after mtl within one response.
                    String content = UZCoreUtil.readString(url);
                    if (mtl_js != null) {
                        content = mtl_js + content;
                    }

                    StringStream sStream = new StringStream(content.getBytes(), url);
                    RESResponse response = new RESResponse(sStream);
                    response.addResTag(MTL_NAME); // 添加资源tag
                    return response;
                }

                // 查找改过绝对路径后的资源包
                if (isPrivate && url.startsWith("file://")) {
                    if (url.contains(TnsGzipUpdateManager.TNS_REPLACEMENT_FLAG)) {
                        String topTNSPath = TnsGzipUpdateManager.getPreString(UZUtility.getBaseContext(), TnsGzipUpdateManager.TNS_ABS_PATH_KEY);
                        String hex16Dir = topTNSPath + "tns";
                        int separatorIdx = url.indexOf(TnsGzipUpdateManager.TNS_REPLACEMENT_FLAG)
                                + TnsGzipUpdateManager.TNS_REPLACEMENT_FLAG.length();
                        url = "file://" + hex16Dir + url.substring(separatorIdx - 1);
                        if (url.contains("?")) {
                            url = url.substring(0, url.indexOf("?")); // 去掉?后的内容
                        }
                        String content = UZCoreUtil.readString(url);
                        // An empty or unreadable file falls through to null, and the original URL
                        // loads normally.
                        if (!TextUtils.isEmpty(content)) {

                            StringStream sStream = new StringStream(content.getBytes(), url);
                            RESResponse response = new RESResponse(sStream);
                            return response;
                        }
                    }
                }

                return null;
            }

        };

        WebShare.addPathHandler(sPathHandler);

        // Extraction runs in the background, so early requests may arrive before the path is
        // stored.
        if (isPrivate) {
            TnsGzipUpdateManager.initAsync(UZUtility.getBaseContext());
        }
    }

    public YonBuilder(UZWebView webView) {
        super(webView);
    }

    @JavascriptInterface
    public void jsmethod_setUserAgent(UZModuleContext uzContext) {

        // 追加UA
        String userAgent = uzContext.optString(UA_KEY);
        // An empty value leaves the user agent unchanged.
        if (!TextUtils.isEmpty(userAgent)) {
            this.setUserAgent(userAgent, false);
        }
    }

    @JavascriptInterface
    public void jsmethod_saveDomain(UZModuleContext uzContext) {

        // 设置HOST
        String publishHost = uzContext.optString(DOMAIN_KEY);
        if (!TextUtils.isEmpty(publishHost)) {
            WebShare.setPublishHost(publishHost);
        }
    }

    /**
     * 专有云用到：存储 yht_access_token
     */
    @JavascriptInterface
    public void jsmethod_saveExclusiveYhtInfo(UZModuleContext uzContext) {

        // This method or jsmethod_saveExclusiveDomain may run first; each stores its own value and
        // looks up the other's, so an update check starts as soon as both exist and again whenever
        // either is saved with both present.
        String yhtToken = uzContext.optString(YHT_TOKEN_KEY, "");
        WebShare.setGlobalData(YHT_TOKEN_KEY, yhtToken);

        String iuapApcomFile = (String) WebShare.getGlobalData(IUAP_APCOM_FILE);
        if (!TextUtils.isEmpty(iuapApcomFile) && !TextUtils.isEmpty(yhtToken)) {
            // 拿到请求所需信息，检查TNS包更新
            TnsGzipUpdateManager.requestTnsGzipInfo(uzContext.getContext(), yhtToken, iuapApcomFile);
        }
    }

    /**
     * 专有云用到：存储 iuapApcomFile
     */
    @JavascriptInterface
    public void jsmethod_saveExclusiveDomain(UZModuleContext uzContext) {

        String iuapApcomFile = uzContext.optString(IUAP_APCOM_FILE, "");
        WebShare.setGlobalData(IUAP_APCOM_FILE, iuapApcomFile);

        String yhtToken = (String) WebShare.getGlobalData(YHT_TOKEN_KEY);
        if (!TextUtils.isEmpty(iuapApcomFile) && !TextUtils.isEmpty(yhtToken)) {
            // 拿到请求所需信息，检查TNS包更新
            TnsGzipUpdateManager.requestTnsGzipInfo(uzContext.getContext(), yhtToken, iuapApcomFile);
        }
    }

    /**
     * Matches, for example, ".../WorkBench/app/init.js"; a query string after init.js makes
     * endsWith fail.
     */
    private static boolean isLocalMDFPath(String url) {
        return url.contains("WorkBench") && url.endsWith("init.js");
    }

    /**
     * Compares only the name returned by getFileName, so mtl.js or mtl.min.js in any folder gets
     * the cached script.
     */
    private static boolean isMTLPath(String url) {

        String name = WebShare.getFileName(url);
        if (MTL_MIN_NAME.equals(name) || MTL_NAME.equals(name)) {
            return true;
        }
        return false;
    }

    static void iD(String name) {
        Log.d("yonBuilder", name);
    }

    static void acw(String name) {
        Log.d("acw", name);
    }
}
