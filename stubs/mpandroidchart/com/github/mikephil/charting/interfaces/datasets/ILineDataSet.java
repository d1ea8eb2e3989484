// Stand-in for MPAndroidChart's ILineDataSet: the element type of the app's line data-set lists.
// LineDataSet is the only implementation.
package com.github.mikephil.charting.interfaces.datasets;

public interface ILineDataSet {
}
