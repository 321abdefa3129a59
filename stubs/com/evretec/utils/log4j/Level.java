/*
 * Stand-in for the terminal vendor's Level (com.evretec.utils.log4j; no registry serves it): log levels, as android.util.Log's priorities.
 */
package com.evretec.utils.log4j;

public class Level {
    public static final int DEBUG = android.util.Log.DEBUG;
    public static final int ERROR = android.util.Log.ERROR;
}
