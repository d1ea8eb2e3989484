// Stand-in for MPAndroidChart's XAxis: the x axis, labelled at the bottom.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private float granularity;
    private boolean centerAxisLabels;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    /** The smallest step between labels (the stand-in labels the entries' x values). */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    /** Whether the labels sit between grid lines (the stand-in centres them on groups anyway). */
    public void setCenterAxisLabels(boolean enabled) {
        centerAxisLabels = enabled;
    }
}
