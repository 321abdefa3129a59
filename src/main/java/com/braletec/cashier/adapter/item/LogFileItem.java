package com.braletec.cashier.adapter.item;

/**
 * 日志文件（文件名、字节数）
 */
public class LogFileItem {
    private String name;
    private long size;

    public LogFileItem(String name, long size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
