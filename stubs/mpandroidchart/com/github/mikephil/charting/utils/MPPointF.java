// Stand-in for MPAndroidChart's MPPointF: an x/y pair, returned by the app's marker views as the
// marker's offset from the highlighted point and by ViewPortHandler as the content centre.
package com.github.mikephil.charting.utils;

public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public static MPPointF getInstance(float x, float y) {
        // New object each call; MPAndroidChart takes it from a pool.
        return new MPPointF(x, y);
    }
}
