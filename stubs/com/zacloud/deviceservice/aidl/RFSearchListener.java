/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.RFSearchListener of the terminal's device
 * service (a vendor service no registry serves): result of IRFCardReader.searchCard. Implemented
 * by the app (new RFSearchListener.Stub(){...}) and called by the device. Hand-written in the
 * shape aidl generates; app and device service share one process, so asInterface hands back the
 * local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface RFSearchListener extends IInterface {

    /**
     * @param cardType 0 Mifare S50, 2 CPU card
     */
    void onCardPass(int cardType) throws RemoteException;

    void onFail(int error, String message) throws RemoteException;

    abstract class Stub extends Binder implements RFSearchListener {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.RFSearchListener";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no RFSearchListener gives null.
         */
        public static RFSearchListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof RFSearchListener) {
                return (RFSearchListener) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
