// Stand-in for MPAndroidChart's ComponentBase: the on/off switch shared by the description, the
// axes and the legend.
package com.github.mikephil.charting.components;

public abstract class ComponentBase {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
