/*
 * Stand-in for the terminal vendor's TerminalManager (com.evretec.smartposapi.terminal; no registry serves it): what the secure processor tells of itself, and its
 * firmware update. No secure processor answers here: the queries throw SDKException and an
 * update ends in onError.
 */
package com.evretec.smartposapi.terminal;

import com.evretec.exception.SDKException;

import java.io.InputStream;

public class TerminalManager {
    private static final TerminalManager INSTANCE = new TerminalManager();

    public static class DeviceInfo {
        public String getSpliceVersion() {
            return "";
        }
    }

    public static TerminalManager getInstance() {
        return INSTANCE;
    }

    private static SDKException noAnswer() {
        return new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
    }

    public DeviceInfo getDeviceInfo() throws SDKException {
        throw noAnswer();
    }

    public byte[] getHardwareInfo() throws SDKException {
        throw noAnswer();
    }

    public String getProductCmd(byte item) throws SDKException {
        throw noAnswer();
    }

    public void updateApp(InputStream image, OnUpdateCallback callback) {
        callback.onError(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT, "no secure processor answers");
    }
}
