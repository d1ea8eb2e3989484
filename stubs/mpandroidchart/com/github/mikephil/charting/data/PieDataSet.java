// Stand-in for MPAndroidChart's PieDataSet: the slices of a pie, coloured in turn by its colours.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    private float sliceSpace;
    private float selectionShift;

    public PieDataSet(List<PieEntry> values, String label) {
        super(values, label);
    }

    /** The gap between slices. */
    public void setSliceSpace(float space) {
        // Not clamped here; MPAndroidChart limits it to 0–20 dp.
        sliceSpace = space;
    }

    /** How far a highlighted slice moves out. */
    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }
}
