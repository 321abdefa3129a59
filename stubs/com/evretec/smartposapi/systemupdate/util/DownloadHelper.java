/*
 * Stand-in for the terminal vendor's DownloadHelper (com.evretec.smartposapi.systemupdate.util; no registry serves it): fetches one update file from a mirror. Its transfer protocol is the
 * vendor's own and is not known here: it connects, but asks for nothing (send fails).
 */
package com.evretec.smartposapi.systemupdate.util;

import android.content.Context;

import com.evretec.smartposapi.systemupdate.OnSysUpdateCallback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DownloadHelper {
    private final String ip;
    private final int port;
    private final int timeout;

    public DownloadHelper(String ip, int port, int timeout, Strategy strategy, Context context,
                          OnSysUpdateCallback callback) {
        this.ip = ip;
        this.port = port;
        this.timeout = timeout;
    }

    public boolean connect() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(ip, port), timeout);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean send() {
        return false;
    }

    /** "1": not downloaded */
    public ResultLog receive() {
        ResultLog log = new ResultLog();
        log.setResult("1");
        return log;
    }
}
