/*
 * Stand-in for the terminal vendor's Logger (com.evretec.utils.log4j; no registry serves it): a named logger writing through android.util.Log.
 */
package com.evretec.utils.log4j;

public class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    public static Logger getLogger(Class<?> c) {
        return new Logger(c.getSimpleName());
    }

    public void debug(String msg) {
        android.util.Log.d(tag, msg);
    }

    public void info(String msg) {
        android.util.Log.i(tag, msg);
    }

    public void warn(String msg) {
        android.util.Log.w(tag, msg);
    }

    public void error(String msg) {
        android.util.Log.e(tag, msg);
    }

    public void error(Throwable t) {
        android.util.Log.e(tag, String.valueOf(t), t);
    }

    public void error(String msg, Throwable t) {
        android.util.Log.e(tag, msg, t);
    }
}
