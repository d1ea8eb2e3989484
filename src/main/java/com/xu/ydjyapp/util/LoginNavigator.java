package com.xu.ydjyapp.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities (BaseActivity adds itself in onCreate and removes itself in onDestroy)
 * so that log-in, log-out, exit and update can finish them all.
 */
public class LoginNavigator {

    private static final List<Activity> activities = new ArrayList<>();

    public static synchronized void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    public static synchronized void finishAllActivities() {
        // The loop runs over a copy, so a removeActivity call during the loop cannot disturb the
        // iteration.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // The list is cleared here too, so it is empty before the finished activities reach
        // onDestroy.
        activities.clear();
    }

    /**
     * Finishes every activity before the installer takes over (AppUpdater).
     */
    public static void reset() {
        finishAllActivities();
    }

    public static void exitApp() {
        finishAllActivities();
        // Killing the process also drops everything kept only in memory, including the cookie
        // session.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
