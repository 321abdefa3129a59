/*
 * Stand-in for the terminal vendor's SoSDKManager (com.evretec; no registry serves it): the terminal's system service "SoSDKService", with the member
 * TerminalMessage calls; this machine has no MEID.
 */
package com.evretec;

public class SoSDKManager {

    public String getMEID() {
        return "";
    }
}
