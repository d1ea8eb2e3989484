// Stand-in for MPAndroidChart's utility class under its obfuscated name k.k: only a(float), which
// the in-tree k/l.java uses to turn its offsets from dp into pixels. The stand-in charts use it
// the same way.
package com.github.mikephil.charting.k;

import android.content.res.Resources;

public final class k {

    private k() {
    }

    public static float a(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
