/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.ScannerListener of the terminal's device
 * service (a vendor service no registry serves): result of IScanner.startScan. Implemented by the
 * app (new ScannerListener.Stub(){...}) and called by the device. Hand-written in the shape aidl
 * generates; app and device service share one process, so asInterface hands back the local
 * object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ScannerListener extends IInterface {

    void onSuccess(String barcode) throws RemoteException;

    void onError(int error, String message) throws RemoteException;

    void onTimeout() throws RemoteException;

    void onCancel() throws RemoteException;

    abstract class Stub extends Binder implements ScannerListener {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.ScannerListener";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no ScannerListener gives null.
         */
        public static ScannerListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ScannerListener) {
                return (ScannerListener) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
