/*
 * Stand-in for the terminal vendor's SystemInfo (com.evretec.command.system; no registry serves
 * it): memory and storage figures of this machine, in MB as "free/total".
 */
package com.evretec.command.system;

import android.os.Environment;
import android.os.StatFs;

public class SystemInfo {
    private static final SystemInfo INSTANCE = new SystemInfo();

    public static SystemInfo getInstance() {
        return INSTANCE;
    }

    public String getRamStatus() {
        Runtime rt = Runtime.getRuntime();
        return rt.freeMemory() / 1048576 + "/" + rt.totalMemory() / 1048576;
    }

    public String getStorageSpace() {
        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        return fs.getAvailableBytes() / 1048576 + "/" + fs.getTotalBytes() / 1048576;
    }
}
