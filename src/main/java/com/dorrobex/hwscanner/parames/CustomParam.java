/*
 * Reads the scanner options of one module call into typed fields, all in the constructor, filling
 * in defaults and a few corrections; after that the values are reached through getters and three
 * setters. Two rectangles are kept apart: rect (x, y, w, h) is the whole scan area and
 * rectOfInterest (scanX, scanY, scanW, scanH) is the framed box, and ScanBoxView converts both
 * from dip to pixels. The corner length comes from the box size, so it is computed only after
 * rectOfInterest is read. scanUIStyle is read last and can override the tip, light and description
 * values read before it.
 */
package com.dorrobex.hwscanner.parames;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class CustomParam {

    /**
     * Box position and size from rectOfInterest. They stay 0 when that object is absent, and a
     * missing w or h inside it gives -2.
     */
    private int scanW;
    private int scanH;
    private int scanX;
    private int scanY;
    /**
     * Whole-area position and size from rect. They stay 0 when rect is absent, and a missing w or
     * h inside it gives -1.
     */
    private int x;
    private int y;
    private int w;
    private int h;
    private int marginB;
    private String sound;
    private boolean isShowLight;
    private boolean isShowClose;
    private String closeImage;
    private String scanLineColor;
    private int scanLineWidth;
    private int closeButtonSize;
    private int closeButtonLeft;
    private int closeButtonTop;
    private JSONObject closeButton;
    private String maskColor;
    private String tipString = "";
    private int cornerLength;
    private String formatType;
    private boolean fixed;
    private String fixedOn;
    private boolean isShowScanDesc;
    /**
     * Fraction of the shorter box side used for each corner arm, kept between 0 and 0.5.
     */
    private double cornerLenthRatio = 0.1;
    private int scanUIStyle;

    public CustomParam(UZModuleContext moduleContext) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        JSONObject rectOfInterest = moduleContext.optJSONObject("rectOfInterest");
        JSONObject scanLine = moduleContext.optJSONObject("scanLine");
        // The raw object is kept as well, so getCloseButton returns null when the caller sent no
        // closeButton.
        closeButton = moduleContext.optJSONObject("closeButton");

        if (rect != null) {
            x = rect.optInt("x", 0);
            y = rect.optInt("y", 0);
            w = rect.optInt("w", -1);
            h = rect.optInt("h", -1);
        }

        if (rectOfInterest != null) {
            scanX = rectOfInterest.optInt("x", 0);
            scanY = rectOfInterest.optInt("y", 0);
            scanW = rectOfInterest.optInt("w", -2);
            scanH = rectOfInterest.optInt("h", -2);
        }

        if (scanLine != null) {
            scanLineColor = scanLine.optString("color", "#ff0000");
            scanLineWidth = scanLine.optInt("thickness", 1);
        }

        // Size, left and top default to 32, 16 and 16; the image value is read first and then
        // turned into a real path with makeRealPath.
        if(closeButton != null){
            closeImage = closeButton.optString("image");
            closeButtonSize = closeButton.optInt("size",32);
            closeButtonLeft = closeButton.optInt("left",16);
            closeButtonTop = closeButton.optInt("top",16);
            closeImage = moduleContext.makeRealPath(closeImage);
        }

        isShowClose = moduleContext.optBoolean("isShowClose",false);
        isShowLight = moduleContext.optBoolean("isShowLight",false);
        isShowScanDesc = moduleContext.optBoolean("isShowScanDesc",false);
        tipString = moduleContext.optString("tipString","将二维码放入框内，即可自动扫描");
        maskColor = moduleContext.optString("maskColor","rgba(0,0,0,0.5)");
        marginB = moduleContext.optInt("marginB",44);
        sound = moduleContext.optString("sound");
        // The sound value is passed through makeRealPath in the same way, even when no sound was
        // given.
        sound = moduleContext.makeRealPath(sound);
        formatType = moduleContext.optString("formatType");
        fixed = moduleContext.optBoolean("fixed", true);
        fixedOn = moduleContext.optString("fixedOn");
        cornerLenthRatio = moduleContext.optDouble("cornerLenthRatio", 0.1);
        // A ratio out of range falls back to 0.1 rather than being clamped, so 0.8 becomes 0.1,
        // not 0.5.
        if(cornerLenthRatio > 0.5 || cornerLenthRatio <0.0){
            cornerLenthRatio = 0.1;
        }
        // Uses the shorter side of the box: scanW 250 and scanH 200 with ratio 0.1 give (int)(200
        // × 0.1) = 20. The cast truncates toward zero, so the -2 defaults give 0.
        cornerLength = (int) ((scanW > scanH ? scanH : scanW) * cornerLenthRatio );

        scanUIStyle = moduleContext.optInt("scanUIStyle",0);
        // Style 0 is the plain look: it clears the tip and turns off the description and the
        // light, whatever the caller passed. ScanBoxView also hides the mask for this style.
        if(scanUIStyle == 0){
            isShowScanDesc = false;
            tipString = "";
            isShowLight = false;
        }
    }



    public boolean getFixed() {
        return fixed;
    }

    public String getFixedOn() {
        return fixedOn;
    }

    public String getFormatType() {
        return formatType;
    }

    public int getH() {
        return h;
    }

    public int getScanH() {
        return scanH;
    }

    public int getScanW() {
        return scanW;
    }

    public int getScanX() {
        return scanX;
    }

    public int getScanY() {
        return scanY;
    }

    public int getW() {
        return w;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public String getTipString() {
        return tipString;
    }

    public void setTipString(String tipString) {
        this.tipString = tipString;
    }

    public int getCornerLength() {
        return cornerLength;
    }

    public String getScanLineColor() {
        return scanLineColor;
    }

    public int getScanLineWidth() {
        return scanLineWidth;
    }

    public String getMaskColor() {
        return maskColor;
    }

    public int getMarginB() {
        return marginB;
    }

    public String getSound() {
        return sound;
    }

    public boolean isShowClose() {
        return isShowClose;
    }

    public int getCloseButtonSize() {
        return closeButtonSize;
    }

    public int getCloseButtonLeft() {
        return closeButtonLeft;
    }

    public int getCloseButtonTop() {
        return closeButtonTop;
    }

    public String getCloseImage() {
        return closeImage;
    }

    public JSONObject getCloseButton() {
        return closeButton;
    }

    public boolean isShowLight() {
        return isShowLight;
    }

    public void setShowLight(boolean showLight) {
        isShowLight = showLight;
    }

    public boolean isShowScanDesc() {
        return isShowScanDesc;
    }

    public void setShowScanDesc(boolean showScanDesc) {
        isShowScanDesc = showScanDesc;
    }

    public double getCornerLenthRatio() {
        return cornerLenthRatio;
    }

    public int getScanUIStyle() {
        return scanUIStyle;
    }
}
