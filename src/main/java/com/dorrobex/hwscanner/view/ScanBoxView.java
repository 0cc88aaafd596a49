/*
 * Draws the scanner overlay as a custom View: a dimmed mask around a framed box, marks at the four
 * corners, a scan line that slides down the box, and an optional tip text. Its settings come
 * either from a CustomParam, with sizes converted from dip to pixels, or from XML attributes
 * through initialAttrs. Each onDraw rebuilds the frame rectangle from the box fields and advances
 * slideTop. It then schedules a delayed redraw of just the frame area, so once the view is first
 * drawn the animation keeps running by itself.
 */
package com.dorrobex.hwscanner.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dorrobex.hwscanner.R;
import com.dorrobex.hwscanner.parames.CustomParam;
import com.uzmap.pkg.uzcore.UZCoreUtil;

/**
 * 二维码扫描框：绘制遮罩、四个角、移动的扫描线及提示文字
 */

public final class ScanBoxView extends View {

    /**
     * Log tag used by both constructors.
     */
    private static final String TAG = "ViewfinderView";
    /**
     * The CustomParam constructor treats these two values as dip and converts them with dipToPix,
     * while initialAttrs passes them as raw pixel defaults.
     */
    private static final int DEFAULT_TIP_TEXT_SIZE = 12;
    private static final int DEFAULT_TXT_PADDING_RECT = 8;
    private static final int DEFAULT_CORNER_LENGTH = 30;   // 默认的扫描框边角长度
    private static final int DEFAULT_CORNER_WIDTH = 1;    // 默认的扫描框边角宽度
    /**
     * Pixels the scan line moves per frame; also the upper limit applied to the speed read from
     * XML.
     */
    private static final int DEFAULT_MOVE_SPEED = 5;       // 默认的移动速度
    /**
     * Delay in milliseconds before the next partial redraw, which sets how fast the scan line
     * frames follow each other.
     */
    private static final long ANIMATION_DELAY = 1L;

    // 画笔对象
    private Paint mPaint = new Paint();
    // 中间滑动线的最顶端位置
    private int slideTop;
    private Context context;
    private Point screenResolution;
    /**
     * 4个角落的长度及宽度
     */
    private int cornerLength;
    private int cornerWidth;
    private int tipTextSize;
    /**
     * 四角、扫描线的颜色
     */
    private int cornerColor;
    private int scanLineColor;
    /**
     * Thickness of the scan line in pixels, used as the height of the rectangle the line bitmap is
     * drawn into.
     */
    private int scanLineWidth;
    /**
     * 移动的距离
     */
    private int lineMoveSpeed;
    /**
     * 扫描线资源
     */
    private int scanLineRes;
    /**
     * Title read from XML; getScanViewTitle falls back to a fixed default when it is empty.
     */
    private String scanViewTitle;


    /**
     * Gap in pixels between the tip text and the frame. It is also added to the frame's top offset
     * in onDraw.
     */
    private int textPaddingRect;
    /**
     * 是否第一次调用
     */
    private boolean isFirst;
    private String tipText;
    private int maskColor;
    /**
     * When true the tip is drawn above the frame, otherwise below it. Only the XML constructor can
     * set it.
     */
    private boolean tipAboveRect = false;


    /**
     * Builds the view from module parameters. Every size passes through dipToPix, the corner color
     * is fixed to white, and scanUIStyle 0 turns the mask off.
     */
    public ScanBoxView(Context context, CustomParam customParam) {
        super(context);
        Log.e(TAG, "ViewfinderView: 进入：  ");
        this.context = context;
        tipText = customParam.getTipString();
        textPaddingRect = UZCoreUtil.dipToPix(DEFAULT_TXT_PADDING_RECT);
        tipTextSize = UZCoreUtil.dipToPix(DEFAULT_TIP_TEXT_SIZE);
        cornerLength = UZCoreUtil.dipToPix(customParam.getCornerLength());
        cornerColor = 0xFFFFFFFF;
        scanLineColor = UZCoreUtil.parseColor(customParam.getScanLineColor());
        scanLineWidth = UZCoreUtil.dipToPix(customParam.getScanLineWidth());
        cornerWidth = UZCoreUtil.dipToPix(DEFAULT_CORNER_WIDTH);
        lineMoveSpeed = DEFAULT_MOVE_SPEED;
        maskColor = UZCoreUtil.parseColor(customParam.getMaskColor());
        scanLeft = UZCoreUtil.dipToPix(customParam.getX());
        scanTop = UZCoreUtil.dipToPix(customParam.getY());
        scanWidth = UZCoreUtil.dipToPix(customParam.getW());
        scanHeight = UZCoreUtil.dipToPix(customParam.getH());
        scanboxLeft = UZCoreUtil.dipToPix(customParam.getScanX());
        scanboxTop = UZCoreUtil.dipToPix(customParam.getScanY());
        scanboxWidth = UZCoreUtil.dipToPix(customParam.getScanW());
        scanboxHeight = UZCoreUtil.dipToPix(customParam.getScanH());
        isShowShadow = customParam.getScanUIStyle() == 0 ? false : true;
        isShowScanDesc = customParam.getScanUIStyle() == 0 ? false : true;
    }

