/*
 * Stand-in for the terminal vendor's LogConfig (com.evretec.aidl.logger; no registry serves it):
 * one log source of the collector (its type and file), with the members LogCollector and
 * LogConfigList call.
 */
package com.evretec.aidl.logger;

public class LogConfig implements Cloneable {
    private final int collectorType;
    private final String path;

    public LogConfig(int collectorType, String path) {
        this.collectorType = collectorType;
        this.path = path;
    }

    public int getCollectorType() {
        return collectorType;
    }

    public String getPath() {
        return path;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
