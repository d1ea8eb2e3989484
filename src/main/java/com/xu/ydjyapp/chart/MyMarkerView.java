/*
 * General tooltip that writes the touched entry as one line holding the x caption from the shared
 * formatter and the y value. The chart calls refreshContent on each highlight and then draws the
 * view at getOffset, centred above the point.
 */
package com.xu.ydjyapp.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.xu.ydjyapp.R;

import java.text.DecimalFormat;

/**
 * 显示x、y值的标记类
 *
 */
public class MyMarkerView extends MarkerView {

    private TextView markerText;
    private IAxisValueFormatter formatter;
    private DecimalFormat decimalFormat;

    public MyMarkerView(Context context, IAxisValueFormatter formatter) {
        super(context, R.layout.chart_marker_view);

        this.formatter = formatter;
        markerText = (TextView) findViewById(R.id.tvMarkerContent);
        decimalFormat = new DecimalFormat("###.####");
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // x goes through the formatter, called with a null axis, while y is printed with up to
        // four decimals; for example, x 1985 and y 2500000 give "x: 1985, y: 2500000".
        markerText.setText("x: " + formatter.getFormattedValue(e.getX(), null) + ", y: " + decimalFormat.format(e.getY()));

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Integer halving of the width: a 201-pixel view is shifted left by 100.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
