/*
 * Stand-in for the terminal vendor's CommandResponse (com.evretec.command.j; no registry serves
 * it): a reply of the secure processor in its main mode: reply code, type and data.
 */
package com.evretec.command.j;

public class CommandResponse {
    private final String rspCode;
    private final byte type;
    private final byte[] data;

    public CommandResponse(String rspCode, byte type, byte[] data) {
        this.rspCode = rspCode;
        this.type = type;
        this.data = data;
    }

    public String getRspCode() { return rspCode; }
    public byte getType() { return type; }
    public byte[] getData() { return data; }
    public byte[] getPassthroughData() { return data; }
}
