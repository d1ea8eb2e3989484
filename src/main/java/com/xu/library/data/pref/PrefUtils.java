package com.xu.library.data.pref;

public class PrefUtils {

    /**
     * This single serializer instance is shared by every read and write. fromJson parses stored strings
     * and toJson produces them.
     */
    public static com.google.gson.Gson json = new com.google.gson.Gson();

    static <T> void checkInterface(Class<T> clazz) {
        if (!clazz.isInterface()) {
            throw new IllegalArgumentException("Only interface endpoint definitions are supported.");
        }

        // Interfaces that extend others are rejected along with non-interfaces.
        if (clazz.getInterfaces().length > 0) {
            throw new IllegalArgumentException("Interface definitions must not extend other interfaces.");
        }
    }

    private PrefUtils() {
    }

    // 不输出日志
    public static void log(String message) {
    }
}
