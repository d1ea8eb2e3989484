/*
 * Configures an MPAndroidChart PieChart as a solid pie without a hole. Values are converted to
 * percentages, slices are colored from a fixed palette, slice labels and value text are hidden,
 * and the legend sits at the top right. The legend title comes from a static label that
 * setPieLabel stores and setupPieChart reads, so it must be set first, and it stays in place for
 * later charts. The legend is styled after the data is set and the animation has started.
 */
package com.xu.ydjyapp.chart;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.xu.ydjyapp.util.ChartColors;

import java.util.ArrayList;

public class PieChartHelper {

    /**
     * Static and shared by every pie set up here; null until setPieLabel runs.
     */
    private static String pieLabel;

    public static void setPieLabel(String pieLabel) {
        PieChartHelper.pieLabel = pieLabel;
    }

    public static void setupPieChart(Context context, PieChart chart
            , ArrayList<PieEntry> entries){

        chart.setNoDataText("没有数据展示");// 设置空数据时显示的文字
        chart.setUsePercentValues(true);// 设置是否显示百分比
        chart.getDescription().setEnabled(false);// 设置图表描述
        // Extra padding in dp: 5 left, 10 top, 5 right and 5 bottom.
        chart.setExtraOffsets(5f, 10f, 5f, 5f);

        chart.setDragDecelerationFrictionCoef(0.95f);// 拖拽减速摩擦系数[0,1]，数值越小，摩擦系数越大

        chart.setDrawHoleEnabled(false);  //是否显示PieChart内部圆环(true:下面属性才有意义)
        chart.setHoleColor(Color.WHITE);//设置PieChart内部圆的颜色

        chart.setTransparentCircleColor(Color.WHITE);//设置PieChart内部透明圆与内部圆间距填充颜色
        chart.setTransparentCircleAlpha(110);//设置PieChart内部透明圆与内部圆间距的透明度[0~255]数值越小越透明
        chart.setHoleRadius(58f);//设置PieChart内部圆的半径
        chart.setTransparentCircleRadius(61f);//设置PieChart内部透明圆的半径
        chart.setDrawCenterText(true);//是否绘制PieChart内部中心文本（true：下面属性才有意义）

        chart.setRotationAngle(0f);// 初始旋转角度
        chart.setRotationEnabled(true);// 可以手动旋转
        chart.setHighlightPerTapEnabled(true);// 可以点击选择高亮

        PieDataSet dataSet = new PieDataSet(entries, pieLabel);// 输入数据(每届数据分配到扇形面积)
        dataSet.setSliceSpace(1f);//设置饼状Item之间的间隙
        dataSet.setSelectionShift(5f);// 设置饼图离圆心的距离(即突出显示时候距离)

        // Slice colors follow entry order, cycling through ChartColors.PIE_COLORS when there are
        // more entries than colors.
        dataSet.setColors(ChartColors.PIE_COLORS);

        PieData data = new PieData(dataSet);// 根据dataSet设置chart data
        data.setValueFormatter(new PercentFormatter());
        data.setDrawValues(false);// 设置是否显示数据实体(百分比，true:以下属性才有意义)
        data.setValueTextColor(Color.WHITE);// 设置数据(保留小数位)文字颜色

        chart.setData(data);

        chart.highlightValues((Highlight[]) null);// undo all highlights
        chart.setDrawEntryLabels(false);// 设置是否显示对应的实体标题
        chart.invalidate();// 刷新

        // Sweeps the slices into view over 2000 ms with ease-in-out easing.
        chart.animateY(2000, Easing.EasingOption.EaseInOutQuad);

        // 设置比例块--Item(图例)
        Legend l = chart.getLegend();
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);// 设置图例垂直方向的顶部
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);  //图例水平方向靠右

        // 图示的方向
        l.setOrientation(Legend.LegendOrientation.VERTICAL);
        l.setDrawInside(false);// 设置多行数据的时候是否允许换行
        l.setXEntrySpace(7f);
        // No vertical gap between legend rows and no y offset, so the vertical list sits close to
        // the top edge.
        l.setYEntrySpace(0f);
        l.setYOffset(0f);
    }
}
