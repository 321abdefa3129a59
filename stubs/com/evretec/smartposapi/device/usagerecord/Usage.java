/*
 * Stand-in for the terminal vendor's Usage (com.evretec.smartposapi.device.usagerecord; no registry serves it): a usage count of a package, with the members the bundled
 * usage record classes call.
 */
package com.evretec.smartposapi.device.usagerecord;

public class Usage {
    private final String packageName;
    private int number;

    public Usage(String packageName, int number) {
        this.packageName = packageName;
        this.number = number;
    }

    public String getPackageName() { return packageName; }
    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }

    @Override
    public String toString() {
        return packageName + "=" + number;
    }
}
