// Stand-in for MPAndroidChart's Entry: one x/y point. The app reads it through the obfuscated
// getters l() (x) and c() (y).
package com.github.mikephil.charting.data;

public class Entry {

    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** The x value. */
    public float l() {
        return x;
    }

    /** The y value. */
    public float c() {
        return y;
    }
}
