/*
 * Stand-in for the terminal vendor's MACResult (com.evretec.smartposapi.ped; no registry serves it): a MAC the PIN pad computed, with the member PedCommand calls.
 */
package com.evretec.smartposapi.ped;

public class MACResult {
    private String mac;

    public void setMAC(String mac) { this.mac = mac; }
}
