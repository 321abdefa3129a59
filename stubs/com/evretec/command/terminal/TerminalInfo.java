/*
 * Stand-in for the terminal vendor's TerminalInfo (com.evretec.command.terminal; no registry
 * serves it): the secure processor's type and firmware version.
 */
package com.evretec.command.terminal;

public class TerminalInfo {
    private final int type;
    private final int version;

    public TerminalInfo(int type, int version) {
        this.type = type;
        this.version = version;
    }

    public int getType() { return type; }
    public int getVersion() { return version; }
}
