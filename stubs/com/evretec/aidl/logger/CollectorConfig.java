/*
 * Stand-in for the terminal vendor's CollectorConfig (com.evretec.aidl.logger; no registry serves
 * it): where the log collector writes, with the member LogCollector calls.
 */
package com.evretec.aidl.logger;

public class CollectorConfig {
    private final String logPath;

    public CollectorConfig(String logPath) {
        this.logPath = logPath;
    }

    public String getLogPath() {
        return logPath;
    }
}
