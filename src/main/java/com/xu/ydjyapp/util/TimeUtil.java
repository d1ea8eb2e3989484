package com.xu.ydjyapp.util;

public class TimeUtil {

    /**
     * The current time in milliseconds as text; it is sent unencoded in a URL, so it holds no
     * spaces.
     */
    public static String getCurrentTimestamp() {
        // The value is epoch milliseconds, so calls made a millisecond or more apart return
        // different text.
        return String.valueOf(System.currentTimeMillis());
    }
}
