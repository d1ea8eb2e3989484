/*
 * Measures and empties the app's internal and external cache directories. getTotalCacheSize adds
 * up both trees through the recursive getFolderSize, and clearAllCache empties both through the
 * recursive deleteContents. formatSize turns a byte count into text with two decimals. Either
 * directory may be null, for example when external storage is unavailable, and both recursive
 * helpers treat null as empty.
 */
package com.xu.library.common.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 应用缓存（内部缓存目录和外部缓存目录）的大小计算与清除
 */
public class CacheManager {

    /**
     * @return 缓存总大小，单位字节
     */
    public static long getTotalCacheSize(Context context) {
        return getFolderSize(context.getCacheDir()) + getFolderSize(context.getExternalCacheDir());
    }

    /**
     * 清除内部缓存目录和外部缓存目录中的文件
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    /**
     * 格式化大小，如 1.20MB
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        // Divides by 1024 once per step and stops at TB. For example, 2048 bytes gives 2.0 after
        // one step with unit 0, printed as 2.00KB; 1,572,864 gives 1536, then 1.5, printed as
        // 1.50MB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal separator a dot whatever the device locale is.
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    private static long getFolderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null for an unreadable folder or on an I/O error; such a folder counts
        // as zero bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFolderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied before they are deleted because File.delete removes only an
            // empty directory; the top directory passed in is itself kept.
            deleteContents(child);
            child.delete();
        }
    }
}
