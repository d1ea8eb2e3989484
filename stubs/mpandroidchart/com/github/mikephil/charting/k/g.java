// Stand-in for MPAndroidChart's point class under its obfuscated name k.g, which the in-tree
// k/l.java returns from its centre getter. It is the same point as utils.MPPointF.
package com.github.mikephil.charting.k;

import com.github.mikephil.charting.utils.MPPointF;

public class g extends MPPointF {

    public g(float x, float y) {
        super(x, y);
    }

    public static g a(float x, float y) {
        return new g(x, y);
    }
}
