/*
 * Stand-in for the terminal vendor's Strategy (com.evretec.smartposapi.systemupdate.util; no registry serves it): one update task from the MTMS server, with the members
 * SysUpdateByProManager calls.
 */
package com.evretec.smartposapi.systemupdate.util;

public class Strategy {
    private String id;
    private String jobid;
    private String type;
    private String programid;
    private String status;
    private String upParamFlag;
    private String upParamVsn;
    private String upVsnFlag;
    private String version;
    private String md5;
    private String upMediaFlag;
    private String upMediaVsn;
    private String mirrors;
    private String mirrorsBackup;
    private String downloaded;
    private String savepath;
    private String filename;

    public String getId() { return id; }
    public String getJobid() { return jobid; }
    public String getType() { return type; }
    public String getProgramid() { return programid; }
    public String getStatus() { return status; }
    public String getVersion() { return version; }
    public String getMd5() { return md5; }
    public String getUpMediaFlag() { return upMediaFlag; }
    public String getUpMediaVsn() { return upMediaVsn; }
    public String getMirrors() { return mirrors; }
    public String getDownloaded() { return downloaded; }
    public String getSavepath() { return savepath; }
    public String getFilename() { return filename; }
    public void setType(String type) { this.type = type; }
    public void setProgramid(String programid) { this.programid = programid; }
    public void setStatus(String status) { this.status = status; }
    public void setUpParamFlag(String upParamFlag) { this.upParamFlag = upParamFlag; }
    public void setUpParamVsn(String upParamVsn) { this.upParamVsn = upParamVsn; }
    public void setUpVsnFlag(String upVsnFlag) { this.upVsnFlag = upVsnFlag; }
    public void setVersion(String version) { this.version = version; }
    public void setMd5(String md5) { this.md5 = md5; }
    public void setUpMediaFlag(String upMediaFlag) { this.upMediaFlag = upMediaFlag; }
    public void setUpMediaVsn(String upMediaVsn) { this.upMediaVsn = upMediaVsn; }
    public void setMirrors(String mirrors) { this.mirrors = mirrors; }
    public void setMirrorsBackup(String mirrorsBackup) { this.mirrorsBackup = mirrorsBackup; }
    public void setDownloaded(String downloaded) { this.downloaded = downloaded; }
    public void setSavepath(String savepath) { this.savepath = savepath; }
    public void setFilename(String filename) { this.filename = filename; }
}
