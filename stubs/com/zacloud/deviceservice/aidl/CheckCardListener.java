/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.CheckCardListener of the terminal's device
 * service (a vendor service no registry serves): result of IPBOC.checkCard. Implemented by the
 * app (new CheckCardListener.Stub(){...}) and called by the device. Hand-written in the shape
 * aidl generates; app and device service share one process, so asInterface hands back the local
 * object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CheckCardListener extends IInterface {

    /**
     * Bundle: PAN, TRACK2, TRACK3, SERVICE_CODE, EXPIRED_DATE.
     */
    void onCardSwiped(Bundle track) throws RemoteException;

    void onCardPowerUp() throws RemoteException;

    void onCardActivate() throws RemoteException;

    void onTimeout() throws RemoteException;

    /**
     * @param error 1 swipe unreadable, 2 chip did not answer
     */
    void onError(int error, String message) throws RemoteException;

    abstract class Stub extends Binder implements CheckCardListener {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.CheckCardListener";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no CheckCardListener gives null.
         */
        public static CheckCardListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof CheckCardListener) {
                return (CheckCardListener) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
