// Stand-in for MPAndroidChart's Chart: the base of the chart views. It keeps the data, the
// description, the legend and the marker it is given, and draws the no-data text while there is no
// entry, otherwise the legend and then the data (drawn by the subclass). The animations draw the
// final state at once. Sizes are converted from dp to pixels with Utils.convertDpToPixel.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T extends ChartData<?>> extends View {

    protected T data;
    protected MarkerView marker;
    protected Highlight[] highlighted;
    protected boolean touchEnabled = true;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Never drawn in this stub; MPAndroidChart draws an enabled description's text near the bottom
     * right.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private String noDataText = "No chart data available.";

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setMarker(MarkerView marker) {
        this.marker = marker;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Highlights the given values; null clears the highlight. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    /** Redraws after the data was changed in place. */
    public void notifyDataSetChanged() {
        invalidate();
    }

    /** Animates along x and y (drawn at once). */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /** Animates along x (drawn at once). */
    public void animateX(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /** Animates along y (drawn at once). */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null || data.getEntryCount() == 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(Utils.convertDpToPixel(12f));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float edge = Utils.convertDpToPixel(5f);
        RectF content = new RectF(getPaddingLeft() + edge, getPaddingTop() + edge,
                getWidth() - getPaddingRight() - edge, getHeight() - getPaddingBottom() - edge);
        List<String> labels = new ArrayList<String>();
        List<Integer> colors = new ArrayList<Integer>();
        legendItems(labels, colors);
        // Drawn before the data here, so data covers an inside legend; MPAndroidChart draws the
        // legend after the data.
        legend.draw(canvas, paint, content, labels, colors);
        drawData(canvas, content);
    }

    /** Lists the legend's labels and colours. */
    protected abstract void legendItems(List<String> labels, List<Integer> colors);

    /** Draws the data into the content area. */
    protected abstract void drawData(Canvas canvas, RectF content);
}
