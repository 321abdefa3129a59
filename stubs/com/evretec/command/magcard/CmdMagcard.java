/*
 * Stand-in for the terminal vendor's CmdMagcard (com.evretec.command.magcard; no registry serves
 * it): card presence in the chip slot and the contactless field of the device service stand-in
 * (com.zacloud.deviceservice), and the magnetic reader's on/off switch (a no-op here).
 */
package com.evretec.command.magcard;

import android.os.RemoteException;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.RFSearchResult;
import com.zacloud.deviceservice.DeviceService;
import com.zacloud.deviceservice.aidl.IInsertCardReader;
import com.zacloud.deviceservice.aidl.IRFCardReader;

public class CmdMagcard {
    private static final CmdMagcard INSTANCE = new CmdMagcard();

    public static CmdMagcard getInstance() {
        return INSTANCE;
    }

    /** 1 with a card in the chip slot, 0 without */
    public int getInsertCardStatus() throws SDKException {
        try {
            return IInsertCardReader.Stub.asInterface(DeviceService.getInstance().getInsertCardReader())
                    .isCardIn() ? 1 : 0;
        } catch (RemoteException e) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0]);
        }
    }

    /** the card in the contactless field, null when there is none */
    public RFSearchResult getRFCardStatus() throws SDKException {
        try {
            return IRFCardReader.Stub.asInterface(DeviceService.getInstance().getRFCardReader()).isExist()
                    ? new RFSearchResult() : null;
        } catch (RemoteException e) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0]);
        }
    }

    /** The device service's magnetic reader reads whenever a swipe is awaited; nothing to switch. */
    public void openMagCardReader() throws SDKException {
    }

    public void colsedMagCardReader() throws SDKException {
    }
}
