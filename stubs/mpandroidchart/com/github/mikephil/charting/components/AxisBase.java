// Stand-in for MPAndroidChart's AxisBase: what the x and y axes share, their label formatter and
// count, fixed minimum and maximum (NaN while unset), grid lines and the axis line with its colour
// and width.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;

public abstract class AxisBase extends ComponentBase {

    private static final DecimalFormat DEFAULT_FORMAT = new DecimalFormat("#.##");

    private IAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private boolean forceLabels;
    private float min = Float.NaN;
    private float max = Float.NaN;
    private boolean drawGridLines = true;
    private boolean drawAxisLine = true;
    private int axisLineColor = Color.GRAY;
    private float axisLineWidth = 1f;

    public void setValueFormatter(IAxisValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public void setLabelCount(int count, boolean force) {
        labelCount = count;
        forceLabels = force;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** The label of a value, through the app's formatter when one is set. */
    public String getFormattedLabel(float value) {
        // Without a formatter this stub gives at most two decimals; MPAndroidChart picks the
        // decimals from the label spacing.
        return valueFormatter != null ? valueFormatter.getFormattedValue(value, this) : DEFAULT_FORMAT.format(value);
    }

    /** Whether grid lines are drawn at the labels. */
    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /** The axis line width in dp. */
    public void setAxisLineWidth(float width) {
        axisLineWidth = width;
    }

    /** Whether the axis line is drawn. */
    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    /** The axis line colour. */
    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    /** The fixed axis minimum. */
    public void setAxisMinimum(float min) {
        this.min = min;
    }

    /** The fixed axis maximum. */
    public void setAxisMaximum(float max) {
        this.max = max;
    }

    public float getAxisMinimum() {
        return min;
    }

    public float getAxisMaximum() {
        return max;
    }

    public void drawGridLine(Canvas canvas, Paint paint, float x0, float y0, float x1, float y1) {
        if (drawGridLines) {
            paint.setColor(Color.LTGRAY);
            paint.setStrokeWidth(1f);
            canvas.drawLine(x0, y0, x1, y1, paint);
        }
    }

    public void drawAxisLine(Canvas canvas, Paint paint, float x0, float y0, float x1, float y1) {
        if (drawAxisLine) {
            paint.setColor(axisLineColor);
            paint.setStrokeWidth(Utils.convertDpToPixel(axisLineWidth));
            canvas.drawLine(x0, y0, x1, y1, paint);
        }
    }
}
