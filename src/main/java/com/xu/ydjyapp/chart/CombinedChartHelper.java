/*
 * Configures an MPAndroidChart CombinedChart with date-indexed bars on the left axis and one, two
 * or three lines on the right axis, then loads the data and starts a two-second animation. Legend
 * texts come from the static label fields. The setters store these labels and every setup method
 * reads them, so callers must set the labels before a setup call, and the labels carry over to
 * every chart built afterwards. Each setup method runs the same sequence: chart appearance,
 * legend, a date formatter shared by the x axis and the marker, axes, line sets, bar set, then the
 * combined data and the x-axis range derived from it.
 */
package com.xu.ydjyapp.chart;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.xu.ydjyapp.util.ChartColors;

import java.util.ArrayList;

/**
 * Holds only static state and static methods, so it is used without creating an instance.
 */
public class CombinedChartHelper {

    /**
     * Legend labels for line sets one to three and for the bar set. They are null until a setter
     * runs, and they keep the last stored value for all charts this class configures.
     */
    private static String firstLabel;
    private static String secondLabel;
    private static String thirdLabel;
    private static String barLabel;

    public static void setFirstLabel(String firstLabel){
        CombinedChartHelper.firstLabel = firstLabel;
    }
    public static void setSecondLabel(String secondLabel){
        CombinedChartHelper.secondLabel = secondLabel;
    }
    public static void setThirdLabel(String thirdLabel) {
        CombinedChartHelper.thirdLabel = thirdLabel;
    }
    public static void setBarLabel(String barLabel) {
        CombinedChartHelper.barLabel = barLabel;
    }

    /**
     * Draws one line against the right axis over bars against the left axis. The x values in
     * lineData and barData are used as indexes into dates for the axis labels, so dates must not
     * be empty.
     */
    public static void setupCombinedChart(Context context, CombinedChart combinedChart
            , final ArrayList<String> dates, ArrayList<Entry> lineData, ArrayList<BarEntry> barData){
        // 以下是设置图表外观
        combinedChart.setNoDataText("没有数据展示");// 设置空数据时显示的文字
        combinedChart.getDescription().setEnabled(false);// 设置图表描述
        combinedChart.setBackgroundColor(Color.WHITE);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        // With full-bar highlighting off, a tap highlights the single tapped value rather than a
        // whole stacked bar.
        combinedChart.setHighlightFullBarEnabled(false);

        Legend legend = combinedChart.getLegend();
        // The legend sits below the plot, centered, with its entries laid out in a row.
        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);// 设置图示是否换行，超出界限会隐藏显示折线。

