/*
 * Sets up an MPAndroidChart CandleStickChart in one call. It hides the description and the legend,
 * turns off the right axis, and maps x positions to the caller's labels through an index formatter
 * shared with a MyMarkerCandleView tooltip. Unlike the bar helpers it has no update-in-place path:
 * each call builds a new styled CandleDataSet, replaces the chart's data and redraws.
 */
package com.xu.ydjyapp.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.charts.CandleStickChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;

/**
 * 统一蜡烛图的设置的类
 *
 */
public class CandleChartHelper {
	
	/**
	 * 初始化蜡烛图信息
	 */
	public static void initCandleStickChart(Context context, CandleStickChart mChart,
			final ArrayList<String> labels, ArrayList<CandleEntry> yVals1) {
		
		mChart.getDescription().setEnabled(false);

        mChart.setMaxVisibleValueCount(60);

        // 缩放
        mChart.setPinchZoom(false);
        
        mChart.setDrawGridBackground(false);
        
        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Same index mapping as the bar charts: labels must not be empty, and entries
                // should use x = 0..n-1 so that each candle gets its own caption.
                return labels.get((int) value % labels.size());
            }
        };


        MyMarkerCandleView mv = new MyMarkerCandleView(context, formatter);
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart

        // 设置x轴
        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        // The axis starts at 0, the index of the first label.
        xAxis.setAxisMinimum(0f);
        xAxis.setValueFormatter(formatter);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setDrawAxisLine(true);

        leftAxis.setSpaceTop(10f);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setEnabled(false);

        Legend l = mChart.getLegend();
        l.setEnabled(false);
        
        
        // setting data
        CandleDataSet set1 = new CandleDataSet(yVals1, "Data Set");

        // Values are not drawn on the candles; the marker shows them on touch instead.
        set1.setDrawValues(false);
        set1.setDrawIcons(false);

        // The set is bound to the left axis because the right axis is disabled above.
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setShadowColor(Color.DKGRAY);
        
        // Sets the width of the high-to-low line drawn through each candle.
        set1.setShadowWidth(0.7f);
        
        // A candle whose close is above its open is drawn as a green outline.
        set1.setIncreasingColor(Color.rgb(122, 242, 84));
        set1.setIncreasingPaintStyle(Paint.Style.STROKE);
        
        // A falling candle is filled red, and one with open equal to close is drawn blue.
        set1.setDecreasingColor(Color.RED);
        set1.setDecreasingPaintStyle(Paint.Style.FILL);
        set1.setNeutralColor(Color.BLUE);
        
        CandleData data = new CandleData(set1);
        mChart.setData(data);
        
        
        mChart.invalidate();
	}

}
