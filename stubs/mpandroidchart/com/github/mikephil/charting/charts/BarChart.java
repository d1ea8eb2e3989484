// Stand-in for MPAndroidChart's BarChart: one bar per entry, or, after groupBars(fromX, groupSpace,
// barSpace), the sets' bars side by side in groups of BarData.getGroupWidth(groupSpace, barSpace)
// width from fromX on, with the x label at the middle of each group.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;

public class BarChart extends BarLineChartBase<BarData> {

    private boolean drawValueAboveBar = true;
    private boolean grouped;
    private float groupFromX;
    private float groupSpace;
    private float barSpace;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }

    public BarData getBarData() {
        return data;
    }

    /** Groups the sets' bars from fromX on. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        // Only records the layout; the library moves the entries' x values and throws for fewer
        // than two sets.
        grouped = true;
        groupFromX = fromX;
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
        invalidate();
    }

    @Override
    protected float barWidth() {
        return data.getBarWidth();
    }

    @Override
    protected float entryX(int set, int index, Entry e) {
        if (!grouped) {
            return super.entryX(set, index, e);
        }
        float groupStart = groupFromX + index * data.getGroupWidth(groupSpace, barSpace) + groupSpace / 2;
        return px(groupStart + set * (data.getBarWidth() + barSpace) + barSpace / 2 + data.getBarWidth() / 2);
    }

    @Override
    protected float labelX(int index, Entry e) {
        if (!grouped) {
            return super.labelX(index, e);
        }
        float groupWidth = data.getGroupWidth(groupSpace, barSpace);
        return px(groupFromX + index * groupWidth + groupWidth / 2);
    }
}
