/*
 * Stand-in for the PAX GL comm helper's debug switch (com.pax.gl.commhelper.impl.GLCommDebug, no
 * registry serves it): at DEBUG_LEVEL_ALL the USB host logs the bytes it sends and receives.
 */
package com.pax.gl.commhelper.impl;

public class GLCommDebug {

    public enum EDebugLevel {
        DEBUG_LEVEL_ALL
    }

    static EDebugLevel level;

    public static void setDebugLevel(EDebugLevel debugLevel) {
        level = debugLevel;
    }
}
