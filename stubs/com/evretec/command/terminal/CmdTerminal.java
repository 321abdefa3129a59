/*
 * Stand-in for the terminal vendor's CmdTerminal (com.evretec.command.terminal; no registry
 * serves it): the hardware configuration; the terminal here has the device service's thermal
 * printer (type 1; 6 would mean none).
 */
package com.evretec.command.terminal;

import com.evretec.exception.SDKException;

public class CmdTerminal {
    private static final CmdTerminal INSTANCE = new CmdTerminal();

    public static class HardwareConfig {
        public int getPrinterType() {
            return 1;
        }
    }

    public static CmdTerminal getInstance() {
        return INSTANCE;
    }

    public HardwareConfig getHardwareConfig() throws SDKException {
        return new HardwareConfig();
    }
}
