/*
 * Tooltip for candlestick charts, using its own layout. On each highlight, refreshContent writes
 * the date from the shared x formatter. A CandleEntry then gets four price lines, and any other
 * entry gets its single y value. getOffset places the view centred above the touched point.
 */
package com.xu.ydjyapp.chart;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.xu.ydjyapp.R;

import java.text.DecimalFormat;

/**
 * K线图的标记视图
 *
 */
public class MyMarkerCandleView extends MarkerView {

    private TextView markerText;
    private IAxisValueFormatter formatter;
    private DecimalFormat decimalFormat;

    public MyMarkerCandleView(Context context, IAxisValueFormatter formatter) {
        super(context, R.layout.chart_marker_view1);

        this.formatter = formatter;
        markerText = (TextView) findViewById(R.id.tvMarkerContent);
        decimalFormat = new DecimalFormat("###.####");
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {

    	String prefixName = null;
    	// Only candle entries carry open, close, high and low values; other entry types fall back
    	// to the plain y value.
    	if(e instanceof CandleEntry) {
    		CandleEntry cEntry = ((CandleEntry)e);
    		
    		// Open is labelled as yesterday's average and close as today's; each value keeps up to
    		// four decimals, so 3.14159 shows as 3.1416.
    		prefixName = "\n昨日均价：" + decimalFormat.format(cEntry.getOpen());
    		prefixName += "\n今日均价：" + decimalFormat.format(cEntry.getClose());
    		prefixName += "\n今日最高价：" + decimalFormat.format(cEntry.getHigh());
    		prefixName += "\n今日最低价：" + decimalFormat.format(cEntry.getLow());
    		
    	} else {
    		prefixName = "\n 均价" + decimalFormat.format(e.getY());
    	}
        // Every branch starts its text with a line break, so the price lines always follow the
        // date line.
        markerText.setText("日期：" + formatter.getFormattedValue(e.getX(), null) + prefixName);

        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the view horizontally and puts its bottom edge on the touched point.
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
