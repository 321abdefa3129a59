/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.PrinterListener of the terminal's device
 * service (a vendor service no registry serves): result of IPrinter.startPrint. Implemented by
 * the app (new PrinterListener.Stub(){...}) and called by the device. Hand-written in the shape
 * aidl generates; app and device service share one process, so asInterface hands back the local
 * object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface PrinterListener extends IInterface {

    void onFinish() throws RemoteException;

    void onError(int error) throws RemoteException;

    abstract class Stub extends Binder implements PrinterListener {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.PrinterListener";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no PrinterListener gives null.
         */
        public static PrinterListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof PrinterListener) {
                return (PrinterListener) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
