/*
 * Applies one shared MPAndroidChart style to BarChart views: the description is hidden, an x-axis
 * formatter maps bar positions to the caller's labels, a marker shows the touched value, and a
 * legend sits below the plot. Each init method first sets up the axes and the marker. It then
 * either replaces the entries of the data sets the chart already holds, or builds new BarData
 * whose legend names come from the static labels set through setDataLabel and setSecondDataLabel.
 * The grouped and year variants finish by laying bars out side by side with groupBars. The year
 * variant fills its own data with random values.
 */
package com.xu.ydjyapp.chart;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.xu.ydjyapp.util.ChartColors;

import java.util.ArrayList;

/**
 * 统一条形图控件的设置的类
 *
 */
public class BarChartHelper {
	
	// 数据图例名称
	private static String dataLabel;
	/**
	 * Legend name for the second bar set, read only by initGroupedBarChart and only when that
	 * method builds new data. Both label fields are static, so a value set for one chart also
	 * applies to every chart built afterwards until it is changed.
	 */
	private static String secondDataLabel;
	
	/**
	 * 设置默认数据图例名称
	 * @param label
	 */
	public static void setDataLabel(String label) {
		// Read only when an init method creates a new data set, so it must be set before the first
		// init call on a chart. A chart that already holds data keeps the name it was built with.
		dataLabel = label;
	}
	
	/**
	 * 设置第二条数据款的名称
	 * @param label
	 */
	public static void setSecondDataLabel(String label) {
		secondDataLabel = label;
	}



