/*
 * Stand-in for the terminal vendor's Log (com.evretec.utils; no registry serves it): logging through android.util.Log, with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

public class Log {
    private static final String TAG = "evretec";

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
