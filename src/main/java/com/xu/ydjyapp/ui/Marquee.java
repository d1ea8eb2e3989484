/*
 * TextView whose isFocused always reports true, so a marquee set on it keeps scrolling even when
 * the view does not hold focus.
 */
package com.xu.ydjyapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 自定义控件的代码实现
 */

public class Marquee extends TextView {

    public Marquee(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public Marquee(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Marquee(Context context) {
        super(context);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

}