        // x 轴按下标循环显示日期
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // The axis value is truncated to an int and wrapped with modulo. With 7 dates, x =
                // 8 shows dates.get(1), and x = -0.5 truncates to 0. An empty dates list makes the
                // modulo divide by zero.
                return dates.get((int) value % dates.size());
            }
        };

        // The marker is built with the same formatter instance that the x axis uses.
        DateElectricQuantityMarkerView mv = new DateElectricQuantityMarkerView(context, formatter);
        mv.setChartView(combinedChart); // For bounds control
        combinedChart.setMarker(mv); // Set the marker to the chart

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        // Granularity 1 keeps axis labels on whole x values, one label per date index.
        xAxis.setGranularity(1f);
        // Starting at -0.5 leaves room for the first bar: at width 0.9, a bar at x = 0 spans -0.45
        // to 0.45.
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setValueFormatter(formatter);

        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        // Adds headroom of 10 percent of the axis range above the highest value.
        rightAxis.setSpaceTop(10f);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        // Left axis labels are drawn outside the plot area; this axis carries the bars.
        leftAxis.setSpaceTop(10f);

        // lineData
        LineData d = new LineData();

        // The line plots against the right axis, so its scale does not depend on the bar values on
        // the left.
        LineDataSet set1 = new LineDataSet(lineData, firstLabel);
        set1.setColor(Color.parseColor("#B22222"));
        set1.setLineWidth(1f);
        set1.setCircleRadius(0f);//去掉数据点上的值
        set1.setMode(LineDataSet.Mode.LINEAR);
        set1.setDrawValues(false);// 去掉点
        set1.setValueFormatter(new DecimalValueFormatter());
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);

        d.addDataSet(set1);

        // barData
        BarDataSet barDataSet = new BarDataSet(barData, barLabel);
        // Bar colors are applied by entry index, cycling through ChartColors.BAR_COLORS.
        barDataSet.setColors(ChartColors.BAR_COLORS);
        barDataSet.setDrawValues(false);
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barD = new BarData(barDataSet);
        // Bar width is in x units, so 0.9 leaves a 0.1 gap between bars one index apart.
        barD.setBarWidth(0.9f);

        CombinedData cd = new CombinedData();
        cd.setData(d);
        // Both data objects are set before getXMax is read, so the maximum covers lines and bars.
        cd.setData(barD);

        // The right edge sits 0.25 past the largest x. With x values 0 to 6, the axis spans -0.5
        // to 6.25.
        xAxis.setAxisMaximum(cd.getXMax() + 0.25f);

        combinedChart.setData(cd);
        // Animates both axes over 2000 ms; invalidate then asks the view to redraw with the new
        // data.
        combinedChart.animateXY(2000, 2000);
        combinedChart.invalidate();
    }

    // 有两个折线图的情况
    public static void setupDoubleLineBarChart(Context context, CombinedChart combinedChart
            , final ArrayList<String> dates, ArrayList<Entry> lineData1, ArrayList<Entry> lineData2, ArrayList<BarEntry> barData){
        // 以下是设置图表外观
        combinedChart.setNoDataText("没有数据展示");// 设置空数据时显示的文字
        // Same layout as setupCombinedChart, but with two right-axis lines, a different marker
        // view and a fixed top for the bar axis.
        combinedChart.getDescription().setEnabled(false);// 设置图表描述
        combinedChart.setBackgroundColor(Color.WHITE);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setHighlightFullBarEnabled(false);

        Legend legend = combinedChart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);// 设置图示是否换行，超出界限会隐藏显示折线。

        // x 轴按下标循环显示日期
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Same wrapping date lookup as the single-line chart; dates must not be empty here
                // either.
                return dates.get((int) value % dates.size());
            }
        };

        // Uses MyMarkerCombinedView, built with the same formatter as the x axis, instead of the
        // marker the other two methods use.
        MyMarkerCombinedView mv = new MyMarkerCombinedView(context, formatter);
        mv.setChartView(combinedChart); // For bounds control
        combinedChart.setMarker(mv); // Set the marker to the chart

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setValueFormatter(formatter);

        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setSpaceTop(10f);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(10f);
        // Fixes the top of the left (bar) axis at 100 instead of deriving it from the bar values.
        leftAxis.setAxisMaximum(100f);

        // lineData
        LineData d = new LineData();

        // 浅绿色
        LineDataSet set1 = new LineDataSet(lineData1, firstLabel);
        set1.setColor(Color.parseColor("#458B00"));
        set1.setLineWidth(1f);
        set1.setCircleRadius(0f);//去掉数据点上的值
        set1.setMode(LineDataSet.Mode.LINEAR);
        set1.setDrawValues(false);// 去掉点
        set1.setValueFormatter(new DecimalValueFormatter());
        set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        d.addDataSet(set1);

        // 蓝色
        LineDataSet set2 = new LineDataSet(lineData2, secondLabel);
        set2.setColor(Color.parseColor("#00B2EE"));
        set2.setLineWidth(1f);
        set2.setCircleRadius(0f);//去掉数据点上的值
        set2.setMode(LineDataSet.Mode.LINEAR);
        set2.setDrawValues(false);// 去掉点
        set2.setValueFormatter(new DecimalValueFormatter());
        // Both lines share the right axis, so they are drawn on one common scale.
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        d.addDataSet(set2);

        // barData
        BarDataSet barDataSet = new BarDataSet(barData, barLabel);
        barDataSet.setColors(ChartColors.BAR_COLORS);
        barDataSet.setDrawValues(false);
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barD = new BarData(barDataSet);
        barD.setBarWidth(0.9f);

        CombinedData cd = new CombinedData();
        cd.setData(d);
        cd.setData(barD);

        // The range follows the same rule as the single-line chart: from -0.5 up to the largest x
        // plus 0.25.
        xAxis.setAxisMaximum(cd.getXMax() + 0.25f);

        combinedChart.setData(cd);
        combinedChart.animateXY(2000, 2000);
        combinedChart.invalidate();
    }

    // 三线图
    public static void setupTripleLineBarChart(Context context, CombinedChart combinedChart
            , final ArrayList<String> dates, ArrayList<Entry> lineData1, ArrayList<Entry> lineData2, ArrayList<Entry> lineData3, ArrayList<BarEntry> barData){
        // 以下是设置图表外观
        combinedChart.setNoDataText("没有数据展示");// 设置空数据时显示的文字
        // Draws three right-axis lines over left-axis bars. It uses the same marker type as
        // setupCombinedChart and leaves the axis maximum derived from the data.
        combinedChart.getDescription().setEnabled(false);// 设置图表描述
        combinedChart.setBackgroundColor(Color.WHITE);
        combinedChart.setDrawGridBackground(false);
        combinedChart.setDrawBarShadow(false);
        combinedChart.setHighlightFullBarEnabled(false);

        Legend legend = combinedChart.getLegend();
        legend.setWordWrapEnabled(true);
        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        legend.setDrawInside(false);// 设置图示是否换行，超出界限会隐藏显示折线。

        // x 轴按下标循环显示日期
        IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Wraps the index into dates exactly as the other two methods do.
                return dates.get((int) value % dates.size());
            }
        };

        DateElectricQuantityMarkerView mv = new DateElectricQuantityMarkerView(context, formatter);
        mv.setChartView(combinedChart); // For bounds control
        combinedChart.setMarker(mv); // Set the marker to the chart

        XAxis xAxis = combinedChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1f);
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setValueFormatter(formatter);

        YAxis rightAxis = combinedChart.getAxisRight();
        rightAxis.setDrawGridLines(false);
        rightAxis.setSpaceTop(10f);

        YAxis leftAxis = combinedChart.getAxisLeft();
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(10f);

        // lineData
        LineData d = new LineData();

        // Lines one to three take firstLabel, secondLabel and thirdLabel in that order, and all
        // depend on the right axis.
        LineDataSet lineDataSet1 = new LineDataSet(lineData1, firstLabel);
        lineDataSet1.setColor(Color.parseColor("#B22222"));
        lineDataSet1.setLineWidth(1f);
        lineDataSet1.setCircleRadius(0f);//去掉数据点上的值
        lineDataSet1.setMode(LineDataSet.Mode.LINEAR);
        lineDataSet1.setDrawValues(false);// 去掉点
        lineDataSet1.setValueFormatter(new DecimalValueFormatter());
        lineDataSet1.setAxisDependency(YAxis.AxisDependency.RIGHT);
        d.addDataSet(lineDataSet1);

        LineDataSet lineDataSet2 = new LineDataSet(lineData2, secondLabel);
        lineDataSet2.setColor(Color.parseColor("#00B2EE"));
        lineDataSet2.setLineWidth(1f);
        lineDataSet2.setCircleRadius(0f);//去掉数据点上的值
        lineDataSet2.setMode(LineDataSet.Mode.LINEAR);
        lineDataSet2.setDrawValues(false);// 去掉点
        lineDataSet2.setValueFormatter(new DecimalValueFormatter());
        lineDataSet2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        d.addDataSet(lineDataSet2);

        LineDataSet lineDataSet3 = new LineDataSet(lineData3, thirdLabel);
        lineDataSet3.setColor(Color.parseColor("#458B00"));
        lineDataSet3.setLineWidth(1f);
        lineDataSet3.setCircleRadius(0f);//去掉数据点上的值
        lineDataSet3.setMode(LineDataSet.Mode.LINEAR);
        lineDataSet3.setDrawValues(false);// 去掉点
        lineDataSet3.setValueFormatter(new DecimalValueFormatter());
        lineDataSet3.setAxisDependency(YAxis.AxisDependency.RIGHT);
        d.addDataSet(lineDataSet3);

        // barData
        BarDataSet barDataSet = new BarDataSet(barData, barLabel);
        barDataSet.setColors(ChartColors.BAR_COLORS);
        barDataSet.setDrawValues(false);
        // The bars stay on the left axis, apart from the three lines on the right.
        barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);

        BarData barD = new BarData(barDataSet);
        barD.setBarWidth(0.9f);

        CombinedData cd = new CombinedData();
        cd.setData(d);
        cd.setData(barD);

        // Read after both data objects are added, so the range covers the last line point or bar.
        xAxis.setAxisMaximum(cd.getXMax() + 0.25f);

        combinedChart.setData(cd);
        combinedChart.animateXY(2000, 2000);
        combinedChart.invalidate();
    }
}
