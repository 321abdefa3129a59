/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IInsertCardReader of the terminal's device
 * service (a vendor service no registry serves): the contact chip card reader. Hand-written in
 * the shape aidl generates; app and device service share one process, so asInterface hands back
 * the local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInsertCardReader extends IInterface {

    boolean isCardIn() throws RemoteException;

    /**
     * @return the card's answer to reset, or null when no chip answers
     */
    byte[] powerUp() throws RemoteException;

    boolean powerDown() throws RemoteException;

    abstract class Stub extends Binder implements IInsertCardReader {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IInsertCardReader";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IInsertCardReader gives null.
         */
        public static IInsertCardReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IInsertCardReader) {
                return (IInsertCardReader) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
