/*
 * Stand-in for the terminal vendor's SPUtiils (com.evretec.utils; no registry serves it): strings kept in the app's shared preferences, with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

import android.content.Context;

public class SPUtiils {
    private static final String FILE = "evretec_sp";

    public static Object getParam(Context context, String key, String def) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString(key, def);
    }

    public static void setParam(Context context, String key, String value) {
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
