/*
 * Writes one string into a private SharedPreferences file; apply saves it to disk asynchronously,
 * so the caller is not blocked.
 */
package com.xu.library.common.util;

import android.content.Context;

/**
 * SharedPreferences读写
 */
public class SharedPreferencesUtils {

    public static void saveString(Context context, String fileName, String key, String value) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
