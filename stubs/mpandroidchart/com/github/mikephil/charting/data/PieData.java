// Stand-in for MPAndroidChart's PieData: the one slice set of a pie.
package com.github.mikephil.charting.data;

import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    private boolean drawValues = true;
    private int valueTextColor;

    public PieData(PieDataSet set) {
        super(Collections.singletonList(set));
    }

    /** Whether the slice values are drawn (the stand-in draws no values). */
    public void a(boolean enabled) {
        drawValues = enabled;
    }

    /** The value text colour. */
    public void c(int color) {
        valueTextColor = color;
    }
}
