/*
 * Stand-in for the terminal vendor's AidlRFCard (com.evretec.mtdapos.aidl.card.rfcard; no registry serves it): the contactless card reader service, with the members RFCardBinder implements
 * and IdCardReader calls.
 */
package com.evretec.mtdapos.aidl.card.rfcard;

import android.os.IInterface;
import android.os.RemoteException;

public interface AidlRFCard extends IInterface {
    void notifyServiceCheckCard() throws RemoteException;

    boolean getNfcTechInfo(int[] techInfoList) throws RemoteException;

    byte[] getNfcVersionInfo() throws RemoteException;

    boolean powerOn(int cardType) throws RemoteException;

    boolean powerOff(int cardType) throws RemoteException;

    int halt() throws RemoteException;

    byte[] reset(int cardType) throws RemoteException;

    boolean isExist(int cardType) throws RemoteException;

    byte[] apduComm(int cardType, byte[] apdu) throws RemoteException;

    byte[] readData() throws RemoteException;

    boolean writeData(byte[] data) throws RemoteException;

    void checkCard(int timeout, AidlCheckRfCardListener listener) throws RemoteException;

    void stopCheckCard() throws RemoteException;
}
