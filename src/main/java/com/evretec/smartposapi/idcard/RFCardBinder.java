/*
 * Adapts the AidlRFCard service interface onto NfcDriver so remote clients can detect contactless
 * cards, exchange APDUs with them and power them off. Driver SDKExceptions are printed and turned
 * into return values of false or an empty array, so none crosses the interface. Card search is
 * asynchronous: checkCard gives the driver a callback that relays each result to the client's
 * listener, and stopCheckCard cancels the search.
 */
package com.evretec.smartposapi.idcard;

import android.os.IBinder;
import android.os.RemoteException;

import com.evretec.exception.SDKException;
import com.evretec.mtdapos.aidl.card.rfcard.AidlCheckRfCardListener;
import com.evretec.mtdapos.aidl.card.rfcard.AidlRFCard;
import com.evretec.smartposapi.card.rf.NfcCommInfo;
import com.evretec.smartposapi.card.rf.NfcDriver;
import com.evretec.smartposapi.card.rf.NfcSearchCallback;

public class RFCardBinder implements AidlRFCard {

    @Override
    @Deprecated
    public void notifyServiceCheckCard() throws RemoteException {

    }

    @Override
    @Deprecated
    public boolean getNfcTechInfo(int[] techInfoList) throws RemoteException {
        return true;
    }

    @Override
    @Deprecated
    public byte[] getNfcVersionInfo() throws RemoteException {
        return null;
    }

    @Override
    public boolean powerOn(int cardType) throws RemoteException {
        return true;
    }

    /**
     * The int card type is narrowed to a byte for the driver, so values outside byte range wrap
     * around.
     */
    @Override
    public boolean powerOff(int cardType) throws RemoteException {
        try {
            return NfcDriver.getInstance().nfcPowerOff((byte) cardType);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public int halt() throws RemoteException {
        return 0;
    }

    @Override
    public byte[] reset(int cardType) throws RemoteException {
        return new byte[0];
    }

    @Override
    public boolean isExist(int cardType) throws RemoteException {
        try {
            return NfcDriver.getInstance().nfcCardexist((byte) cardType);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the response data only when the driver reports code 0. Any other code, or a driver
     * exception, yields a zero-length array, so callers detect failure by its length.
     */
    @Override
    public byte[] apduComm(int cardType, byte[] pbuffer) throws RemoteException {
        try {
            NfcCommInfo info = NfcDriver.getInstance().nfcComm((byte) cardType, pbuffer);
            if(info.getCode()==0){
                return info.getData();
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    @Deprecated
    public byte[] readData() throws RemoteException {
        return null;
    }

    @Override
    @Deprecated
    public boolean writeData(byte[] pbuffer) throws RemoteException {
        return true;
    }

    @Override
    public void checkCard(int timeout, final AidlCheckRfCardListener listener) throws RemoteException {
        NfcDriver.getInstance().checkCard(timeout, new NfcSearchCallback() {
            @Override
            public void onSearchResult(int code, int cardType, byte[] uid, byte[] atr, byte[] ssakFlag) {

                // Driver card type 0x11 is reported to the client as 0x24; other types, and the
                // uid, atr and ssakFlag data, pass through unchanged.
                int cardT = cardType;
                if(cardType == 0x11){
                    cardT = 0x24;
                }
                try {
                    // A RemoteException from the client's listener is printed and dropped, so a
                    // failing client does not propagate into the driver's callback.
                    listener.onFindRFCard(code,cardT,uid,atr,ssakFlag);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void stopCheckCard() throws RemoteException {
        NfcDriver.getInstance().stopSearch((byte) 1);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
