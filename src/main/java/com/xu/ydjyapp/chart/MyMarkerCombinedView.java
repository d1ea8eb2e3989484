/*
 * Tooltip for combined charts. On each highlight, refreshContent writes the date from the shared x
 * formatter and the y value, naming the value by its size. getOffset places the view centred above
 * the touched point.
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
 * 组合图视图的标记
 *
 */
public class MyMarkerCombinedView extends MarkerView {

    private TextView markerText;
    private IAxisValueFormatter formatter;
    private DecimalFormat decimalFormat;

    public MyMarkerCombinedView(Context context, IAxisValueFormatter formatter) {
        super(context, R.layout.chart_marker_view);

        this.formatter = formatter;
        markerText = (TextView) findViewById(R.id.tvMarkerContent);
        decimalFormat = new DecimalFormat("###.####");
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

    	// Values above 1 are labelled as a ratio and all others as a price: 35 gives 比例 and 0.6
    	// gives 电价; exactly 1 gives 电价.
    	String prefixName = e.getY() > 1 ? "比例: " : "电价: ";
        // The formatter gets a null axis; up to four decimals are kept, so 0.58 stays 0.58.
        markerText.setText("日期: " + formatter.getFormattedValue(e.getX(), null) + "\n" + prefixName + decimalFormat.format(e.getY()));

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // A 200×80 view is shifted by (−100, −80), so it sits centred above the point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
