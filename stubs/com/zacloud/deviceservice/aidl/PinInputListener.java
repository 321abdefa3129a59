/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.PinInputListener of the terminal's device
 * service (a vendor service no registry serves): events of IPinpad.startPinInput. Implemented by
 * the app (new PinInputListener.Stub(){...}) and called by the device. Hand-written in the shape
 * aidl generates; app and device service share one process, so asInterface hands back the local
 * object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PinInputListener extends IInterface {

    void onInput(int len, int key) throws RemoteException;

    /**
     * @param pinBlock the encrypted PIN block as hex text
     */
    void onConfirm(byte[] pinBlock, boolean isNonePin) throws RemoteException;

    void onCancel() throws RemoteException;

    void onError(int errorCode) throws RemoteException;

    abstract class Stub extends Binder implements PinInputListener {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.PinInputListener";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no PinInputListener gives null.
         */
        public static PinInputListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof PinInputListener) {
                return (PinInputListener) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
