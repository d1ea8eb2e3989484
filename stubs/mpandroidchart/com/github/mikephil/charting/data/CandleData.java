// Stand-in for MPAndroidChart's CandleData: the one candle set of a chart.
package com.github.mikephil.charting.data;

import java.util.Collections;

public class CandleData extends ChartData<CandleDataSet> {

    public CandleData(CandleDataSet set) {
        super(Collections.singletonList(set));
    }
}
