/*
 * Stand-in for the terminal vendor's TerminalSerialNumberInfo (com.evretec.smartposapi.serialnumber; no registry serves it): the terminal's serial number as the secure
 * processor reports it, with the members SerialNumberOperation calls.
 */
package com.evretec.smartposapi.serialnumber;

public class TerminalSerialNumberInfo {
    private byte ret;
    private String sn;
    private String terminalModel;
    private byte[] random;

    public void setRet(byte ret) { this.ret = ret; }
    public void setSN(String sn) { this.sn = sn; }
    public void setTerminalModel(String model) { this.terminalModel = model; }
    public void setRandom(byte[] random) { this.random = random; }
}
