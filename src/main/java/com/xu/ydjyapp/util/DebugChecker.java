/*
 * Reports whether the running app's ApplicationInfo flags include FLAG_DEBUGGABLE, returning false
 * if reading them throws.
 */
package com.xu.ydjyapp.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class DebugChecker  {

    public static boolean isDebuggable(Context context) {
        try {
            boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            return debuggable;
        }catch (Exception e){
            return false;
        }
    }
}
