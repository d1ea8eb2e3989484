// Stand-in for MPAndroidChart's BarDataSet: the bars of one series.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {

    private boolean drawValues = true;

    public BarDataSet(List<BarEntry> values, String label) {
        super(values, label);
    }

    /** Replaces the entries; the data's b() then takes in the new bounds. */
    public void c(List<BarEntry> values) {
        this.values = values;
    }

    /** Whether the values are drawn (inferred; the stand-in draws no values). */
    public void b(boolean enabled) {
        drawValues = enabled;
    }
}
