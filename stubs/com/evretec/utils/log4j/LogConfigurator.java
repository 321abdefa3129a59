/*
 * Stand-in for the terminal vendor's LogConfigurator (com.evretec.utils.log4j; no registry serves it): log file settings; the Logger here writes to android.util.Log,
 * so configure() only keeps them.
 */
package com.evretec.utils.log4j;

public class LogConfigurator {
    private String fileName;
    private int rootLevel;
    private long maxFileSize;
    private int maxBackupSize;
    private boolean useFileAppender;
    private final java.util.Map<String, Integer> levels = new java.util.HashMap<String, Integer>();

    public void setFileName(String fileName) { this.fileName = fileName; }
    public void setRootLevel(int level) { this.rootLevel = level; }
    public void setLevel(String loggerName, int level) { levels.put(loggerName, level); }
    public void setMaxFileSize(long size) { this.maxFileSize = size; }
    public void setMaxBackupSize(int count) { this.maxBackupSize = count; }
    public void setUseFileAppender(boolean use) { this.useFileAppender = use; }

    public void configure() {
    }
}
