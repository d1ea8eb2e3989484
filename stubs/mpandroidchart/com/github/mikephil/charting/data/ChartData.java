// Stand-in for MPAndroidChart's ChartData: the data sets of one chart and the x and y bounds of
// their entries (the y bounds kept per y axis), and the value settings it passes on to its sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T> {

    protected final List<T> dataSets = new ArrayList<T>();
    private float xMin;
    private float xMax;
    private final float[] yMin = new float[2];
    private final float[] yMax = new float[2];
    private IValueFormatter valueFormatter;
    private int valueTextColor;

    protected ChartData(List<? extends T> sets) {
        dataSets.addAll(sets);
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    /** Recomputes the bounds after entries were changed. */
    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        for (int axis = 0; axis < 2; axis++) {
            yMin[axis] = Float.MAX_VALUE;
            yMax[axis] = -Float.MAX_VALUE;
        }
        for (T t : dataSets) {
            DataSet<?> set = (DataSet<?>) t;
            int axis = set.getAxisDependency().ordinal();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                boolean candle = e instanceof CandleEntry;
                xMin = Math.min(xMin, e.getX());
                xMax = Math.max(xMax, e.getX());
                yMin[axis] = Math.min(yMin[axis], candle ? ((CandleEntry) e).getLow() : e.getY());
                yMax[axis] = Math.max(yMax[axis], candle ? ((CandleEntry) e).getHigh() : e.getY());
            }
        }
        if (xMin > xMax) {
            xMin = 0f;
            xMax = 0f;
        }
        for (int axis = 0; axis < 2; axis++) {
            if (yMin[axis] > yMax[axis]) {
                yMin[axis] = Float.NaN;
                yMax[axis] = Float.NaN;
            }
        }
    }

    /** The largest x value (0 without entries). */
    public float getXMax() {
        return xMax;
    }

    public float getXMin() {
        return xMin;
    }

    /** The smallest y value on an axis, NaN when no set uses that axis. */
    public float getYMin(YAxis.AxisDependency axis) {
        // MPAndroidChart would give the other axis's bound here instead of NaN.
        return yMin[axis.ordinal()];
    }

    /** The largest y value on an axis, NaN when no set uses that axis. */
    public float getYMax(YAxis.AxisDependency axis) {
        return yMax[axis.ordinal()];
    }

    public int getEntryCount() {
        int count = 0;
        for (T t : dataSets) {
            count += ((DataSet<?>) t).getEntryCount();
        }
        return count;
    }

    public void setValueFormatter(IValueFormatter valueFormatter) {
        // Only kept here; MPAndroidChart passes it on to every set.
        this.valueFormatter = valueFormatter;
    }

    /** Whether the sets' values are drawn (the stand-in draws no values). */
    public void setDrawValues(boolean enabled) {
        for (T t : dataSets) {
            ((DataSet<?>) t).setDrawValues(enabled);
        }
    }

    /** The sets' value text colour. */
    public void setValueTextColor(int color) {
        // Only kept here; MPAndroidChart sets it on every set.
        valueTextColor = color;
    }
}
