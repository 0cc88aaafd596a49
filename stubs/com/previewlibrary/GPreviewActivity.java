// Stand-in for the image preview library's screen (com.previewlibrary, not served): shows the
// given images one at a time on black from the current index, loaded through the loader that
// ZoomMediaLoader holds; a fling pages to the next or previous image, dots mark the page, and with
// singleFling a single tap closes the preview.
package com.previewlibrary;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

public class GPreviewActivity extends Activity {
    static final String KEY_URLS = "preview_urls";
    static final String KEY_INDEX = "preview_index";
    static final String KEY_SINGLE_FLING = "preview_single_fling";

    private List<String> urls;
    private ImageView image;
    private LinearLayout dots;
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        urls = getIntent().getStringArrayListExtra(KEY_URLS);
        boolean singleFling = getIntent().getBooleanExtra(KEY_SINGLE_FLING, false);
        int size = Math.round(8 * getResources().getDisplayMetrics().density);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        // This stub uses a plain ImageView with no pinch zoom, unlike the library's preview, whose
        // images can be zoomed.
        image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(image, -1, -1);
        dots = new LinearLayout(this);
        for (int i = 0; i < urls.size(); i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(size / 2, 0, size / 2, size * 3);
            dots.addView(dot, params);
        }
        root.addView(dots, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        setContentView(root);

        GestureDetector gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (singleFling) {
                    finish();
                }
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling here swaps the image at once, with no sliding page animation, unlike the
                // library's swipeable pager.
                show(index + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
        image.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
        show(getIntent().getIntExtra(KEY_INDEX, 0));
    }

    private void show(int page) {
        if (page < 0 || page >= urls.size()) {
            return;
        }
        index = page;
        ZoomMediaLoader.getInstance().getLoader().displayImage(image, urls.get(page));
        for (int i = 0; i < dots.getChildCount(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(i == page ? 0xFFFFFFFF : 0xFF777777);
            dots.getChildAt(i).setBackground(dot);
        }
    }
}
