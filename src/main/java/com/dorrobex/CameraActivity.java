/*
 * Shows the camera preview full screen with a shutter button, keeps the newest preview frame, and
 * on a press turns that frame into the photo. The camera is opened in onResume and released in
 * onPause, and each preview callback between them overwrites the shared frame buffer. takePhoto
 * reads that buffer at the current preview size, stamps the watermark, writes the JPEG and closes
 * the screen.
 */
package com.dorrobex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The camera screen of chooseImage: shows the camera's preview; the shutter takes the frame in
 * view as the photo, draws the watermark (extra "waterMark") on it, writes it as JPEG to the path
 * in extra "output" and finishes with RESULT_OK.
 */
public class CameraActivity extends Activity implements Camera.PreviewCallback {

    /**
     * The watermark: its text, colour, corner (0 top left, 1 top right, 2 bottom left, 3 bottom
     * right), font size in pixels of the photo (0: a twentieth of its width) and alpha (0 to 1).
     */
    public static class WaterMarkInfo implements Serializable {
        public String text;
        public int color;
        public int position;
        public int font;
        public float alpha;
    }

    private SurfaceView preview;
    private Camera camera;
    /**
     * Newest preview frame, replaced on every callback; it stays null until the first frame
     * arrives, so a press before then does nothing.
     */
    private byte[] frame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        preview = new SurfaceView(this);
        root.addView(preview, -1, -1);
        Button shutter = new Button(this);
        shutter.setText("拍照");
        shutter.setOnClickListener(v -> takePhoto());
        root.addView(shutter, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(preview.getHolder());
        } catch (IOException e) {
            Log.e("CameraActivity", "no preview display", e);
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The callback is cleared before release so no frame is delivered to a camera that is
        // already released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        frame = data;
    }

    private void takePhoto() {
        if (frame == null) {
            return;
        }
        // The frame is read at the preview size, so fromNv21 indexes the bytes at the same size
        // they were captured.
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap photo = fromNv21(frame, size.width, size.height);
        drawWaterMark(photo, (WaterMarkInfo) getIntent().getSerializableExtra("waterMark"));
        try (FileOutputStream out = new FileOutputStream(getIntent().getStringExtra("output"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // RESULT_OK is set only after the write succeeds; if the write fails, the screen still
            // finishes, with the default cancelled result.
            setResult(RESULT_OK);
        } catch (IOException e) {
            Log.e("CameraActivity", "cannot write the photo", e);
        }
        finish();
    }

    /** A preview frame (NV21: a full-size Y plane, then V and U for each 2 by 2 block) as a bitmap. */
    private static Bitmap fromNv21(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // Each chroma row serves two luma rows, and each V,U pair serves two columns.
                // Example with width 4, height 2: the chroma plane starts at 8, and pixel (3,1)
                // gives 8 + 0 + 2 = 10, so V is at 10 and U at 11.
                int uv = width * height + (y / 2) * width + (x & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                argb[y * width + x] = Color.rgb(clamp(luma + 1.402f * v),
                        clamp(luma - 0.344f * u - 0.714f * v), clamp(luma + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return bitmap;
    }

    private static int clamp(float value) {
        // Rounds first and then limits to 0..255, so 300.4 becomes 255 and -3 becomes 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static void drawWaterMark(Bitmap photo, WaterMarkInfo info) {
        if (info == null || TextUtils.isEmpty(info.text)) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(info.color);
        // The alpha scales the colour's own alpha: an opaque colour with alpha 0.5 gives
        // round(127.5) = 128.
        paint.setAlpha(Math.round(Color.alpha(info.color) * info.alpha));
        // With font 0, a photo 1080 pixels wide gets 54-pixel text and a 27-pixel margin.
        paint.setTextSize(info.font > 0 ? info.font : photo.getWidth() / 20f);
        float margin = paint.getTextSize() / 2;
        // Bit 0 of position picks the right edge and bit 1 picks the bottom, so 3 means bottom
        // right.
        float x = (info.position & 1) == 0 ? margin : photo.getWidth() - margin - paint.measureText(info.text);
        // y is the baseline. Subtracting the negative ascent puts the top of the text at the
        // margin, and at the bottom the descent keeps descenders a margin above the edge.
        float y = (info.position & 2) == 0 ? margin - paint.ascent() : photo.getHeight() - margin - paint.descent();
        new Canvas(photo).drawText(info.text, x, y, paint);
    }
}
