// Stand-in for MPAndroidChart's IBarDataSet: the element type of the app's bar data-set lists.
// BarDataSet is the only implementation.
package com.github.mikephil.charting.interfaces.datasets;

public interface IBarDataSet {
}
