// Stand-in for MPAndroidChart's ViewPortHandler: only the type, which the app's value formatter
// takes as its last parameter. The stand-in charts pass null.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
