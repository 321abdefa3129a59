/*
 * Stand-in for the terminal vendor's contactless card search callback (com.evretec.mtdapos.aidl.card.rfcard.AidlCheckRfCardListener; no registry serves it), in the
 * shape of an AIDL interface. No process here serves it from outside, so asInterface takes only a
 * binder of this process.
 */
package com.evretec.mtdapos.aidl.card.rfcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface AidlCheckRfCardListener extends IInterface {

    void onFindRFCard(int ret, int cardType, byte[] serialNumber, byte[] atqa, byte[] info) throws RemoteException;

    abstract class Stub extends Binder implements AidlCheckRfCardListener {
        private static final String DESCRIPTOR = "com.evretec.mtdapos.aidl.card.rfcard.AidlCheckRfCardListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static AidlCheckRfCardListener asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof AidlCheckRfCardListener ? (AidlCheckRfCardListener) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
