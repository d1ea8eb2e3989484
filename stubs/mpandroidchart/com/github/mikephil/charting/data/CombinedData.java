// Stand-in for MPAndroidChart's CombinedData: a bar data and a line data drawn together on one x
// axis. Its data sets are the bar sets followed by the line sets.
package com.github.mikephil.charting.data;

import java.util.Collections;

public class CombinedData extends ChartData<Object> {

    private BarData barData;
    private LineData lineData;

    public CombinedData() {
        super(Collections.emptyList());
    }

    public void setData(BarData data) {
        barData = data;
        update();
    }

    public void setData(LineData data) {
        lineData = data;
        update();
    }

    public BarData getBarData() {
        return barData;
    }

    private void update() {
        dataSets.clear();
        if (barData != null) {
            dataSets.addAll(barData.dataSets);
        }
        if (lineData != null) {
            dataSets.addAll(lineData.dataSets);
        }
        notifyDataChanged();
    }
}
