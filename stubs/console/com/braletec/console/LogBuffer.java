/*
 * The terminal's log buffer (Android's logd) on the host: what the app writes with
 * android.util.Log (Robolectric's ShadowLog hands each entry here as "L/TAG: message") goes to a
 * file in logcat's threadtime format, one line for each line of the message, which the logcat
 * stand-in (stubs/bin/logcat) prints to whoever runs it (the app's LogcatHelper).
 */
package com.braletec.console;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LogBuffer extends PrintStream {
    private static final Pattern ENTRY = Pattern.compile("(?s)(?:.*? )?([VDIWEA])/(.+?): (.*)");

    private final int pid;
    private char level = 'I';
    private String tag = "System";

    LogBuffer(String file, int pid) throws IOException {
        super(new FileOutputStream(file, true), true, "UTF-8");
        this.pid = pid;
    }

    @Override
    public synchronized void println(String entry) {
        String message = entry;
        Matcher m = ENTRY.matcher(entry == null ? "" : entry);
        if (m.matches()) {
            level = m.group(1).charAt(0);
            tag = m.group(2);
            message = m.group(3);
        }
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date());
        int tid = (int) Thread.currentThread().getId();
        for (String line : String.valueOf(message).split("\n")) {
            super.println(String.format("%s %5d %5d %c %s: %s", time, pid, tid, level, tag, line));
        }
    }

    @Override
    public void println(Object x) {
        println(String.valueOf(x));
    }
}
