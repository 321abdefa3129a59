/*
 * Stand-in for the terminal vendor's AppInfo (com.evretec.smartposapi.systemupdate.util; no registry serves it): a program installed on the terminal, with the members SysUpdateByProManager
 * calls.
 */
package com.evretec.smartposapi.systemupdate.util;

public class AppInfo {
    private String programid;
    private String type;
    private String pkgname;
    private String version;
    private String mediaVersion;
    private String status;

    public String getProgramid() { return programid; }
    public String getType() { return type; }
    public void setProgramid(String programid) { this.programid = programid; }
    public void setType(String type) { this.type = type; }
    public void setPkgname(String pkgname) { this.pkgname = pkgname; }
    public void setVersion(String version) { this.version = version; }
    public void setMediaVersion(String mediaVersion) { this.mediaVersion = mediaVersion; }
    public void setStatus(String status) { this.status = status; }
}
