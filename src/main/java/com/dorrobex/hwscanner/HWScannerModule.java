/*
 * Connects JavaScript calls to the Huawei scan kit. It offers a full-screen default scanner
 * started as a separate activity, an embedded camera view placed in the page window, barcode image
 * generation and decoding of a stored image. Opening the embedded scanner closes any earlier one,
 * inflates a layout, builds a RemoteView inside its "rim" frame, inserts the layout at the given
 * position and starts the camera. Each non-empty result goes to eventContext as a "scan" event.
 * After every callback the camera is paused and then resumed 3 seconds later by a handler
 * runnable, with a sound or a vibration as feedback. The fields view, remoteView, soundPlayer and
 * the handler's runnable are shared by the open, close and cleanup paths, and a non-null view
 * marks an open scanner.
 */
package com.dorrobex.hwscanner;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorrobex.hwscanner.Utils.LogUtil;
import com.dorrobex.hwscanner.Utils.MScanUtil;
import com.dorrobex.hwscanner.Utils.ModuleUtil;
import com.dorrobex.hwscanner.parames.CustomParam;
import com.dorrobex.hwscanner.parames.EncodeParam;
import com.dorrobex.hwscanner.view.ScanBoxView;
import com.huawei.hms.hmsscankit.OnResultCallback;
import com.huawei.hms.hmsscankit.RemoteView;
import com.huawei.hms.hmsscankit.ScanUtil;
import com.huawei.hms.hmsscankit.WriterException;
import com.huawei.hms.ml.scan.HmsBuildBitmapOption;
import com.huawei.hms.ml.scan.HmsScan;
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.util.HashMap;

public class HWScannerModule extends UZModule {
    private ImageView flushBtn;
    private RelativeLayout scanboxLayout;
    private RelativeLayout flushLayout;
    private ImageView closeBtn;
    private ScanBoxView scanBox;


    float density;
    private RemoteView remoteView;
    private FrameLayout rim;
    private View view;
    private CustomParam customParam;
    private SoundPlayer soundPlayer;
    /**
     * Index 0 is the icon shown while the torch is on and index 1 the icon shown while it is off;
     * both switchLight and the flash button use this order.
     */
    private int[] img = {R.drawable.hwscanner_flashlight_on, R.drawable.hwscanner_flashlight_off};

    int mScreenWidth;
    int mScreenHeight;
    /**
     * Replaced by the value from CustomParam each time the new-style scanner opens.
     */
    double cornerLenthRatio = 0.1;
    /**
     * Receives the scan, torch and close events of the embedded scanner; each open replaces it, so
     * events reach only the latest caller.
     */
    public static UZModuleContext eventContext;//自定义
    /**
     * Kept in a static field, reachable outside this instance, for the caller of defaultScanner;
     * each call replaces the previous one.
     */
    public static UZModuleContext resultContext;//默认扫码，返回扫码结果

    private String TAG = HWScannerModule.class.getName();//当前类全名

    /**
     * Milliseconds the camera stays paused after each result callback, so a code kept in view is
     * reported at most about once per interval.
     */
    private final long SCAN_INTERVAL = 3000;

    public HWScannerModule(UZWebView webview) {
        super(webview);
    }

    public void jsmethod_test(UZModuleContext context){

        LogUtil.logd("=================test==============");
    }


    public void jsmethod_defaultScanner(UZModuleContext context) {

        // Defaults to "ALL" and is handed to the launched activity under the extra "type".
        String formatType = context.optString("formatType", "ALL");//前端传来的值
        resultContext = context;

        Intent intent = new Intent(context(), ScanAgent.class);
        intent.putExtra("type", formatType);
        startActivity(intent);
    }

