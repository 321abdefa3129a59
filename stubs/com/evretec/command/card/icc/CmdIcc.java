/*
 * Stand-in for the terminal vendor's CmdIcc (com.evretec.command.card.icc; no registry serves
 * it): the chip card slot, carried by the slot of the device service stand-in
 * (com.zacloud.deviceservice): detect, power up (the card's ATR) and power down. That slot
 * exchanges no APDUs and there are no PSAM slots or contactless chip commands here: those throw
 * SDKException.
 */
package com.evretec.command.card.icc;

import android.os.RemoteException;

import com.evretec.exception.SDKException;
import com.zacloud.deviceservice.DeviceService;
import com.zacloud.deviceservice.aidl.IInsertCardReader;

public class CmdIcc {
    private static final CmdIcc INSTANCE = new CmdIcc();
    private static final byte SLOT_IC = 0;

    public static CmdIcc getInstance() {
        return INSTANCE;
    }

    static IInsertCardReader slot() throws SDKException {
        try {
            return IInsertCardReader.Stub.asInterface(DeviceService.getInstance().getInsertCardReader());
        } catch (RemoteException e) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0]);
        }
    }

    private static SDKException unsupported() {
        return new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0]);
    }

    /** {1} with a card in the slot, {0} without */
    public byte[] detectCard(byte timeout, int retries) throws SDKException {
        try {
            return new byte[] {(byte) (slot().isCardIn() ? 1 : 0)};
        } catch (RemoteException e) {
            throw unsupported();
        }
    }

    /** powers the card up and returns its ATR */
    public byte[] init(byte cardType) throws SDKException {
        if (cardType != SLOT_IC) {
            throw unsupported();
        }
        try {
            byte[] atr = slot().powerUp();
            if (atr == null) {
                throw unsupported();
            }
            return atr;
        } catch (RemoteException e) {
            throw unsupported();
        }
    }

    public boolean close(byte cardType) throws SDKException {
        if (cardType != SLOT_IC) {
            throw unsupported();
        }
        try {
            return slot().powerDown();
        } catch (RemoteException e) {
            throw unsupported();
        }
    }

    public byte[] isoCommand(byte cardType, byte[] apdu) throws SDKException {
        throw unsupported();
    }

    public byte[] samCommand(byte slot, byte lengthHigh, byte[] apdu) throws SDKException {
        throw unsupported();
    }

    public byte[] psamReset(byte initType, byte initMode) throws SDKException {
        throw unsupported();
    }

    public byte[] qrCode(byte index) throws SDKException {
        throw unsupported();
    }
}
