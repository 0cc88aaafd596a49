// Stand-in for the scan kit's RemoteView (no registry serves the kit): a camera view over
// android.hardware.Camera. The part of each preview frame inside the bounding box (given in this
// view's pixels; the frame fills the view, centred) is decoded with ZXing; in continuous mode every result is
// reported, else the first one only. Its light is the camera's torch.
package com.huawei.hms.hmsscankit;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.PlanarYUVLuminanceSource;
import com.huawei.hms.ml.scan.HmsScan;

import java.io.IOException;

public class RemoteView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private final Rect boundingBox;
    private final int format;
    private final boolean continuously;
    private OnResultCallback callback;
    private Camera camera;
    private SurfaceHolder holder;
    private boolean light;
    private boolean reported;

    private RemoteView(Builder builder) {
        super(builder.context);
        boundingBox = builder.boundingBox;
        format = builder.format;
        continuously = builder.continuously;
        setBackgroundColor(Color.DKGRAY);
    }

    public void setOnResultCallback(OnResultCallback callback) {
        this.callback = callback;
    }

    /** The preview surface. */
    public void onCreate(Bundle savedInstanceState) {
        SurfaceView surface = new SurfaceView(getContext());
        surface.getHolder().addCallback(this);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Opens the camera. */
    public void onStart() {
        if (camera == null) {
            camera = Camera.open();
            camera.setPreviewCallback(this);
            applyLight();
            showPreview();
        }
    }

    public void onResume() {
        camera.startPreview();
    }

    public void onPause() {
        camera.stopPreview();
    }

    /** Releases the camera. */
    public void onDestroy() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    public boolean getLightStatus() {
        return light;
    }

    public void switchLight() {
        light = !light;
        if (camera != null) {
            applyLight();
        }
    }

    private void applyLight() {
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(light ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
    }

    private void showPreview() {
        if (camera != null && holder != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (callback == null || reported) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        Rect crop = new Rect(0, 0, size.width, size.height);
        if (boundingBox != null && getWidth() > 0 && getHeight() > 0) {
            // The frame fills this view, centred and scaled alike on both sides (its overflow cut off).
            float scale = Math.max(getWidth() / (float) size.width, getHeight() / (float) size.height);
            float dx = (getWidth() - size.width * scale) / 2;
            float dy = (getHeight() - size.height * scale) / 2;
            crop.set((int) ((boundingBox.left - dx) / scale), (int) ((boundingBox.top - dy) / scale),
                    (int) ((boundingBox.right - dx) / scale), (int) ((boundingBox.bottom - dy) / scale));
            if (!crop.intersect(0, 0, size.width, size.height)) {
                return;
            }
        }
        HmsScan[] result = ScanUtil.decode(new PlanarYUVLuminanceSource(data, size.width, size.height,
                crop.left, crop.top, crop.width(), crop.height(), false), format, false);
        if (result.length > 0) {
            reported = !continuously;
            callback.onResult(result);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        showPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
    }

    public static class Builder {
        private Activity context;
        private Rect boundingBox;
        private int format = HmsScan.ALL_SCAN_TYPE;
        private boolean continuously;

        public Builder setContext(Activity context) {
            this.context = context;
            return this;
        }

        public Builder setBoundingBox(Rect boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        public Builder setFormat(int format) {
            this.format = format;
            return this;
        }

        public Builder setContinuouslyScan(boolean continuously) {
            this.continuously = continuously;
            return this;
        }

        public RemoteView build() {
            return new RemoteView(this);
        }
    }
}