    /**
     * Older customized view without scan box, close button or flash button.
     */
    public void jsmethod_customizedScanner(UZModuleContext moduleContext) {
        // A scanner still open is closed first: its camera, overlay and sound are released.
        jsmethod_closeCustomizedScanner(moduleContext);
        soundPlayer = new SoundPlayer(context());
        this.eventContext = moduleContext;

        // Used by setScanSpace to turn the scan-area values into pixels.
        density = context().getResources().getDisplayMetrics().density;
        LogUtil.logd("屏幕宽度 === " + moduleContext);
        LogUtil.logd("density === " + density);
        view = View.inflate(context(), UZResourcesIDFinder.getResLayoutID("hwscanner_customized_view_old"), null);
        rim = view.findViewById(UZResourcesIDFinder.getResIdID("rim"));

        customParam = new CustomParam(moduleContext);

        // Removes a leftover camera view from the window before a new one is built.
        if (remoteView != null) {
            removeViewFromCurWindow(remoteView);
        }
        initRemoteView();

        LogUtil.logd("customParam.getW() ===" +customParam.getW() + "; customParam.getH() ===" + customParam.getH());

        // Width, height and margins are used exactly as CustomParam returns them, with no dp
        // conversion here, unlike the close button.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(customParam.getW(), customParam.getH());
        params.leftMargin = customParam.getX();
        params.topMargin = customParam.getY();

        // With no fixedOn frame named, or with fixed set, the view goes into the current window;
        // otherwise it is attached to the named frame with fixed false.
        if (TextUtils.isEmpty(customParam.getFixedOn()) || customParam.getFixed()) {
            insertViewToCurWindow(view, params);
        } else {
            insertViewToCurWindow(view, params, customParam.getFixedOn(), customParam.getFixed());
        }


        // onCreate already ran inside initRemoteView, so start and then resume follow the
        // RemoteView lifecycle order.
        remoteView.onStart();
        remoteView.onResume();

    }


    public void jsmethod_customizedScannerNew(UZModuleContext moduleContext) {
        // A scanner still open is closed first: its camera, overlay and sound are released.
        jsmethod_closeCustomizedScanner(moduleContext);
        soundPlayer = new SoundPlayer(context());
        this.eventContext = moduleContext;

        density = context().getResources().getDisplayMetrics().density;
        LogUtil.logd("density === " + density);
        view = View.inflate(context(), UZResourcesIDFinder.getResLayoutID("hwscanner_customized_view"), null);
        rim = view.findViewById(UZResourcesIDFinder.getResIdID("rim"));//获取布局中rim的帧布局
        scanboxLayout = view.findViewById(UZResourcesIDFinder.getResIdID("hwscanner_scanbox_layout"));
        flushLayout = view.findViewById(UZResourcesIDFinder.getResIdID("hwscanner_flush_layout"));
        flushBtn = view.findViewById(UZResourcesIDFinder.getResIdID("hwscanner_flush_btn"));
        closeBtn = view.findViewById(UZResourcesIDFinder.getResIdID("hwscanner_close"));

        customParam = new CustomParam(moduleContext);
        cornerLenthRatio = customParam.getCornerLenthRatio();
        // The close button is hidden unless showClose is set, and the torch area is hidden unless
        // showLight is set.
        if (!customParam.isShowClose()) {
            closeBtn.setVisibility(View.GONE);
        }

        if (!customParam.isShowLight()) {
            flushLayout.setVisibility(View.GONE);
        }

        // Custom size and margins apply only when a closeButton object was given and showClose is
        // true; the values are converted from dp to pixels.
        if (customParam.getCloseButton() != null && customParam.isShowClose()) {
            closeBtn.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                    UZCoreUtil.dipToPix(customParam.getCloseButtonSize()),
                    UZCoreUtil.dipToPix(customParam.getCloseButtonSize()));
            rlp.leftMargin = UZCoreUtil.dipToPix(customParam.getCloseButtonLeft());
            rlp.topMargin = UZCoreUtil.dipToPix(customParam.getCloseButtonTop());

            LogUtil.logd("closeBtnSize===" + customParam.getCloseButtonSize());
            if (!TextUtils.isEmpty(customParam.getCloseImage())) {
                closeBtn.setImageBitmap(UZUtility.getLocalImage(customParam.getCloseImage()));
            }
            closeBtn.setLayoutParams(rlp);
        }

        if (remoteView != null) {
            removeViewFromCurWindow(remoteView);
        }
        initRemoteView();


