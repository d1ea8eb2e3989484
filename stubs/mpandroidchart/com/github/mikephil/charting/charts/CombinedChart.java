// Stand-in for MPAndroidChart's CombinedChart: the bars and then the lines of a CombinedData, each
// scaled to the y axis its set depends on.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CombinedData;

public class CombinedChart extends BarLineChartBase<CombinedData> {

    private boolean highlightFullBar;

    public CombinedChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
        // Only stored; MPAndroidChart highlights whole stacked bars.
        highlightFullBar = enabled;
    }

    @Override
    protected float barWidth() {
        return data.getBarData() != null ? data.getBarData().getBarWidth() : super.barWidth();
    }
}
