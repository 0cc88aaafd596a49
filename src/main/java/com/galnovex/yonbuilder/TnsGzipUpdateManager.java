/*
 * Keeps a tns resource folder on disk for the web layer. A background thread extracts the tns.zip
 * shipped in assets into a fixed folder under the current storage root and records that folder's
 * absolute path in shared preferences. A later server check downloads newer archives and unzips
 * them over the same folder. The recorded path links the two flows and is also read by
 * YonBuilder's path handler to redirect requests; downloads are applied only once it has been set.
 * The id of the last applied archive is stored too, so the server check skips an archive already
 * in place.
 */
package com.galnovex.yonbuilder;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.fineHttp.RequestParam;
import com.uzmap.pkg.uzkit.request.APICloudHttpClient;
import com.uzmap.pkg.uzkit.request.HttpDownload;
import com.uzmap.pkg.uzkit.request.HttpParams;
import com.uzmap.pkg.uzkit.request.HttpResult;
import com.uzmap.pkg.uzkit.request.Request;
import com.uzmap.pkg.uzkit.request.RequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

// 对于tns包进行预制和增量更新
public class TnsGzipUpdateManager {

    // tns更新相关
    private static final String MOBILEAUTH = "YOUR_MOBILE_AUTH";
    private static final String TNS_RESOURCE_ID = "iuap-tns.share-fe";
    private static final String TNS_RESOURCE_VERSION = "1.0.0";
    /**
     * Preference key holding the id of the last archive unzipped over the preset; it is empty
     * until the first successful update.
     */
    private static final String TNS_ZIP_ID = "tns_zip_id";
    /**
     * Cached on first use by getSP and shared by the extraction thread and the network callbacks.
     */
    private static SharedPreferences sPreferences;

    public static final String TNS_ABS_PATH_KEY = "yon_tns_abs_path";
    /**
     * Path fragment that marks tns URLs; it is also the folder chain the preset is extracted into,
     * so the stored path ends with it.
     */
    public static final String TNS_REPLACEMENT_FLAG = "iuap-tns/ucf-wh/share/";

    // MDF解压目录及默认的tns.gzip包路径
    private static final String APPLET_YSMDF = "applet_mdf";
    private static final String APPLET_TEMP_GZIP = "applet_temp";
    private static final String TNS_ZIP_NAME = "tns.zip";

    /**
     * Runs on its own thread because it copies and unzips an asset; callers get no result and
     * learn of success only through the stored path.
     */
    public static void initAsync(final Context ctx) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String tnsAbsPath = getPreString(ctx, TNS_ABS_PATH_KEY);
                // 校验保存的绝对路径是否仍在当前存储目录下
                if (!tnsAbsPath.startsWith(getStoragePath(ctx, ""))) {
                    setAndSaveCurrentTnsAbsPath(ctx, "");
                    tnsAbsPath = "";
                }
                File tnsDir = new File(tnsAbsPath);
                // 已解压过且目录存在则不再处理
                if (!TextUtils.isEmpty(tnsAbsPath) && tnsDir.exists()) {
                    return;
                }

                // 从assets中拷贝一份tns.zip待用
                String tempGzipPath = getStoragePath(ctx, "files/galnovex/" + APPLET_TEMP_GZIP);
                File tempGzipDir = new File(tempGzipPath);
                if (!tempGzipDir.exists()) {
                    if (!tempGzipDir.mkdirs()) {
                        return;
                    }
                }

                File tnsGzipFile = new File(tempGzipDir, TNS_ZIP_NAME);
                // A failed copy records no path, so the next call starts over.
                if (!copyAssetTnsOut(ctx, tnsGzipFile)) {
                    return;
                }

                // 解压到MDF目录下的tns替换路径，并记录该绝对路径
                String hex16Dir = File.separator + TnsGzipUpdateManager.TNS_REPLACEMENT_FLAG;
                // The relative path becomes "files/galnovex/applet_mdf/iuap-tns/ucf-wh/share/", so
                // the target is root + "/files/galnovex/applet_mdf/iuap-tns/ucf-wh/share/" and
                // ends in a separator, which YonBuilder relies on when it appends "tns".
                String tnsPath = getStoragePath(ctx, "files/galnovex/" + APPLET_YSMDF + hex16Dir);
                boolean success = UZUtility.unzip(tnsGzipFile.getAbsolutePath(), tnsPath);
                if (success) {
                    setAndSaveCurrentTnsAbsPath(ctx, tnsPath);
                } else {
                    Log.d("acw", "拷贝TNS预置资源包->解压失败");
                }

