package com.xu.ydjyapp.util;

/**
 * Colour palettes (ARGB) for the chart data sets.
 */
public class ChartColors {

    /**
     * The top byte of each value is 0xFF, so every colour is fully opaque.
     */
    public static final int[] BAR_COLORS = {
            0xFF3F8FD2, 0xFFF5A623, 0xFF7ED321, 0xFFD0021B, 0xFF9013FE, 0xFF50E3C2
    };

    /**
     * The first six entries are the BAR_COLORS in the same order, followed by two more.
     */
    public static final int[] PIE_COLORS = {
            0xFF3F8FD2, 0xFFF5A623, 0xFF7ED321, 0xFFD0021B, 0xFF9013FE, 0xFF50E3C2,
            0xFFF8E71C, 0xFF8B572A
    };
}