    /**
     * 初始化单个数据柱状图的设置
     */
    public static void initSingleBarChart(Context context, BarChart mChart, final ArrayList<String> labels,
    		ArrayList<BarEntry> yVals, final String xName, final String yName) {
        mChart.setNoDataText("没有数据展示");

        mChart.setDrawBarShadow(false);
        // Value labels are drawn above the bar tops; the 10% axis headroom set below keeps them
        // inside the plot.
        mChart.setDrawValueAboveBar(true);

        mChart.getDescription().setEnabled(false);

        // 缩放
        mChart.setPinchZoom(false);

        // 网格背景
        mChart.setDrawGridBackground(false);

        // Turns an x position into a caption by truncating it to an int and wrapping it with
        // modulo. With 5 labels, x=3 gives labels.get(3) and x=7 gives labels.get(2). Entries
        // should therefore use x = 0..n-1, and labels must not be empty, because size 0 makes the
        // modulo throw ArithmeticException.
        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return labels.get((int) value % labels.size());
            }
        };

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 stops the axis from placing labels at fractional positions such as 0.5,
        // which would truncate to the same caption twice.
        xAxis.setGranularity(1f);
        // Draws at most about 8 labels without forcing that count, so with more bars some captions
        // are skipped.
        xAxis.setLabelCount(8, false);
        
        xAxis.setValueFormatter(formatter);

        // The marker gets the same formatter as the axis, so the tooltip's x caption matches the
        // axis label; xName and yName become the tooltip's line prefixes.
        MyMarkerXYNameView mv = new MyMarkerXYNameView(context, formatter, xName, yName);
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Adds 10% headroom above the tallest bar.
        leftAxis.setSpaceTop(10f);
        // Bars start from zero, so their heights compare directly whatever the smallest value is.
        leftAxis.setAxisMinimum(0);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setSpaceTop(10f);
        rightAxis.setAxisMinimum(0);

        // 改变图片的头部的样式
        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);
        
        
        // 已有数据则更新数据集，否则创建新数据
        if (mChart.getData() != null &&
        		mChart.getData().getDataSetCount() > 0) {
        	// Update path: the first set is reused, so its colors, legend name and bar width stay
        	// as they were first built, and no animation runs. notifyDataChanged recomputes the
        	// data's min and max, and notifyDataSetChanged lets the chart recompute its axes.
        	BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
        	BarDataSet dataSetFirst = new BarDataSet(yVals, dataLabel);
        	// Bars take colors from this array by index, wrapping around when there are more bars
        	// than colors.
        	dataSetFirst.setColors(ChartColors.BAR_COLORS);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(dataSetFirst);
            
            BarData chartData = new BarData(dataSets);
            
            chartData.setValueTextSize(10f);

            // With bars spaced one x unit apart, a width of 0.9 leaves a 0.1 gap between
            // neighbours.
            chartData.setBarWidth(0.9f);
            
            mChart.setData(chartData);
            // The 2000 ms animation runs only when the data is first built.
            mChart.animateXY(2000, 2000);
        }


    }
    
    /**
     * 初始化单个数据柱状图的设置
     */
    public static void initScrollableBarChart(Context context, BarChart mChart, final ArrayList<String> labels,
    		ArrayList<BarEntry> yVals, final String xName, final String yName) {
        // Follows the same flow as initSingleBarChart. It differs in label counts, axis and grid
        // lines, and bar width.
        mChart.setNoDataText("没有数据展示");

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.getDescription().setEnabled(false);

        // 缩放
        mChart.setPinchZoom(false);

        // 网格背景
        mChart.setDrawGridBackground(false);

        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return labels.get((int) value % labels.size());
            }
        };

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        // Allows up to about 30 x labels, so more captions stay visible when there are many bars.
        xAxis.setLabelCount(30, false);
        
        xAxis.setValueFormatter(formatter);

        MyMarkerXYNameView mv = new MyMarkerXYNameView(context, formatter, xName, yName);
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart


        YAxis leftAxis = mChart.getAxisLeft();
        // Both y axes start at zero with about 8 labels; only the left axis draws grid lines.
        leftAxis.setLabelCount(8, false);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setAxisMinimum(0);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawAxisLine(true);
        rightAxis.setLabelCount(8, false);
        rightAxis.setAxisMinimum(0);

        // 改变图片的头部的样式
        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setFormSize(8f);
        l.setXEntrySpace(4f);
        
        
        // 已有数据则更新数据集，否则创建新数据
        if (mChart.getData() != null &&
        		mChart.getData().getDataSetCount() > 0) {
        	BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
        	BarDataSet dataSetFirst = new BarDataSet(yVals, dataLabel);
        	dataSetFirst.setColors(ChartColors.BAR_COLORS);

            ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
            dataSets.add(dataSetFirst);
            
            BarData chartData = new BarData(dataSets);
            
            chartData.setValueTextSize(10f);
            // A width of 0.8 leaves a 0.2 gap between bars.
            chartData.setBarWidth(0.8f);
            
            mChart.setData(chartData);
            mChart.animateXY(2000, 2000);
        }


    }

    /**
     * 初始化分组的图表（暂时设置为只有两个图例）
     */
    public static void initGroupedBarChart(Context context, BarChart mChart, final ArrayList<String> labels,
    		ArrayList<BarEntry> barDataFirst, ArrayList<BarEntry> barDataSecond,
    		final String xName, final String yName) {
        mChart.setNoDataText("没有数据展示");

        mChart.setDrawBarShadow(false);
        mChart.setDrawValueAboveBar(true);

        mChart.getDescription().setEnabled(false);

        // 缩放
        mChart.setPinchZoom(false);

        // 网格背景
        mChart.setDrawGridBackground(false);

        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return labels.get((int) value % labels.size());
            }
        };

        XAxis xAxis = mChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        
        xAxis.setValueFormatter(formatter);
        
        MyMarkerXYNameView mv = new MyMarkerXYNameView(context, formatter, xName, yName);
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(10f);

        // The right axis is off, so the left axis alone scales both sets.
        mChart.getAxisRight().setEnabled(false);
        

        // 改变图片的头部的样式
        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setDrawInside(false);
        l.setForm(Legend.LegendForm.SQUARE);
        l.setFormSize(9f);
        l.setTextSize(11f);
        l.setXEntrySpace(4f);
        
        
        // 已有数据则更新数据集，否则创建新数据
        if (mChart.getData() != null &&
        		mChart.getData().getDataSetCount() > 0) {
        	// The update path reads sets 0 and 1, so data already on the chart must hold two bar
        	// sets.
        	BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
        	BarDataSet set2 = (BarDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setValues(barDataFirst);
            set2.setValues(barDataSecond);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
        	BarDataSet dataSetFirst = new BarDataSet(barDataFirst, dataLabel);
        	// The first set is orange and the second light blue; their legend names come from the
        	// two static label fields.
        	dataSetFirst.setColor(Color.rgb(255, 102, 0));
        	BarDataSet dataSetSecond = new BarDataSet(barDataSecond, secondDataLabel);
        	dataSetSecond.setColor(Color.rgb(164, 228, 251));
            
            BarData chartData = new BarData(dataSetFirst, dataSetSecond);
            
            // LargeValueFormatter shortens big bar values with a magnitude suffix.
            chartData.setValueFormatter(new LargeValueFormatter());
            
            
            mChart.setData(chartData);
        }
        
        
        
        
        // Grouping runs on both paths, so every call lays the entries out again. groupCount comes
        // from labels, so labels.size() should equal the entry count of each set.
        int groupCount = labels.size();
        float groupSpace = 0.1f;
        float barSpace = 0.05f;
        // 2 × (0.4 + 0.05) + 0.1 = 1.0, so each group is one x unit wide.
        float barWidth = 0.4f;

        // The bar width must be set before getGroupWidth, because the group width is computed from
        // it.
        mChart.getBarData().setBarWidth(barWidth);
        mChart.getXAxis().setAxisMinimum(0);
        // Maximum = 1.0 × groupCount − 0.05, which trims the trailing bar space. For example, 5
        // labels give 4.95.
        mChart.getXAxis().setAxisMaximum(0 + mChart.getBarData().getGroupWidth(groupSpace, barSpace) * groupCount - barSpace);
        // groupBars rewrites each entry's x so that group i starts at i. The x values passed in
        // are replaced, and any axis position inside group i truncates to label i.
        mChart.groupBars(0, groupSpace, barSpace);
        
        
        // Redraws with the grouped layout.
        mChart.invalidate();
    }
    
    
    /**
     * 以年份显示的组成图表(默认显示2个图例)
     */
    public static void initYearBarChart(Context context, BarChart mChart) {

        // 缩放
        mChart.setPinchZoom(false);

        mChart.setDrawBarShadow(false);

        // 网格背景
        mChart.setDrawGridBackground(false);
        
        IAxisValueFormatter formatter = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Prints the truncated x value; after grouping from 1980, the centred labels read
                // as years.
                return String.valueOf((int)value);
            }
        };

        // MyMarkerView shows the formatted x and the raw y of the touched bar.
        MyMarkerView mv = new MyMarkerView(context, formatter);
        mv.setChartView(mChart); // For bounds control
        mChart.setMarker(mv); // Set the marker to the chart
        

        // 改变图片的头部的样式
        Legend l = mChart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        // The legend is drawn inside the plot at the top right in a vertical list; the 35% axis
        // headroom below leaves space for it.
        l.setDrawInside(true);
        l.setYOffset(0f);
        l.setXOffset(10f);
        l.setYEntrySpace(0f);
        l.setTextSize(8f);
        
        

        XAxis xAxis = mChart.getXAxis();
        xAxis.setGranularity(1f);
        // Centred labels sit in the middle of each group instead of at its left edge.
        xAxis.setCenterAxisLabels(true);
        
        xAxis.setValueFormatter(formatter);


        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setValueFormatter(new LargeValueFormatter());
        leftAxis.setDrawGridLines(false);
        leftAxis.setSpaceTop(35f);
        leftAxis.setAxisMinimum(0f);

        // 取消右边的y坐标轴
        mChart.getAxisRight().setEnabled(false);
        
        int startYear = 1980;
        // endYear is exclusive, so the loop covers 1980 to 1990, which is 11 years.
        int endYear = 1991;

        ArrayList<BarEntry> values1 = new ArrayList<>();
        ArrayList<BarEntry> values2 = new ArrayList<>();

        float val1;
        float val2;

        ArrayList<String> xVals = new ArrayList<String>();
        ArrayList<String> yVals1 = new ArrayList<String>();

        for (int i = startYear; i < endYear; i++) {

            // Each value is random in [0, 10,000,000), so every call shows different bars.
            val1 = (float) (Math.random() * 10000000);
            values1.add(new BarEntry(i, val1));

            val2 = (float) (Math.random() * 10000000);
            values2.add(new BarEntry(i, val2));
        }



        // 已有数据则更新数据集，否则创建新数据
        if (mChart.getData() != null &&
        		mChart.getData().getDataSetCount() > 0) {
        	// The update path replaces the entries of both existing sets, which keep their colors
        	// and names.
        	BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
        	BarDataSet set2 = (BarDataSet) mChart.getData().getDataSetByIndex(1);
            
        	set1.setValues(values1);
            set2.setValues(values2);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
        	// Both legend names are fixed strings here, not the static label fields.
        	BarDataSet dataSetFirst = new BarDataSet(values1, "Company A");
        	dataSetFirst.setColor(Color.rgb(104, 241, 175));
        	BarDataSet dataSetSecond = new BarDataSet(values2, "Company B");
        	dataSetSecond.setColor(Color.rgb(164, 228, 251));
            
            BarData chartData = new BarData(dataSetFirst, dataSetSecond);
            
            chartData.setValueFormatter(new LargeValueFormatter());
            
            mChart.setData(chartData);
        }


        //设置图表中图形之间的间隔
        float groupSpace = 0.08f;
        float barSpace = 0.03f; // x2 dataset
        float barWidth = 0.43f; // x2 dataset: 2 x (0.43 + 0.03) + 0.08 = 1.00 per year

        // groups = 1991 − 1980 = 11.
        int groups = endYear - startYear;

        mChart.getBarData().setBarWidth(barWidth);
        mChart.getXAxis().setAxisMinimum(startYear);
        // Maximum = 1980 + 1.00 × 11 = 1991, so the last group ends exactly at the axis edge.
        mChart.getXAxis().setAxisMaximum(startYear + mChart.getBarData().getGroupWidth(groupSpace, barSpace) * groups);
        // Moves the entries so that group i starts at 1980 + i, one year per unit.
        mChart.groupBars(startYear, groupSpace, barSpace);


        mChart.invalidate();

    }

}
