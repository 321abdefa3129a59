/*
 * Stand-in for the vendor's jatools CommuResult (no registry serves it): the outcome of one
 * SocketConnection step, with the members SocketConnection calls.
 */
package com.zenranor.jatools.commu;

public class CommuResult {
    private boolean result;
    private int reason;
    private String description;
    private byte[] receiveData;

    public boolean getResult() { return result; }
    public void setResult(boolean result) { this.result = result; }
    public int getReason() { return reason; }
    public void setReason(int reason) { this.reason = reason; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public byte[] getReceiveData() { return receiveData; }
    public void setReceiveData(byte[] receiveData) { this.receiveData = receiveData; }
}
