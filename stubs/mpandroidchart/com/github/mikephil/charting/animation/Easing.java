// Stand-in for MPAndroidChart's Easing: only the easing names the app passes to the chart
// animations. The stand-in charts draw the final state at once.
package com.github.mikephil.charting.animation;

public class Easing {

    public enum EasingOption {
        /**
         * Only two of the library's options.
         */
        Linear, EaseInOutQuad
    }
}
