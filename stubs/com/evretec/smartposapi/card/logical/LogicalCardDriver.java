/*
 * Stand-in for the terminal vendor's LogicalCardDriver (com.evretec.smartposapi.card.logical; no registry serves it): the SLE4442 memory card driver. The device
 * service stand-in holds chip and Mifare cards only, so no 4442 card is ever found: searchCard
 * answers 0 (2 would be a 4442 card), powering up fails and nothing is read, written or verified.
 */
package com.evretec.smartposapi.card.logical;

import com.evretec.exception.SDKException;

public class LogicalCardDriver {
    private static final LogicalCardDriver INSTANCE = new LogicalCardDriver();

    public static LogicalCardDriver getInstance() {
        return INSTANCE;
    }

    public byte searchCard() throws SDKException {
        return 0;
    }

    public int powerUp() throws SDKException {
        return -1;
    }

    public int powerDown(byte slot) throws SDKException {
        return 0;
    }

    public byte[] read(byte slot, byte zone, int address, int length) throws SDKException {
        return null;
    }

    public boolean write(byte slot, byte zone, int address, byte[] data) throws SDKException {
        return false;
    }

    public boolean certification(byte slot, byte zone, byte[] password) throws SDKException {
        return false;
    }
}
