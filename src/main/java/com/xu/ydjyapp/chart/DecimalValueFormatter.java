/*
 * Formats chart numbers, both data values and axis labels, with at most five fraction digits and
 * no trailing zeros: 12.50 becomes "12.5" and 3.0 becomes "3".
 */
package com.xu.ydjyapp.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class DecimalValueFormatter implements IAxisValueFormatter, IValueFormatter {
    /**
     * The '#' digits are optional, so integer parts longer than three digits still print in full.
     */
    private DecimalFormat decimalFormat = new DecimalFormat("###.#####");

    // 自定义格式化显示值
    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return decimalFormat.format(value);
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return decimalFormat.format(value);
    }
}
