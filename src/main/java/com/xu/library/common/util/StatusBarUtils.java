/*
 * Tints the activity's status bar from a colour resource on Android 5.0 and later; on older
 * versions it does nothing.
 */
package com.xu.library.common.util;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

/**
 * 状态栏颜色
 */
public class StatusBarUtils {

    /**
     * @param colorResId 颜色资源id，如R.color.white
     */
    public static void setColor(Activity activity, int colorResId) {
        // The translucent-status flag has to be cleared and the draw-system-bar-backgrounds flag
        // set, or setStatusBarColor has no visible effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
        }
    }
}
