/*
 * Stand-in for the terminal vendor's UpdateAppInfo (com.evretec.smartposapi.systemupdate; no registry serves it): one update the MTMS server offers, with the members SysUpdateByProManager
 * calls.
 */
package com.evretec.smartposapi.systemupdate;

public class UpdateAppInfo {
    private String programid;
    private String oldVer;
    private String newVer;
    private double downloadSize;

    public void setProgramid(String programid) { this.programid = programid; }
    public void setOldVer(String oldVer) { this.oldVer = oldVer; }
    public void setNewVer(String newVer) { this.newVer = newVer; }
    public void setDownloadSize(double downloadSize) { this.downloadSize = downloadSize; }
}
