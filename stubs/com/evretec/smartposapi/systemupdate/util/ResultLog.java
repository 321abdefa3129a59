/*
 * Stand-in for the terminal vendor's ResultLog (com.evretec.smartposapi.systemupdate.util; no registry serves it): the outcome of one download or update, with the members
 * SysUpdateByProManager calls.
 */
package com.evretec.smartposapi.systemupdate.util;

public class ResultLog {
    private String jobid;
    private String programid;
    private String type;
    private String version;
    private String result;
    private String begintime;
    private String endtime;
    private String savePath;
    private String fileType;

    public String getProgramid() { return programid; }
    public String getType() { return type; }
    public String getVersion() { return version; }
    public String getResult() { return result; }
    public String getSavePath() { return savePath; }
    public String getFileType() { return fileType; }
    public void setJobid(String jobid) { this.jobid = jobid; }
    public void setProgramid(String programid) { this.programid = programid; }
    public void setType(String type) { this.type = type; }
    public void setVersion(String version) { this.version = version; }
    public void setResult(String result) { this.result = result; }
    public void setBegintime(String begintime) { this.begintime = begintime; }
    public void setEndtime(String endtime) { this.endtime = endtime; }
    public void setSavePath(String savePath) { this.savePath = savePath; }
}
