/*
 * Stand-in for the terminal vendor's TerminalResoponse (com.evretec.command; no registry serves
 * it): the secure processor's reply code ("00" = OK) and data.
 */
package com.evretec.command;

public class TerminalResoponse {
    private final String code;
    private final byte[] data;

    public TerminalResoponse(String code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() { return code; }
    public byte[] getData() { return data; }
}
