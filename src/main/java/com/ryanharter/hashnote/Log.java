package com.ryanharter.hashnote;

/**
 * App-wide logging under one tag, so callers pass only the message.
 */
public class Log {

    public static final String TAG = "Hashnote";

    private Log() {}

    public static void e(String message, Throwable t) {
        android.util.Log.e(TAG, message, t);
    }

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }
}
