// Stand-in for MPAndroidChart's Description: the app only turns it off, and gives it no text.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
