/*
 * Draws one filled, anti-aliased circle at a caller-set centre, with radius baseRadius plus a
 * volume-driven radius. updateRadius requests the redraw with postInvalidate, so it can be called
 * from outside the UI thread.
 */
package com.dorrobex.flyvoice;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.uzmap.pkg.uzkit.UZUtility;

public class VolumeEffectView extends View {

	private Paint mPaint;
	private int radius;
	private int centerX;
	private int centerY;
	/**
	 * Used until setRadius or setBaseRadius replaces it.
	 */
	private int baseRadius = UZUtility.dipToPix(60);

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
	 * Writes baseRadius, the same field as setBaseRadius, so whichever is called last sets the
	 * base size.
	 */
	public void setRadius(int radius) {
		this.baseRadius = radius;
	}

	public void init() {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
	}

	public void setCenter(int centerX, int centerY) {
		this.centerX = centerX;
		this.centerY = centerY;
	}

	public void setBaseRadius(int r) {
		this.baseRadius = r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(centerX, centerY, baseRadius + radius, mPaint);
	}

	/**
	 * Replaces, rather than adds to, the previous volume radius.
	 */
	public void updateRadius(int length) {
		this.radius = length;
		postInvalidate();
	}
}
