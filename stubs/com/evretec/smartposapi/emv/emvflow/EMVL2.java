/*
 * Stand-in for the terminal vendor's EMVL2 (com.evretec.smartposapi.emv.emvflow; no registry
 * serves it): whether its EMV flow is running; it never runs here.
 */
package com.evretec.smartposapi.emv.emvflow;

public class EMVL2 {
    private static final EMVL2 INSTANCE = new EMVL2();

    public static EMVL2 getInstance() {
        return INSTANCE;
    }

    public boolean getProcessState() {
        return false;
    }
}
