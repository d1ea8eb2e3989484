/*
 * Tooltip whose two lines are prefixed with the axis names given by the caller. The constructor
 * builds both prefixes once, and each highlight's refreshContent joins them with the formatted x
 * caption and y value. getOffset centres the view above the touched point.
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
 * XY说明的标记视图类
 *
 */
public class MyMarkerXYNameView extends MarkerView {

    private TextView markerText;
    private IAxisValueFormatter formatter;
    private DecimalFormat decimalFormat;
    
    // X,Y轴的前缀
    private String xPrefix;
    private String yPrefix;

    public MyMarkerXYNameView(Context context, IAxisValueFormatter formatter, String xName, String yName) {
        super(context, R.layout.chart_marker_view);

        this.formatter = formatter;
        markerText = (TextView) findViewById(R.id.tvMarkerContent);
        decimalFormat = new DecimalFormat("###.####");
        
        // Prefixes are built once, so a null name shows as "null: ".
        xPrefix = xName + ": ";
        yPrefix = yName + ": ";
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

        // With names 月份 and 电量, x 2 and y 3.5, the text is "月份: <labels.get(2)>" and then "电量:
        // 3.5" on the next line, when the bar helper's formatter is used.
        markerText.setText(xPrefix + formatter.getFormattedValue(e.getX(), null) + "\n" + yPrefix + decimalFormat.format(e.getY()));

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Shifts the view up by its height and left by half its width.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
