// Stand-in for MPAndroidChart's Utils: only convertDpToPixel(float), which ViewPortHandler uses to
// turn its drag offsets from dp into pixels. The stand-in charts use it the same way.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public final class Utils {

    private Utils() {
    }

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