    /**
     * Used when the view is inflated from XML; all its settings come from the ScanBoxView
     * styleable attributes.
     */
    public ScanBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.e(TAG, "ViewfinderView: 进入：  ");
        this.context = context;
        initialAttrs(attrs);
    }

    private void initialAttrs(AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScanBoxView);
        tipText = typedArray.getString(R.styleable.ScanBoxView_scan_tip_text);
        tipAboveRect = typedArray.getBoolean(R.styleable.ScanBoxView_scan_text_above_rect, false);
        textPaddingRect = typedArray.getDimensionPixelSize(R.styleable.ScanBoxView_scan_text_padding_rect, DEFAULT_TXT_PADDING_RECT);
        tipTextSize = typedArray.getDimensionPixelSize(R.styleable.ScanBoxView_scan_tip_text_size, DEFAULT_TIP_TEXT_SIZE);
        cornerLength = typedArray.getDimensionPixelSize(R.styleable.ScanBoxView_scan_rect_corner_length, DEFAULT_CORNER_LENGTH);
        cornerColor = typedArray.getColor(R.styleable.ScanBoxView_scan_rect_corner_color, 0xFF00FF00);
        scanLineColor = typedArray.getColor(R.styleable.ScanBoxView_scan_rect_corner_color, 0xFF00FF00);
        cornerWidth = typedArray.getDimensionPixelOffset(R.styleable.ScanBoxView_scan_rect_corner_width, DEFAULT_CORNER_WIDTH);
        scanLineRes = typedArray.getResourceId(R.styleable.ScanBoxView_scan_line_res, -1);
        scanViewTitle = typedArray.getString(R.styleable.ScanBoxView_scan_view_title_text);
        lineMoveSpeed = typedArray.getInteger(R.styleable.ScanBoxView_scan_line_move_speed, DEFAULT_MOVE_SPEED);
        // Caps the speed at DEFAULT_MOVE_SPEED: 8 becomes 5, while 3 is kept.
        lineMoveSpeed = lineMoveSpeed <= DEFAULT_MOVE_SPEED ? lineMoveSpeed : DEFAULT_MOVE_SPEED;
        // Recycling must come after the last read from the TypedArray.
        typedArray.recycle();
    }

    // 扫描框的位置及大小
    private int scanboxLeft;
    private int scanboxTop;
    private int scanboxWidth;
    private int scanboxHeight;

    /**
     * Size of the whole scan area; the mask reaches out to these right and bottom edges.
     */
    private int scanLeft;
    private int scanTop;
    private int scanWidth;
    private int scanHeight;

    /**
     * Created anew on every onDraw from the box fields, so a change to them shows on the next
     * frame.
     */
    private Rect framingRect;

    private boolean isShowShadow;
    private boolean isShowScanDesc;

    /**
     * Order matters: the mask is drawn first, the corners and line go over it, and the tip comes
     * last. One Paint is shared by all the steps, so each step sets the color it needs before
     * drawing.
     */
    @Override
    public void onDraw(Canvas canvas) {
        //此处控制扫码框和提示文字的显示位置
        int width = scanboxWidth;
        int height = scanboxHeight;
        int left = scanboxLeft;
        // Moves the frame down by the tip height plus padding to leave room for a tip above it:
        // scanboxTop 100, tipTextSize 36 and padding 24 give a top of 160.
        int top = scanboxTop + tipTextSize + textPaddingRect;
        framingRect = new Rect(left, top, left + width, top + height);
        // slideTop starts at the frame top only on the first draw. Later draws keep its position,
        // so the line goes on moving down.
        if (!isFirst) {
            isFirst = true;
            slideTop = framingRect.top;
        }

        //此处控制整体扫码界面显示位置
        int scanWigth = scanWidth;
        int scanHeight = this.scanHeight;

        // Four rectangles surround the frame without covering it, bounded by scanWidth and
        // scanHeight. The right and bottom pieces start one pixel past the frame edge.
        if (isShowShadow) {
            mPaint.setColor(maskColor);
            // 上边阴影
            canvas.drawRect(0, 0, scanWigth,
                    framingRect.top, mPaint);
            // 左边阴影
            canvas.drawRect(0, framingRect.top, framingRect.left,
                    framingRect.bottom + 1, mPaint);
            // 右边阴影
            canvas.drawRect(framingRect.right + 1, framingRect.top,
                    scanWigth, framingRect.bottom + 1, mPaint);
            // 下边阴影
            canvas.drawRect(0, framingRect.bottom + 1, scanWigth,
                    scanHeight, mPaint);
        }


        mPaint.setAlpha(0xFF);
        // Each corner is two filled rectangles that meet at the corner point: a horizontal arm
        // cornerLength wide and cornerWidth high, and a vertical arm the other way round.
        mPaint.setColor(cornerColor);
        //左上角
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.left
                + cornerLength, framingRect.top + cornerWidth, mPaint);
        canvas.drawRect(framingRect.left, framingRect.top, framingRect.left
                + cornerWidth, framingRect.top + cornerLength, mPaint);
        // 右上角
        canvas.drawRect(framingRect.right - cornerLength, framingRect.top,
                framingRect.right, framingRect.top + cornerWidth, mPaint);
        canvas.drawRect(framingRect.right - cornerWidth, framingRect.top,
                framingRect.right, framingRect.top + cornerLength, mPaint);
        // 左下角
        canvas.drawRect(framingRect.left, framingRect.bottom - cornerWidth,
                framingRect.left + cornerLength, framingRect.bottom, mPaint);
        canvas.drawRect(framingRect.left, framingRect.bottom - cornerLength,
                framingRect.left + cornerWidth, framingRect.bottom, mPaint);
        // 右下角
        canvas.drawRect(framingRect.right - cornerLength,
                framingRect.bottom - cornerWidth, framingRect.right,
                framingRect.bottom, mPaint);
        canvas.drawRect(framingRect.right - cornerWidth, framingRect.bottom
                - cornerLength, framingRect.right, framingRect.bottom, mPaint);

        // The line goes down lineMoveSpeed pixels per frame and jumps back to the top once its
        // bottom edge reaches the frame bottom. With top 160, bottom 360, width 3 and speed 5, it
        // is last drawn at 355; at 360, 363 >= 360 sends it back to 160.
        slideTop += lineMoveSpeed;
        if (slideTop + scanLineWidth >= framingRect.bottom) {
            slideTop = framingRect.top;
        }
        // The line spans the full frame width and is scanLineWidth high, starting at slideTop.
        Rect lineRect = new Rect();
        lineRect.left = framingRect.left;
        lineRect.right = framingRect.right;
        lineRect.top = slideTop;
        lineRect.bottom = slideTop + scanLineWidth;


        // The bitmap is decoded again on every frame. A custom scanLineRes bitmap is drawn
        // untinted; when that gives no bitmap, the bundled scan-line drawable is loaded and tinted
        // with scanLineColor.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), scanLineRes);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.qr_code_scan_line);
            bitmap = tintBitmap(bitmap, scanLineColor);
        }
        // A null source rectangle means the whole bitmap is scaled into lineRect.
        canvas.drawBitmap(bitmap, null, lineRect, mPaint);

        //tips
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setTextSize(tipTextSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTypeface(Typeface.create(ScanBoxView.class.getSimpleName(), Typeface.BOLD));
        // The text is centered on half the view width. Above the frame, its baseline sits
        // textPaddingRect over the top; below it, the baseline is the frame bottom plus the
        // measured text height plus the padding, so the glyphs stay clear of the frame.
        if (!TextUtils.isEmpty(tipText)) {
            if (tipAboveRect) {
                canvas.drawText(tipText, getWidth() >> 1, framingRect.top - textPaddingRect, mPaint);
            } else {
                final Rect rect = new Rect();
                mPaint.getTextBounds(tipText, 0, tipText.length(), rect);
                canvas.drawText(tipText, getWidth() >> 1, framingRect.bottom + rect.height() + textPaddingRect, mPaint);
            }
        }
        // 只刷新扫描框的内容，其他地方不刷新
        postInvalidateDelayed(ANIMATION_DELAY, framingRect.left, framingRect.top, framingRect.right, framingRect.bottom);
    }

    public String getScanViewTitle() {
        return TextUtils.isEmpty(scanViewTitle) ? "扫描二维码" : scanViewTitle;
    }

    /**
     * Asks for a redraw of the whole view, unlike the redraws onDraw schedules, which cover only
     * the frame; the mask and tip are repainted too.
     */
    public void drawViewfinder() {
        invalidate();// 刷新
    }

    /**
     * 给指定位图染色
     */
    public static Bitmap tintBitmap(Bitmap inBitmap, int tintColor) {
        // Returns a new bitmap of the same size and config as the input. Each pixel takes
        // tintColor but keeps the alpha of the source pixel (SRC_IN), so the line's shape and fade
        // are kept. The input bitmap is only read, and a null input gives null.
        if (inBitmap == null) {
            return null;
        }
        Bitmap outBitmap = Bitmap.createBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig());
        Canvas canvas = new Canvas(outBitmap);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(inBitmap, 0, 0, paint);
        return outBitmap;
    }
}
