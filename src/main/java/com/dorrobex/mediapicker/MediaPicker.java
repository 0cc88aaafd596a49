/*
 * Gives web-page scripts a way to get images and videos from the device's camera or an album, and
 * to open a zoomable image preview. The public jsmethod_ entry points store the calling context,
 * then start a camera, system capture or selector activity. onActivityResult later matches the
 * request code, builds a JSON description of the chosen or captured files and reports it to that
 * stored context. Photo and video capture write to files under the app cache dir, and their paths
 * are kept in fields between the launch and the result. The constructor registers a Glide-backed
 * image engine with SelectorHelper before any selector is opened.
 */
package com.dorrobex.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.dorrobex.CameraActivity;
import com.dorrobex.UIAlbumBrowser.ThumbUtils;
import com.bumptech.glide.Glide;
import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;
import com.skyline.widget.dialog.ActionDialog;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.arvin.selector.SelectorHelper;
import net.arvin.selector.data.Media;
import net.arvin.selector.data.MediaType;
import net.arvin.selector.data.SelectorParams;
import net.arvin.selector.engines.ImageEngine;
import net.arvin.selector.uis.SelectorActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaPicker extends UZModule {
    /**
     * Both the custom camera and the image album selector use this request code, so
     * onActivityResult tells them apart only by whether imagePath is set.
     */
    public static final int REQUEST_CODE_IMAGE_CUSTOM = 3;
    ImageEngine imageEngine;
    private String TYPE_VIDEO = "video";
    private String TYPE_IMAGE = "image";
    private Bitmap bitmap;
    /**
     * Used only by the SYSTEM branch of takePhoto; both image request codes share one result
     * branch.
     */
    private int REQUEST_CODE_IMAGE = 1;
    private int REQUEST_CODE_VIDEO = 2;
    private int REQUEST_CODE_VIDEO_SHOOT = 10000;
    /**
     * Holds the context of the latest chooseImage or chooseVideo call; every result is reported
     * here, so a second call before the first result arrives takes over the callback.
     */
    private UZModuleContext uzContext;

    /**
     * The selector activity draws its thumbnails through this engine, so it has to be registered
     * before any selector intent is started.
     */
    private void initImageEngine() {
        imageEngine = new ImageEngine() {
            @Override
            public void loadImage(ImageView imageView, Uri uri) {
                Glide.with(imageView)
                        .load(uri)
                        .into(imageView);
            }
        };
        SelectorHelper.init(imageEngine);
    }

    public MediaPicker(UZWebView view) {
        super(view);
        // Runs once per module instance, so SelectorHelper is set up before any jsmethod can open
        // a selector.
        initImageEngine();
    }

    /**
     * The camera activity receives the absolute output path and the watermark settings as extras;
     * its result comes back under request code 3 with imagePath still set.
     */
    public void openCamera(CameraActivity.WaterMarkInfo waterInfo, File filePath) {
        Intent intent = new Intent(context(), CameraActivity.class);
        intent.putExtra("output", filePath.getAbsolutePath());
        intent.putExtra("waterMark", waterInfo);
        startActivityForResult(intent, REQUEST_CODE_IMAGE_CUSTOM);
    }

    /**
     * Reads the options, builds the watermark, then either launches a camera or album directly or
     * asks the user to choose first; the result arrives later in onActivityResult.
     */
    public void jsmethod_chooseImage(final UZModuleContext moduleContext) {
        this.uzContext = moduleContext;
        // A one-element array holds the count (default 9) that the dialog listener reads when it
        // builds the selector params.
        final int[] count = new int[]{moduleContext.optInt("count", 9)};
        JSONArray sourceTypeArray = moduleContext.optJSONArray("sourceType");
        final JSONObject watermark = moduleContext.optJSONObject("watermark");
        final CameraActivity.WaterMarkInfo waterInfo = new CameraActivity.WaterMarkInfo();
        if (watermark != null) {
            waterInfo.text = watermark.optString("text");
            // With no watermark object the WaterMarkInfo keeps its default fields; here the colour
            // defaults to "#fff" and alpha to 0.5.
            waterInfo.color = UZUtility.parseCssColor(watermark.optString("color", "#fff"));
            waterInfo.position = watermark.optInt("position");
            waterInfo.font = watermark.optInt("font");
            waterInfo.alpha = (float) watermark.optDouble("alpha", 0.5d);
        }
        // A null, empty or multi-entry sourceType shows the chooser; for example
        // ["camera","album"] has length 2 and opens the dialog.
        if (sourceTypeArray == null || sourceTypeArray.length() != 1) {
            ActionDialog dialog = new ActionDialog(context());
            dialog.setActions(new String[]{"拍照", "相册"});
            dialog.setCancelVisible(true);
            dialog.setEventListener(new ActionDialog.OnEventListener() {
                @Override
                public void onActionItemClick(ActionDialog dialog, ActionDialog.ActionItem item, int position) {
                    // The second action opens the album selector, limited to images and to
                    // count[0] picks.
                    if (position == 1) {
                        Intent intent = new Intent(context(), SelectorActivity.class);
                        SelectorParams params = new SelectorParams();
                        params.mediaType = MediaType.IMAGE;
                        params.chooseSize = count[0];
                        intent.putExtra(SelectorActivity.KEY_PARAMS, params);
                        startActivityForResult(intent, REQUEST_CODE_IMAGE_CUSTOM);
                    }
                    // The first action opens the custom camera with the watermark built above.
                    if (position == 0) {
                        takePhoto(CameType.CUSTOM, waterInfo);
                    }
                }

                @Override
                public void onCancelItemClick(ActionDialog dialog) {
                }
            });
            dialog.show();
        } else {
            String sourceType = sourceTypeArray.optString(0);
            // A value other than "camera" or "album" matches no case, so nothing is launched and
            // no callback is sent.
            switch (sourceType) {
                case "camera":
                    takePhoto(CameType.CUSTOM, waterInfo);
                    break;
                case "album":
                    Intent intent = new Intent(context(), SelectorActivity.class);
                    SelectorParams params = new SelectorParams();
                    params.mediaType = MediaType.IMAGE;
                    params.chooseSize = count[0];
                    intent.putExtra(SelectorActivity.KEY_PARAMS, params);
                    startActivityForResult(intent, REQUEST_CODE_IMAGE_CUSTOM);
                    break;
            }
        }
    }

    /**
     * Set by takePhoto just before the camera starts, and cleared after a photo is reported or a
     * request is cancelled; a non-null value marks the next image result as a camera result.
     */
    private File imagePath = null;
    private File videoPath = null;

    /**
     * The new file is named from the current time in milliseconds plus ".jpg" and placed in
     * cacheDir/MediaPicker/images.
     */
    public void takePhoto(CameType camType, CameraActivity.WaterMarkInfo waterInfo) {
        String cachePath = context().getCacheDir().getAbsolutePath();
        String fileName = System.currentTimeMillis() + ".jpg";
        imagePath = new File(cachePath + "/MediaPicker/images/", fileName);
        // The directory is created first so that the camera has somewhere to write the file.
        if (!imagePath.getParentFile().exists()) {
            imagePath.getParentFile().mkdirs();
        }
        switch (camType) {
            case SYSTEM:
                Intent intentCap = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentCap.putExtra("return-data", true);
                // The system camera writes to the file Uri made by UZUtility.getUriForFile, not to
                // a path string.
                intentCap.putExtra(MediaStore.EXTRA_OUTPUT, UZUtility.getUriForFile(context(), imagePath));
                startActivityForResult(intentCap, REQUEST_CODE_IMAGE);
                break;
            case CUSTOM:
                openCamera(waterInfo, imagePath);
                break;
            default:
                break;
        }
    }

    public enum CameType {
        SYSTEM,
        CUSTOM
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A capture that was cancelled leaves no photo for a later album result to report.
        if (resultCode != Activity.RESULT_OK && (requestCode == REQUEST_CODE_IMAGE || requestCode == REQUEST_CODE_IMAGE_CUSTOM)) {
            imagePath = null;
        }
        if (resultCode == Activity.RESULT_OK && (requestCode == REQUEST_CODE_IMAGE || requestCode == REQUEST_CODE_IMAGE_CUSTOM)) {
            // The selector data is read even for camera results, but it is used only when
            // imagePath is null.
            List<Media> data = SelectorHelper.getMediaDataFromIntent(intent);
            boolean isOriginalImage = SelectorHelper.getMediaIsOriginalImage(intent);
            Log.d("xDebug >>>", "isOriginalImage: " + isOriginalImage);
            JSONObject object = new JSONObject();
            JSONArray localIds = new JSONArray();
            if (imagePath != null) {
                // A photo taken with the camera takes precedence over selector data
                Log.d("xDebug >>>", "file: " + imagePath.getAbsolutePath());
                JSONObject localId = new JSONObject();
                try {
                    localId.put("fileName", imagePath.getName());
                    localId.put("filePath", imagePath.getAbsolutePath());
                    localId.put("fileSize", imagePath.length());
                    // The thumbnail is made only when the caller asked for returnThumbnail and the
                    // file exists: a 300x300 mini thumb saved as JPEG at quality 80 to a new cache
                    // path.
                    if (uzContext.optBoolean("returnThumbnail") && imagePath.exists()) {
                        final Bitmap extractMiniThumb = ThumbUtils.extractMiniThumb(UZUtility.getLocalImage(imagePath.getAbsolutePath()), 300, 300, false);
                        final String mThumbFile = generateFilePath();
                        // try-with-resources closes the stream even if compress throws.
                        try (FileOutputStream out = new FileOutputStream(mThumbFile)) {
                            extractMiniThumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
                        }
                        localId.put("thumbPath", mThumbFile);
                    }
                    localIds.put(localId);
                    object.put("localIds", localIds);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                uzContext.success(object, false);
                // Clearing the path here keeps a later album result from being reported as this
                // photo.
                imagePath = null;
            } else {
                try {
                    // An empty or null selection sends no callback.
                    if (data != null && data.size() > 0) {
                        for (Media item : data) {
                            // Each content Uri is turned into a file path through UriUtils so that
                            // the name, size and thumbnail can be read from disk.
                            File file = new File(UriUtils.getPathForUri(context(), item.getUri()));
                            Log.d("xDebug >>>", "file: " + file.getAbsolutePath());
                            JSONObject localId = new JSONObject();
                            localId.put("fileName", file.getName());
                            localId.put("filePath", file.getAbsolutePath());
                            localId.put("fileSize", file.length());
                            if (uzContext.optBoolean("returnThumbnail") && file.exists()) {
                                final Bitmap extractMiniThumb = ThumbUtils.extractMiniThumb(UZUtility.getLocalImage(file.getAbsolutePath()), 300, 300, false);
                                final String mThumbFile = generateFilePath();
                                try (FileOutputStream out = new FileOutputStream(mThumbFile)) {
                                    extractMiniThumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
                                }
                                localId.put("thumbPath", mThumbFile);
                            }
                            localIds.put(localId);
                        }
                        object.put("localIds", localIds);
                        uzContext.success(object, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Album video result: the selector was limited to one item, so only the first entry is
        // read.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VIDEO) {
            List<Media> data = SelectorHelper.getMediaDataFromIntent(intent);
            if (data != null && data.size() > 0) {
                File file = new File(UriUtils.getPathForUri(context(), data.get(0).getUri()));

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                JSONObject videoInfo = new JSONObject();
                try {
                    String f = file.getAbsolutePath();
                    mmr.setDataSource(f);
                    videoInfo.put("filePath", f);
                    // The metadata duration is in milliseconds and is cut down to whole seconds;
                    // for example 15500 becomes 15.
                    videoInfo.put("duration", Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
                    videoInfo.put("size", new File(f).length());
                    videoInfo.put("height", Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                    videoInfo.put("width", Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                    uzContext.success(videoInfo, false);
                    mmr.release();
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Shot video result: the file is the videoPath that shootVideo set before starting the
        // capture.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VIDEO_SHOOT) {
            File file = videoPath;
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            JSONObject videoInfo = new JSONObject();
            try {
                String f = file.getAbsolutePath();
                mmr.setDataSource(f);
                videoInfo.put("filePath", f);
                videoInfo.put("duration", Long.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
                videoInfo.put("size", new File(f).length());
                videoInfo.put("height", Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                videoInfo.put("width", Integer.valueOf(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                uzContext.success(videoInfo, false);
                mmr.release();
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds cacheDir/thumb/<current millis>.jpg and makes the directory, so the caller can open
     * an output stream on the path at once.
     */
    public String generateFilePath() {
        File file = new File(context().getCacheDir() + "/thumb/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Same flow as chooseImage, but for a single video; maxDuration defaults to 15 and is passed
     * to the capture intent as its duration limit.
     */
    public void jsmethod_chooseVideo(UZModuleContext moduleContext) {
        this.uzContext = moduleContext;
        int maxDuration = moduleContext.optInt("maxDuration", 15);
        JSONArray sourceType = moduleContext.optJSONArray("sourceType");
        // The test is the reverse of chooseImage's, but the effect is the same: only a single
        // entry skips the dialog.
        if (sourceType != null && sourceType.length() == 1) {
            String s = sourceType.optString(0);
            switch (s) {
                case "camera":
                    shootVideo(maxDuration);
                    break;
                case "album":
                    Intent intent = new Intent(context(), SelectorActivity.class);
                    SelectorParams params = new SelectorParams();
                    params.mediaType = MediaType.VIDEO;
                    params.chooseSize = 1;
                    intent.putExtra(SelectorActivity.KEY_PARAMS, params);
                    startActivityForResult(intent, REQUEST_CODE_VIDEO);
                    break;
            }
        } else {
            ActionDialog dialog = new ActionDialog(context());
            dialog.setActions(new String[]{"拍摄", "相册"});
            dialog.setCancelVisible(true);
            dialog.setEventListener(new ActionDialog.OnEventListener() {
                @Override
                public void onActionItemClick(ActionDialog dialog, ActionDialog.ActionItem item, int position) {
                    if (position == 1) {
                        Intent intent = new Intent(context(), SelectorActivity.class);
                        SelectorParams params = new SelectorParams();
                        params.mediaType = MediaType.VIDEO;
                        params.chooseSize = 1;
                        intent.putExtra(SelectorActivity.KEY_PARAMS, params);
                        startActivityForResult(intent, REQUEST_CODE_VIDEO);
                    }
                    if (position == 0) {
                        // maxDuration is read inside the listener, so it has to stay effectively
                        // final.
                        shootVideo(maxDuration);
                    }
                }

                @Override
                public void onCancelItemClick(ActionDialog dialog) {
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds a system video capture intent with high quality, a duration limit and a size limit,
     * and sets the output to a timestamped .mp4 file in cacheDir/MediaPicker/videos.
     */
    public void shootVideo(int maxDuration) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);//0：低质量，适合彩信发送,1：高质量
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);//时长
        // 104857600 is 100 × 1024 × 1024 bytes, so the limit is 100 MiB.
        intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 104857600L);// 最大字节数
        String cachePath = context().getCacheDir().getAbsolutePath();
        String fileName = System.currentTimeMillis() + ".mp4";
        // The path is kept in videoPath because the REQUEST_CODE_VIDEO_SHOOT result handler reads
        // it and not the returned intent.
        videoPath = new File(cachePath + "/MediaPicker/videos/", fileName);
        if (!videoPath.getParentFile().exists()) {
            videoPath.getParentFile().mkdirs();
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, UZUtility.getUriForFile(context(), videoPath));
        startActivityForResult(intent, REQUEST_CODE_VIDEO_SHOOT);
    }

    /**
     * Registers the preview loader, turns each URL into a PreviewImageInfo, and opens the gallery
     * at the index of the URL that matches current.
     */
    public void jsmethod_previewImage(UZModuleContext moduleContext) {
        ZoomMediaLoader.getInstance().init(new PreViewImageLoader());
        List<PreviewImageInfo> dataList = new ArrayList<>();
        JSONArray images = moduleContext.optJSONArray("urls");
        String current = moduleContext.optString("current");
        int currentIndex = 0;
        // currentIndex stays 0 when no URL matches current; if several match, the last one wins,
        // since the loop keeps overwriting it.
        for (int i = 0; i < images.length(); i++) {
            String url = images.optString(i);
            dataList.add(new PreviewImageInfo(url));
            if (url.equals(current)) {
                currentIndex = i;
            }
        }
        // The builder needs an Activity, so the module context is cast to one.
        GPreviewBuilder.from((Activity) context())
                .setData(dataList)
                .setCurrentIndex(currentIndex)
                .setSingleFling(true)
                .setDrag(false)
                .setType(GPreviewBuilder.IndicatorType.Dot)
                .start();
        // The status is reported as soon as the preview has started, not when the user closes it.
        JSONObject object = new JSONObject();
        try {
            object.put("status", true);
            moduleContext.success(object, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
