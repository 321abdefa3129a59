/*
 * Stand-in for the terminal vendor's CommonConfig (com.evretec.smartposapi.systemupdate.util; no registry serves it): the MTMS server (host:port) the next exchanges go to.
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

public class CommonConfig {
    private static String server = "";

    public static synchronized void refresh(Context context, String hostPort) {
        server = hostPort;
    }

    public static void mtmsInited() {
    }

    public static synchronized String getServer() {
        return server;
    }
}
