/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IInsertCardReader, the contact slot (Front.slot).
 */
package com.zacloud.deviceservice;

import static com.zacloud.deviceservice.Front.LOCK;

import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.IInsertCardReader;

final class InsertCardReader extends IInsertCardReader.Stub {

    @Override
    public boolean isCardIn() throws RemoteException {
        synchronized (LOCK) {
            return Front.slot != null;
        }
    }

    @Override
    public byte[] powerUp() throws RemoteException {
        Card card;
        synchronized (LOCK) {
            card = Front.slot;
        }
        return card != null && !card.apps.isEmpty() ? Hex.fromHex(Card.ATR) : null;
    }

    @Override
    public boolean powerDown() throws RemoteException {
        return true;
    }
}
