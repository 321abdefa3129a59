/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IPinpad of the terminal's device service
 * (a vendor service no registry serves): the PIN pad with its main and work keys. Hand-written in
 * the shape aidl generates; app and device service share one process, so asInterface hands back
 * the local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPinpad extends IInterface {

    /**
     * Shows the PIN entry. Bundle: isOnline, panBlock (8 bytes), pinLimit (allowed lengths), timeout (s).
     */
    void startPinInput(int keyId, Bundle param, PinInputListener listener) throws RemoteException;

    void stopPinInput() throws RemoteException;

    String getLastError() throws RemoteException;

    /**
     * Loads a main key in clear.
     * @param checkValue first bytes of the key encrypting zeros, or null
     */
    boolean loadMainKey(int keyId, byte[] key, byte[] checkValue) throws RemoteException;

    /**
     * Loads a work key sent encrypted under a main key.
     * @param keyType 1 MAC key, 2 PIN key, 3 data key
     */
    boolean loadWorkKey(int keyType, int mkId, int wkId, byte[] key, byte[] checkValue) throws RemoteException;

    /**
     * @return the 8 byte MAC of the data under the MAC key
     */
    byte[] calcMAC(int keyId, byte[] data) throws RemoteException;

    TusnData getTUSN(int mode, byte[] random) throws RemoteException;

    abstract class Stub extends Binder implements IPinpad {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IPinpad";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IPinpad gives null.
         */
        public static IPinpad asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IPinpad) {
                return (IPinpad) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
