/*
 * Stand-in for the terminal vendor's MobileTraffic (com.evretec.smartposapi.device.traffic; no registry serves it): mobile data counters, read from android.net.TrafficStats.
 */
package com.evretec.smartposapi.device.traffic;

import android.net.TrafficStats;

public class MobileTraffic {

    public static long getRxBytes() {
        return Math.max(0, TrafficStats.getMobileRxBytes());
    }

    public static long getTxBytes() {
        return Math.max(0, TrafficStats.getMobileTxBytes());
    }
}
