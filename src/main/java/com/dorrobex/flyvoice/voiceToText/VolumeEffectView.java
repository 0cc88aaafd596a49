/*
 * Draws a single filled, anti-aliased circle whose radius is a base radius plus an extra amount
 * set through updateRadius. Colour, centre and base radius are set by callers beforehand, and only
 * updateRadius triggers a redraw.
 */
package com.dorrobex.flyvoice.voiceToText;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.uzmap.pkg.uzkit.UZUtility;

public class VolumeEffectView extends View {

    // 基础半径
    private int baseRadius = UZUtility.dipToPix(30);
    // 随音量浮动的附加半径
    private int radius;
    private Paint mPaint;
    /**
     * The centre stays at 0,0 until setCenter is called.
     */
    private int centerX;
    private int centerY;

    public VolumeEffectView(Context context) {
        super(context);
        init();
    }

    public VolumeEffectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VolumeEffectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setPaintColor(int color) {

        mPaint.setColor(color);

    }

    /**
     * Sets the same field as setBaseRadius; neither triggers a redraw.
     */
    public void setRadius(int baseRadius) {
        this.baseRadius = baseRadius;
    }

    public void init() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        // With the FILL style, the stroke width does not change the drawn circle.
        mPaint.setStrokeWidth(UZUtility.dipToPix(30));
    }

    public void setCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
    }

    public void setBaseRadius(int baseRadius) {
        this.baseRadius = baseRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a baseRadius of 90 px and a radius of 20 px give a 110 px circle.
        canvas.drawCircle(centerX, centerY, baseRadius + radius, mPaint);
    }

    /**
     * postInvalidate queues the redraw on the UI thread, so this may be called from a worker
     * thread.
     */
    public void updateRadius(int radius) {
        this.radius = radius;
        // 可在子线程调用
        postInvalidate();
    }
}
