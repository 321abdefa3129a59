/*
 * Stand-in for the terminal vendor's AccessResult (com.evretec.smartposapi.terminal; no registry serves it): a status byte and data, with the members
 * SafetyCertification calls.
 */
package com.evretec.smartposapi.terminal;

public class AccessResult {
    private byte status;
    private byte[] data;

    public void setStatus(byte status) { this.status = status; }
    public void setData(byte[] data) { this.data = data; }
}