                // The temporary copy is removed whether or not unzipping worked; on failure
                // nothing is saved, so the next start copies again.
                tnsGzipFile.delete();
            }
        }).start();
    }

    /**
     * Copies the packaged archive out of the module's asset folder into the given file; returns
     * false when the target has no path or the copy fails.
     */
    private static boolean copyAssetTnsOut(Context context, File file) {

        String path = file.getAbsolutePath();
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        boolean result = copyToFile(context, "res_yonBuilder/widget/res/" + TNS_ZIP_NAME, file);
        return result;
    }

    /**
     * Streams an asset into targetFile in 8 KB chunks; any exception yields false, and the finally
     * block still closes whichever streams were opened.
     */
    private static boolean copyToFile(Context context, String assetPath, File targetFile) {

        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            inputStream = context.getAssets().open(assetPath);
            // Because the asset is opened first, a missing asset fails before the target file is
            // created.
            outputStream = new FileOutputStream(targetFile);

            byte[] buf = new byte[8 * 1024];
            int bytesRead = 0;
            // read returns -1 only at end of stream, so the loop stops there; a 0-byte read writes
            // nothing.
            while ((bytesRead = inputStream.read(buf)) >= 0) {
                outputStream.write(buf, 0, bytesRead);
            }

            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private static void setAndSaveCurrentTnsAbsPath(Context ctx, String absPath) {
        putPreString(ctx, TNS_ABS_PATH_KEY, absPath);
    }

    /**
     * Asks the resource service for the newest tns archive and passes it to downloadTns only when
     * the response reports error_code "0" and its id differs from the stored one; every other
     * outcome returns silently, so a failed check just waits for the next call.
     */
    public static void requestTnsGzipInfo(Context ctx, String yhtToken, String iuapApcomFile) {

        final Context context = ctx;

        String url = iuapApcomFile +
                "/esn-resource/mobile/resource/get_newest" +
                "?resourceid=" + TNS_RESOURCE_ID +
                "&version=" + TNS_RESOURCE_VERSION +
                "&yht_access_token=" + yhtToken +
                "&tag=v1";

        RequestParam params = new RequestParam();
        params.setUrl(url);
        params.setRqHeads("mobileAuth", MOBILEAUTH);

        Request request = HttpParams.toRequest(params, APICloudHttpClient.instance());
        request.addCallback(new RequestCallback() {
            @Override
            public void onFinish(HttpResult result) {

                if (!result.success()) {
                    return;
                }

                JSONObject objectParser = objectParser(result.data);
                if (objectParser == null) {
                    return;
                }

                String err_code = objectParser.optString("error_code");
                if (!TextUtils.equals(err_code, "0")) {
                    return;
                }

                JSONObject data = objectParser.optJSONObject("data");
                String tnsZipId = getPreString(context, TNS_ZIP_ID);
                String remoteTnsZipId = data.optString("id");
                // Both sides default to an empty string, so before any update a response without
                // an id counts as already applied.
                if (TextUtils.equals(tnsZipId, remoteTnsZipId)) {
                    return;
                }

                downloadTns(context, data);
            }
        });

        APICloudHttpClient.instance().request(request);
    }

    /**
     * Downloads the archive named by zipdetailurl into the app files folder and unzips it over the
     * preset folder recorded by initAsync.
     */
    private static void downloadTns(final Context context, final JSONObject data) {

        String url = data.optString("zipdetailurl");

        RequestParam param = new RequestParam();
        param.setUrl(url);
        // 下载请求
        param.setMethod(RequestParam.DOWNLOAD);
        param.setDefaultSavePath(context.getFilesDir().getAbsolutePath() + "/");

        final Request request = HttpParams.toRequest(param, APICloudHttpClient.instance());
        request.addCallback(new RequestCallback() {
            @Override
            public void onFinish(HttpResult result) {

                if (!result.success()) {
                    return;
                }

                // The cast relies on the DOWNLOAD method set above producing a download request
                // that can report where it saved the file.
                HttpDownload download = (HttpDownload) request;
                String savePath = download.getSavePath();
                String topTnsPath = getPreString(context, TNS_ABS_PATH_KEY);
                // Without the preset's path (not private, or its extraction failed) there is no
                // served folder to update.
                if (TextUtils.isEmpty(topTnsPath)) {
                    return;
                }
                boolean success = UZUtility.unzip(savePath, topTnsPath);
                // Only a successful unzip records the new id and deletes the archive; after a
                // failure the old id stays, so the next check downloads again.
                if (success) {
                    String remoteTnsZipId = data.optString("id");
                    putPreString(context, TNS_ZIP_ID, remoteTnsZipId);
                    UZCoreUtil.delete(new File(savePath));
                }
            }
        });

        APICloudHttpClient.instance().request(request);
    }

    /**
     * Builds root + separator + relativePath. The root is the external cache folder when
     * write-external-storage permission is granted and the app data folder otherwise. With an
     * empty relativePath the result ends in the separator and serves as the root prefix.
     */
    public static String getStoragePath(Context ctx, String relativePath) {

        if (UZCoreUtil.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return ctx.getExternalCacheDir().getAbsolutePath() + File.separator + relativePath;
        } else {
            return ctx.getApplicationInfo().dataDir + File.separator + relativePath;
        }
    }

    //---------------------// 公共

    private static SharedPreferences getSP(Context context) {

        // The first context passed in fixes the cached instance for the process.
        if (sPreferences == null) {
            sPreferences = context.getSharedPreferences("yonbuilder", Context.MODE_PRIVATE);
        }

        return sPreferences;
    }

    public static void putPreString(Context context, String key, String value) {

        // commit writes synchronously; its result is ignored.
        getSP(context).edit().putString(key, value).commit();
    }

    public static String getPreString(Context context, String key) {

        return getSP(context).getString(key, "");
    }

    /**
     * Returns null for null input or for text that is not a JSON object, and the caller treats
     * either as a failed check.
     */
    private static JSONObject objectParser(String data) {

        if (data == null) {
            return null;
        }

        JSONObject result = null;
        try {
            result = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
