/*
 * Stand-in for the terminal vendor's com.evretec.aidl.command.TransferResult (no registry serves
 * it): the outcome of one frame exchange over the secure processor's serial line (0 = done) and
 * the reply's data.
 */
package com.evretec.aidl.command;

public class TransferResult {
    private int executeId;
    private byte[] data;

    public int getExecuteId() { return executeId; }
    public void setExecuteId(int executeId) { this.executeId = executeId; }
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data; }
}
