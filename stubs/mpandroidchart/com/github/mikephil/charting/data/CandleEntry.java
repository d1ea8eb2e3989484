// Stand-in for MPAndroidChart's CandleEntry: one candle's high, low, open and close at x. Its y
// value is the middle of the high-low range. The icon the app passes is not drawn.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class CandleEntry extends Entry {

    private final float high;
    private final float low;
    private final float open;
    private final float close;

    public CandleEntry(float x, float shadowHigh, float shadowLow, float open, float close, Drawable icon) {
        // The icon is dropped here; MPAndroidChart's CandleEntry stores it on the entry.
        super(x, (shadowHigh + shadowLow) / 2f);
        this.high = shadowHigh;
        this.low = shadowLow;
        this.open = open;
        this.close = close;
    }

    public float getHigh() {
        return high;
    }

    public float getLow() {
        return low;
    }

    public float getClose() {
        return close;
    }

    public float getOpen() {
        return open;
    }
}
