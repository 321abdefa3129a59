/*
 * Stand-in for the terminal vendor's NfcDriver (com.evretec.smartposapi.card.rf; no registry serves it): the contactless reader, carried by the reader of the device service
 * stand-in (com.zacloud.deviceservice): search (the card type it reports), presence, power off.
 * That reader exchanges no APDUs, so nfcComm answers code -1.
 */
package com.evretec.smartposapi.card.rf;

import android.os.RemoteException;

import com.evretec.exception.SDKException;
import com.zacloud.deviceservice.DeviceService;
import com.zacloud.deviceservice.aidl.IRFCardReader;
import com.zacloud.deviceservice.aidl.RFSearchListener;

public class NfcDriver {
    private static final NfcDriver INSTANCE = new NfcDriver();

    public static NfcDriver getInstance() {
        return INSTANCE;
    }

    private static IRFCardReader reader() throws RemoteException {
        return IRFCardReader.Stub.asInterface(DeviceService.getInstance().getRFCardReader());
    }

    /** Reports the next card held to the reader; the device's search has no timeout of its own. */
    public void checkCard(int timeout, final NfcSearchCallback callback) {
        try {
            reader().searchCard(new RFSearchListener.Stub() {
                @Override
                public void onCardPass(int cardType) {
                    callback.onSearchResult(0, cardType, null, null, null);
                }

                @Override
                public void onFail(int error, String message) {
                    callback.onSearchResult(-1, 0, null, null, null);
                }
            });
        } catch (RemoteException e) {
            callback.onSearchResult(-1, 0, null, null, null);
        }
    }

    public void stopSearch(byte cardType) {
        try {
            reader().stopSearch();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public boolean nfcCardexist(byte cardType) throws SDKException {
        try {
            return reader().isExist();
        } catch (RemoteException e) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0]);
        }
    }

    public NfcCommInfo nfcComm(byte cardType, byte[] apdu) throws SDKException {
        return new NfcCommInfo(-1, null);
    }

    public boolean nfcPowerOff(byte cardType) throws SDKException {
        return true;
    }
}
