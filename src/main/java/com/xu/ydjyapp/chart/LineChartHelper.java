/*
 * Configures an MPAndroidChart LineChart for one or two series. A shared private styling step sets
 * touch, axes and legend, then each public method builds its line sets, loads them and animates.
 * Legend texts come from static labels that the setters store and both setup methods read. They
 * must therefore be set before a setup call, and they carry over to later charts.
 */
package com.xu.ydjyapp.chart;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;

public class LineChartHelper {

    /**
     * Static, so the labels are shared by every chart this class sets up; each is null until its
     * setter runs.
     */
    private static String firstLabel;
    private static String secondLabel;

    public static void setFirstLabel(String firstLabel){
        LineChartHelper.firstLabel = firstLabel;
    }
    public static void setSecondLabel(String secondLabel){
        LineChartHelper.secondLabel = secondLabel;
    }

    /**
     * Plots one red series from yVals against the left axis, the only y axis that styleLineChart
     * leaves enabled.
     */
    public static void setupLineChart(Context context, LineChart lineChart
                    , final ArrayList<String> dates, ArrayList<Entry> yVals){
        // 样式修改
        styleLineChart(context, lineChart);

        // Line data
        LineDataSet set = new LineDataSet(yVals, firstLabel);

        set.setColor(Color.RED);
        set.setCircleColor(Color.RED);

        // With values off, no number is drawn beside each point, while the point circles still use
        // the circle color.
        set.setDrawValues(false);//去掉数据点上的原点

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set);

        LineData lineData = new LineData(dataSets);

        lineChart.setData(lineData);
        // Runs a 2000 ms linear animation on each axis before the redraw request.
        lineChart.animateY(2000,Easing.EasingOption.Linear);
        lineChart.animateX(2000,Easing.EasingOption.Linear);
        lineChart.invalidate();
    }

    // 双线图表
    public static void setupTwoLineChart(Context context, LineChart lineChart,
                                      final ArrayList<String> dates, ArrayList<Entry> yVals1, ArrayList<Entry> yVals2){
        // 样式修改
        styleLineChart(context, lineChart);

        // Line data
        LineDataSet set1 = new LineDataSet(yVals1, firstLabel);

        // The first series is solid red and labelled with firstLabel.
        set1.setColor(Color.RED);
        set1.setCircleColor(Color.RED);
        set1.setDrawValues(false);//去掉数据点上的原点

        LineDataSet set2 = new LineDataSet(yVals2, secondLabel);
        // Dash length 10, gap 10 and phase 0, which sets the second series apart from the solid
        // first one.
        set2.enableDashedLine(10f,10f,0f);//设置虚线
        set2.setColor(Color.parseColor("#66CDAA"));
        set2.setCircleColor(Color.parseColor("#66CDAA"));
        set2.setDrawValues(false);// 去掉实心点


        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);

        LineData lineData = new LineData(dataSets);

        lineChart.setData(lineData);

        // Same 2000 ms linear animation on both axes as the single-series chart.
        lineChart.animateY(2000,Easing.EasingOption.Linear);
        lineChart.animateX(2000,Easing.EasingOption.Linear);

        lineChart.invalidate();
    }

    // 折线图的公共样式
    private static void styleLineChart(Context context, LineChart lineChart){
        // enable touch gestures
        lineChart.setTouchEnabled(true);

        // disable scaling
        lineChart.setScaleEnabled(false);

        // 修改legend的显示格式
        Legend l = lineChart.getLegend();
        // The LINE form makes each legend key a short line segment.
        l.setForm(Legend.LegendForm.LINE);  //图示形状

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.parseColor("#66CDAA"));
        xAxis.setAxisLineWidth(5f);
        xAxis.setDrawGridLines(false);
        xAxis.setEnabled(true);

        // get the leftaxis
        YAxis leftAxis = lineChart.getAxisLeft();
        leftAxis.setAxisLineColor(Color.parseColor("#66CDAA"));
        leftAxis.setAxisLineWidth(5f);
        // Grid lines are off on both visible axes, leaving only the axis lines and the series.
        leftAxis.setDrawGridLines(false);


        // disable right y-axis
        YAxis rightAxis = lineChart.getAxisRight();
        // With the right axis off, both series plot against the left axis, which is the default
        // dependency of a data set.
        rightAxis.setEnabled(false);
    }

}
