/*
 * Tooltip for daily charts. The chart calls refreshContent on each highlight, which writes the
 * date from the shared x formatter plus the y value, labelled as quantity or price by its size.
 * The chart then draws the view at getOffset from the touched point.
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
 * 日电量的图表的标记视图的类
 *
 */
public class DateElectricQuantityMarkerView extends MarkerView {

    private TextView markerText;
    private IAxisValueFormatter formatter;
    private DecimalFormat decimalFormat;

    public DateElectricQuantityMarkerView(Context context, IAxisValueFormatter formatter) {
        super(context, R.layout.chart_marker_view);

        this.formatter = formatter;
        markerText = (TextView) findViewById(R.id.tvMarkerContent);
        decimalFormat = new DecimalFormat("###.####");
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

    	// Values above 1 are labelled as quantity and all others as price: 120 gives 电量 and 0.45
    	// gives 电价; exactly 1 also gives 电价.
    	String prefixName = e.getY() > 1 ? "电量: " : "电价: ";
        // The formatter receives a null axis, so it must not depend on that argument. The pattern
        // keeps at most four decimals: 1.23456 shows as 1.2346 and 2.0 shows as 2.
        markerText.setText("日期: " + formatter.getFormattedValue(e.getX(), null) + "\n" + prefixName + decimalFormat.format(e.getY()));

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the view horizontally above the point: a 200×80 view is shifted by (−100, −80).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