        // Added at child index 0 so it is drawn beneath any other children of scanboxLayout.
        scanBox = new ScanBoxView(context(),customParam);
        scanboxLayout.addView(scanBox,0);


        LogUtil.logd("customParam.getW() ===" + customParam.getW() + "; customParam.getH() ===" + customParam.getH());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(customParam.getW(), customParam.getH());
        params.leftMargin = customParam.getX();
        params.topMargin = customParam.getY();

        if (TextUtils.isEmpty(customParam.getFixedOn()) || customParam.getFixed()) {
            insertViewToCurWindow(view, params);
        } else {
            insertViewToCurWindow(view, params, customParam.getFixedOn(), customParam.getFixed());
        }


        remoteView.onStart();
        remoteView.onResume();
        // Both listeners use closeBtn, flushLayout and flushBtn, which were just found in the new
        // layout, so they must run after inflation.
        setBackOperation();

        setFlashOperation();
    }

    /**
     * 初始化RemoteView实此用例
     */
    private void initRemoteView() {
        // RemoteView needs an Activity; without one the method returns before building, and
        // remoteView keeps its previous value.
        Activity activity = getActivity(context());
        if (activity == null) {
            Log.e(TAG,"activity is null");
            return;
        }
        // 1.Initialize RemoteView instance
        RemoteView.Builder builder = new RemoteView.Builder().setContext(activity);

        // Limits recognition to a box only when a positive scan width and height were given;
        // otherwise the whole frame is scanned.
        setScanSpace(customParam, density, builder);
        builder.setFormat(MScanUtil.parseType(customParam.getFormatType()));//设置条码格式，默认全格式

        // Continuous mode can fire the callback over and over; the pause and delayed resume in the
        // callback space the results out.
        remoteView = builder.setContinuouslyScan(true).build();//设置可以连续识别模式
        // 2.Set the scanning result callback
        remoteView.setOnResultCallback(new OnResultCallback() {
            @Override
            public void onResult(HmsScan[] result) {
                // A result is reported only when the first entry has a non-empty original value,
                // yet the pause and feedback below run for every callback.
                if (result != null && result.length > 0 && result[0] != null && !TextUtils.isEmpty(result[0].getOriginalValue())) {
                    HashMap<String, Object> resultMap = new HashMap<>();

                    resultMap.put("eventType", "scan");
                    // The reported text is showResult, trimmed of surrounding whitespace, not the
                    // original value checked above.
                    String showResult = result[0].showResult;
                    if (!TextUtils.isEmpty(showResult)) {
                        showResult = showResult.trim();
                    }
                    resultMap.put("result", showResult);

                    ModuleUtil.succes(eventContext, resultMap, true);
                }

                // Pause scanning and resume it after the interval
                remoteView.onPause();
                // The runnable resumes the camera after SCAN_INTERVAL; the teardown paths remove
                // it before remoteView is set to null.
                handler.postDelayed(runnable, SCAN_INTERVAL);
                vibrate(customParam.getSound());
            }
        });

        // 3.Load RemoteView
        remoteView.onCreate(activity.getIntent().getExtras());

        // The camera view is sized to the full screen in pixels, whatever width and height were
        // given for the overlay.
        mScreenWidth = context().getResources().getDisplayMetrics().widthPixels;
        mScreenHeight = context().getResources().getDisplayMetrics().heightPixels;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mScreenWidth, mScreenHeight);
        rim.addView(remoteView, params);

    }

    private void setScanSpace(CustomParam customParam, Float dencity, RemoteView.Builder builder) {
        // Example: scanX 50, scanW 200 and density 2.0 give left 100 and right 500; the int casts
        // truncate any fractions.
        if (customParam.getScanW() > 0 && customParam.getScanH() > 0) {
            Rect rect = new Rect();
            rect.left = (int) (customParam.getScanX() * dencity);
            rect.right = (int) ((customParam.getScanX() + customParam.getScanW()) * dencity);
            rect.top = (int) (customParam.getScanY() * dencity);
            rect.bottom = (int) ((customParam.getScanY() + customParam.getScanH()) * dencity);
            builder.setBoundingBox(rect);
        }
    }

    public void jsmethod_hideCustomizedScanner(UZModuleContext moduleContext) {

        if (view != null) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    public void jsmethod_showCustomizedScanner(UZModuleContext moduleContext) {
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public void jsmethod_switchLight(UZModuleContext moduleContext) {
        // Defaults to "off" when no status is given.
        String status = moduleContext.optString("status", "off");

        if (remoteView != null) {
            // Toggles only when the requested state differs from the current one: "on" with the
            // light on gives true == true and returns, and "off" with the light off gives false ==
            // false and also returns.
            if (TextUtils.equals(status, "on") == remoteView.getLightStatus()) {
                return;
            }

            remoteView.switchLight(); //切换摄像头闪光灯

            // The old customized view has no torch button.
            if (remoteView.getLightStatus()) {
                if (flushBtn != null) {
                    flushBtn.setImageResource(img[0]);
                }
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("eventType", "torchOn");
                ModuleUtil.succes(eventContext, resultMap, true);
            } else {
                if (flushBtn != null) {
                    flushBtn.setImageResource(img[1]);
                }
                HashMap<String, Object> resultMap = new HashMap<String, Object>();
                resultMap.put("eventType", "torchOff");
                ModuleUtil.succes(eventContext, resultMap, true);
            }
        }
    }

    /**
     * Created with the looper of the thread that builds the module, so the delayed resume runs on
     * that thread.
     */
    Handler handler = new Handler();
    Runnable runnable = new Runnable() {
        public void run() {
            remoteView.onResume();
        }
    };

    @Override
    protected void onClean() {
        super.onClean();

        if (remoteView != null) {
            // Pending resumes are removed before the camera is paused and destroyed, so none runs
            // against the destroyed view.
            handler.removeCallbacks(runnable);
            remoteView.onPause();//Call the onPause() method.
            remoteView.onDestroy();//Call the onDestroy() method.
            remoteView = null;
        }
    }

    /**
     * Unwraps at most one ContextWrapper level; an Activity nested deeper, or any other context,
     * gives null.
     */
    public static final Activity getActivity(Context context) {
        if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            Context baseContext = ((ContextWrapper) context).getBaseContext();
            if (baseContext != null && baseContext instanceof Activity) {
                return (Activity) baseContext;
            }
        }

        return null;
    }

    /**
     * @param soundPath 提示音路径，为空时手机震动
     */
    private void vibrate(String soundPath) {
        // A non-empty path plays that sound; an empty or null path makes the phone vibrate for 200
        // ms instead.
        if (!TextUtils.isEmpty(soundPath)) {
            soundPlayer.play(soundPath);
        } else {
            Vibrator vibrator = (Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(200);
        }
    }

    ///// PICTURE

    public void jsmethod_encodeContent(final UZModuleContext uzModuleContext) {
        EncodeParam param = new EncodeParam(uzModuleContext);
        // The background and code colors are parsed from CSS color strings before the bitmap is
        // built.
        HmsBuildBitmapOption option = new HmsBuildBitmapOption.Creator()
                .setBitmapBackgroundColor(UZUtility.parseCssColor(param.getBackgroundColor()))
                .setBitmapColor(UZUtility.parseCssColor(param.getBitmapColor()))
                .setBitmapMargin(param.getMargin())
                .create();
        try {
            // The bitmap is built on the calling thread, so an encoding failure is reported at
            // once through error; only saving and the success callback run on the new thread.
            final Bitmap qrBitmap = ScanUtil.buildBitmap(param.getContent(),
                    MScanUtil.parseType(param.getFormatType()),
                    param.getW(), param.getH(), option);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Save bitmap, this method is a custom method.
                    String imagePath = ModuleUtil.saveBitmap(qrBitmap);
                    HashMap<String, Object> result = new HashMap<>();
                    result.put("imagePath", imagePath);

                    ModuleUtil.succes(uzModuleContext, result, true);
                }
            }).start();
        } catch (WriterException e) {
            e.printStackTrace();
            ModuleUtil.error(uzModuleContext, e.getMessage());
        }
    }

    public void jsmethod_scanPictureDirect(UZModuleContext uzModuleContext) {
        // Read without defaults, so either value may be missing.
        String imagePath = uzModuleContext.optString("imagePath");
        String formatType = uzModuleContext.optString("formatType");
        // Parse the file path as Bitmap.
        Bitmap bitmap = UZUtility.getLocalImage(makeRealPath(imagePath));

        if (bitmap == null) {
            ModuleUtil.error(uzModuleContext, "no image");
            return;
        }
        // Photo mode is set because the source is a still image rather than a camera frame.
        HmsScanAnalyzerOptions options = new HmsScanAnalyzerOptions.Creator()
                .setHmsScanTypes(MScanUtil.parseType(formatType))
                .setPhotoMode(true)
                .create();
        // Decode from bitmap.
        HmsScan[] hmsScans = ScanUtil.decodeWithBitmap(context(),
                bitmap, options);
        // Only the first decoded entry is returned; a null or empty array is reported as "scan
        // error".
        if (hmsScans != null && hmsScans.length > 0) {
            HashMap<String, Object> resultMap = new HashMap<>();

            String showResult = hmsScans[0].showResult;
            if (!TextUtils.isEmpty(showResult)) {
                showResult = showResult.trim();
            }

            resultMap.put("result", showResult);
            ModuleUtil.succes(uzModuleContext, resultMap, true);
        } else {
            ModuleUtil.error(uzModuleContext, "scan error");
        }
    }

    /**
     * 设置返回键操作
     */
    private void setBackOperation() {
        // Same teardown as jsmethod_closeCustomizedScanner, but it also releases the sound player
        // and sends a "close" event.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view != null) {
                    handler.removeCallbacks(runnable);
                    remoteView.onPause();//Call the onPause() method.
                    remoteView.onDestroy();//Call the onDestroy() method.
                    removeViewFromCurWindow(view);
                    remoteView = null;
                    view = null;
                    soundPlayer.release();
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("eventType", "close");
                    ModuleUtil.succes(eventContext, resultMap, true);
                }
            }

        });
    }

    /**
     * 设置手电筒操作
     */
    private void setFlashOperation() {
        // Example: H 400, scanH 200 and marginB 10 give half of the pixels for 200 dp, less the
        // pixels for 40 dp and for 10 dp, which is about 50 dp in all.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flushLayout.getLayoutParams();
        layoutParams.bottomMargin = (UZCoreUtil.dipToPix(customParam.getH() - customParam.getScanH()) / 2) - UZCoreUtil.dipToPix(40) - UZCoreUtil.dipToPix(customParam.getMarginB());
        LogUtil.logd("bottomMargin====" + layoutParams.bottomMargin);
        flushLayout.setLayoutParams(layoutParams);
        flushBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current light status, toggles it, then sets the icon and sends the
                // event that matches the new state.
                if (remoteView.getLightStatus()) {
                    remoteView.switchLight(); //关闭摄像头闪光灯
                    flushBtn.setImageResource(img[1]);
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("eventType", "torchOff");
                    ModuleUtil.succes(eventContext, resultMap, true);
                } else {
                    remoteView.switchLight(); //开启摄像头闪光灯
                    flushBtn.setImageResource(img[0]);
                    HashMap<String, Object> resultMap = new HashMap<String, Object>();
                    resultMap.put("eventType", "torchOn");
                    ModuleUtil.succes(eventContext, resultMap, true);
                }
            }
        });
    }

    /**
     * 关闭
     */
    public void jsmethod_closeCustomizedScanner(UZModuleContext uzModuleContext) {
        // Same teardown as the close button, but without a close event; soundPlayer is null
        // before the first scanner is opened.
        if (view != null) {
            // The camera is paused and destroyed before its layout is removed from the window and
            // the fields are cleared.
            remoteView.onPause();//Call the onPause() method.
            remoteView.onDestroy();//Call the onDestroy() method.
            removeViewFromCurWindow(view);
            remoteView = null;
            view = null;

            handler.removeCallbacks(runnable);
            if (soundPlayer != null) {
                soundPlayer.release();
            }
        }
    }
}
