// Stand-in for MPAndroidChart's BarLineChartBase: the base of the bar, combined, candle and line
// charts. It scales the entries into the content area (x over the data or the x axis's fixed
// range, y per left/right axis), draws the bars, lines and candles, the y labels and the x labels
// (one per entry of the first set, thinned to the label count) through the axes' formatters, and
// on a tap highlights the nearest entry and shows the marker there.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

/**
 * Lays out and draws a bar, line or candle chart in one pass. drawData fits each axis's y range
 * through range(), shrinks the area by the label widths and stores it in content, and px and py
 * then map data values into that area. entryX, labelX and the tap handler reuse the same mapping,
 * so a tap finds entries only after a draw has set content. Unlike MPAndroidChart, this stub has
 * no zooming, dragging, bar shadows or value labels; the flags for these are only stored.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean pinchZoom = true;
    private boolean scaleEnabled = true;
    private boolean drawGridBackground;
    private boolean drawBarShadow;
    private int maxVisibleValueCount = 100;
    /** Whether an automatic y range takes in 0, so bars grow from the zero line. */
    protected boolean zeroBase = true;

    private final RectF content = new RectF();
    private float xMin;
    private float xMax;
    private final float[] yMin = new float[2];
    private final float[] yMax = new float[2];

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /**
     * Only stored; MPAndroidChart zooms the chart with pinch and scale gestures, but this stub has
     * no zoom at all.
     */
    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        scaleEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /**
     * MPAndroidChart draws a shadow behind each bar when this is on; this stub stores the flag and
     * never draws one.
     */
    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    /**
     * MPAndroidChart draws entry values only while fewer than this many are visible; this stub
     * draws no values at all, so the count has no effect.
     */
    public void setMaxVisibleValueCount(int count) {
        maxVisibleValueCount = count;
    }

    /** The bar (and candle body) width in x units. */
    protected float barWidth() {
        return 0.8f;
    }

    /** The pixel x of an entry of a set. */
    protected float entryX(int set, int index, Entry e) {
        return px(e.getX());
    }

    /** The pixel x of the label for the index-th entry of the first set. */
    protected float labelX(int index, Entry e) {
        return entryX(0, index, e);
    }

    protected float px(float x) {
        return content.left + (x - xMin) / (xMax - xMin) * content.width();
    }

    private float py(float y, int axis) {
        return content.bottom - (y - yMin[axis]) / (yMax[axis] - yMin[axis]) * content.height();
    }

    private DataSet<?> set(int index) {
        return (DataSet<?>) data.getDataSetByIndex(index);
    }

    @Override
    protected void legendItems(List<String> labels, List<Integer> colors) {
        for (int s = 0; s < data.getDataSetCount(); s++) {
            if (set(s).getLabel() != null) {
                labels.add(set(s).getLabel());
                colors.add(set(s).getColor(0));
            }
        }
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        paint.setTextSize(Utils.convertDpToPixel(10f));
        float gap = Utils.convertDpToPixel(4f);
        String[][] yLabels = new String[2][];
        float[][] yValues = new float[2][];
        for (int axis = 0; axis < 2; axis++) {
            YAxis y = axis == 0 ? axisLeft : axisRight;
            range(axis, y);
            if (!y.isEnabled()) {
                continue;
            }
            int count = Math.max(2, y.getLabelCount());
            yLabels[axis] = new String[count];
            yValues[axis] = new float[count];
            float width = 0f;
            for (int i = 0; i < count; i++) {
                yValues[axis][i] = yMin[axis] + i * (yMax[axis] - yMin[axis]) / (count - 1);
                yLabels[axis][i] = y.getFormattedLabel(yValues[axis][i]);
                width = Math.max(width, paint.measureText(yLabels[axis][i]));
            }
            if (axis == 0) {
                area.left += width + gap;
            } else {
                area.right -= width + gap;
            }
        }
        float textHeight = paint.getFontSpacing();
        area.top += textHeight / 2;
        if (xAxis.isEnabled()) {
            area.bottom -= textHeight + gap;
        }
        content.set(area);
        xMin = Float.isNaN(xAxis.getAxisMinimum()) ? data.getXMin() - 0.5f : xAxis.getAxisMinimum();
        xMax = Float.isNaN(xAxis.getAxisMaximum()) ? data.getXMax() + 0.5f : xAxis.getAxisMaximum();
        if (xMax <= xMin) {
            xMax = xMin + 1f;
        }

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int axis = 0; axis < 2; axis++) {
            if (yLabels[axis] == null) {
                continue;
            }
            YAxis y = axis == 0 ? axisLeft : axisRight;
            for (int i = 0; i < yLabels[axis].length; i++) {
                float py = py(yValues[axis][i], axis);
                y.drawGridLine(canvas, paint, content.left, py, content.right, py);
                paint.setColor(Color.DKGRAY);
                paint.setTextAlign(axis == 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
                canvas.drawText(yLabels[axis][i], axis == 0 ? content.left - gap : content.right + gap,
                        py + textHeight / 3, paint);
            }
            float x = axis == 0 ? content.left : content.right;
            y.drawAxisLine(canvas, paint, x, content.top, x, content.bottom);
        }
        if (xAxis.isEnabled() && data.getDataSetCount() > 0) {
            DataSet<?> first = set(0);
            int n = first.getEntryCount();
            int step = Math.max(1, (int) Math.ceil(n / (float) Math.max(1, xAxis.getLabelCount())));
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < n; i += step) {
                Entry e = first.getEntryForIndex(i);
                float x = labelX(i, e);
                if (x < content.left - 1f || x > content.right + 1f) {
                    continue;
                }
                xAxis.drawGridLine(canvas, paint, x, content.top, x, content.bottom);
                paint.setColor(Color.DKGRAY);
                canvas.drawText(xAxis.getFormattedLabel(e.getX()), x, content.bottom + gap + textHeight * 0.8f, paint);
            }
            xAxis.drawAxisLine(canvas, paint, content.left, content.bottom, content.right, content.bottom);
        }

        int saved = canvas.save();
        canvas.clipRect(content);
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<?> set = set(s);
            int axis = set.getAxisDependency().ordinal();
            float halfWidth = barWidth() / (xMax - xMin) * content.width() / 2;
            if (set instanceof BarDataSet) {
                float base = py(Math.max(yMin[axis], Math.min(0f, yMax[axis])), axis);
                paint.setStyle(Paint.Style.FILL);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float x = entryX(s, i, e);
                    float y = py(e.getY(), axis);
                    paint.setColor(set.getColor(i));
                    canvas.drawRect(x - halfWidth, Math.min(y, base), x + halfWidth, Math.max(y, base), paint);
                }
            } else if (set instanceof LineDataSet) {
                float[] xs = new float[set.getEntryCount()];
                float[] ys = new float[xs.length];
                for (int i = 0; i < xs.length; i++) {
                    Entry e = set.getEntryForIndex(i);
                    xs[i] = entryX(s, i, e);
                    ys[i] = py(e.getY(), axis);
                }
                ((LineDataSet) set).draw(canvas, paint, xs, ys);
            } else if (set instanceof CandleDataSet) {
                for (int i = 0; i < set.getEntryCount(); i++) {
                    CandleEntry e = ((CandleDataSet) set).getEntryForIndex(i);
                    ((CandleDataSet) set).draw(canvas, paint, entryX(s, i, e), halfWidth,
                            py(e.getHigh(), axis), py(e.getLow(), axis), py(e.getOpen(), axis), py(e.getClose(), axis));
                }
            }
        }
        canvas.restoreToCount(saved);

        if (marker != null && highlighted != null) {
            for (Highlight h : highlighted) {
                if (h == null || h.getDataSetIndex() >= data.getDataSetCount()) {
                    continue;
                }
                DataSet<?> set = set(h.getDataSetIndex());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    if (e.getX() == h.getX()) {
                        marker.draw(canvas, entryX(h.getDataSetIndex(), i, e), py(e.getY(), set.getAxisDependency().ordinal()));
                        break;
                    }
                }
            }
        }
    }

    /** The y range of an axis: its fixed ends, or its sets' (else the other axis's) values plus room on top. */
    private void range(int axis, YAxis y) {
        YAxis.AxisDependency own = YAxis.AxisDependency.values()[axis];
        YAxis.AxisDependency other = YAxis.AxisDependency.values()[1 - axis];
        float lo = data.getYMin(own);
        float hi = data.getYMax(own);
        if (Float.isNaN(lo)) {
            lo = data.getYMin(other);
            hi = data.getYMax(other);
        }
        if (zeroBase) {
            lo = Math.min(lo, 0f);
            hi = Math.max(hi, 0f);
        }
        if (!Float.isNaN(y.getAxisMinimum())) {
            lo = y.getAxisMinimum();
        }
        if (!Float.isNaN(y.getAxisMaximum())) {
            hi = y.getAxisMaximum();
        } else {
            hi += (hi - lo) * y.getSpaceTop() / 100f;
        }
        if (!(hi > lo)) {
            hi = lo + 1f;
        }
        yMin[axis] = lo;
        yMax[axis] = hi;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null || content.isEmpty()) {
            return super.onTouchEvent(event);
        }
        // Only a finger lift does anything here: it highlights the nearest entry. There is no
        // dragging or zooming, unlike MPAndroidChart.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            highlightNearest(event.getX(), event.getY());
        }
        return true;
    }

    private void highlightNearest(float touchX, float touchY) {
        float best = Float.MAX_VALUE;
        Entry hit = null;
        Highlight highlight = null;
        for (int s = 0; s < data.getDataSetCount(); s++) {
            DataSet<?> set = set(s);
            int axis = set.getAxisDependency().ordinal();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = entryX(s, i, e) - touchX;
                float dy = py(e.getY(), axis) - touchY;
                if (dx * dx + dy * dy < best) {
                    best = dx * dx + dy * dy;
                    hit = e;
                    highlight = new Highlight(e.getX(), s);
                }
            }
        }
        if (hit == null) {
            return;
        }
        highlighted = new Highlight[] {highlight};
        if (marker != null) {
            marker.refreshContent(hit, highlight);
        }
        invalidate();
    }
}
