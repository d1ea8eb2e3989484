// Stand-in for MPAndroidChart's CandleStickChart: one candle per entry; its automatic y range
// spans the lows and highs without taking in 0.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.CandleData;

public class CandleStickChart extends BarLineChartBase<CandleData> {

    public CandleStickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        zeroBase = false;
    }
}
