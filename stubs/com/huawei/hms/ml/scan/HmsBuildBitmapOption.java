// Stand-in for the scan kit's HmsBuildBitmapOption (no registry serves the kit): the colours and
// margin of an encoded code's picture.
package com.huawei.hms.ml.scan;

import android.graphics.Color;

public class HmsBuildBitmapOption {
    public final int backgroundColor;
    public final int bitmapColor;
    public final int margin;

    private HmsBuildBitmapOption(int backgroundColor, int bitmapColor, int margin) {
        this.backgroundColor = backgroundColor;
        this.bitmapColor = bitmapColor;
        this.margin = margin;
    }

    public static class Creator {
        private int backgroundColor = Color.WHITE;
        private int bitmapColor = Color.BLACK;
        private int margin = 1;

        public Creator setBitmapBackgroundColor(int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public Creator setBitmapColor(int bitmapColor) {
            this.bitmapColor = bitmapColor;
            return this;
        }

        public Creator setBitmapMargin(int margin) {
            this.margin = margin;
            return this;
        }

        public HmsBuildBitmapOption create() {
            return new HmsBuildBitmapOption(backgroundColor, bitmapColor, margin);
        }
    }
}
