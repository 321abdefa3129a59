/*
 * Stand-in for the terminal vendor's TerminalCommand (com.evretec.command.terminal; no registry
 * serves it). No secure processor answers here, so getTerminalInfo throws SDKException.
 */
package com.evretec.command.terminal;

import com.evretec.exception.SDKException;

public class TerminalCommand {
    private static final TerminalCommand INSTANCE = new TerminalCommand();

    public static TerminalCommand getInstance() {
        return INSTANCE;
    }

    public TerminalInfo getTerminalInfo() throws SDKException {
        throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
    }
}
