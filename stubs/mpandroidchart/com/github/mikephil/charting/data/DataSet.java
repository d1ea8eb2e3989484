// Stand-in for MPAndroidChart's DataSet: the shared part of the app's data sets, a list of entries
// with a legend label (which may be null), colours and the y axis it is drawn against.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

public abstract class DataSet<E extends Entry> {

    protected List<E> values;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    private IValueFormatter valueFormatter;
    private boolean drawValues = true;
    private boolean drawIcons = true;

    public DataSet(List<E> values, String label) {
        this.values = values;
        this.label = label;
    }

    /** Sets one colour for the whole set. */
    public void setColor(int color) {
        colors = new int[] {color};
    }

    /** Sets the colours, used in turn by the entries. */
    public void setColors(int... colors) {
        // Keeps this array itself, so later writes to it show; MPAndroidChart copies the colours
        // into a list.
        this.colors = colors;
    }

    public void setAxisDependency(YAxis.AxisDependency axisDependency) {
        this.axisDependency = axisDependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setValueFormatter(IValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    /** Whether the values are drawn (the stand-in draws no values). */
    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    /** Whether the entries' icons are drawn (the stand-in draws no icons). */
    public void setDrawIcons(boolean enabled) {
        drawIcons = enabled;
    }

    /** Replaces the entries; the data's notifyDataChanged() then takes in the new bounds. */
    public void setValues(List<E> values) {
        this.values = values;
    }

    public int getEntryCount() {
        return values.size();
    }

    public E getEntryForIndex(int index) {
        return values.get(index);
    }

    public String getLabel() {
        return label;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }
}
