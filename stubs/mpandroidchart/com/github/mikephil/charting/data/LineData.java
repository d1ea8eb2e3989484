// Stand-in for MPAndroidChart's LineData: the line sets of a chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.Collections;
import java.util.List;

/**
 * Holds a chart's line sets, recomputing the bounds whenever one is added.
 */
public class LineData extends ChartData<ILineDataSet> {

    public LineData() {
        super(Collections.<ILineDataSet>emptyList());
    }

    public LineData(List<ILineDataSet> sets) {
        super(sets);
    }

    public void addDataSet(ILineDataSet set) {
        dataSets.add(set);
        notifyDataChanged();
    }
}
