/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IScanner of the terminal's device service
 * (a vendor service no registry serves): the code scanner. Hand-written in the shape aidl
 * generates; app and device service share one process, so asInterface hands back the local
 * object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IScanner extends IInterface {

    /**
     * @param timeout seconds
     */
    void startScan(long timeout, ScannerListener listener) throws RemoteException;

    void stopScan() throws RemoteException;

    abstract class Stub extends Binder implements IScanner {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IScanner";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IScanner gives null.
         */
        public static IScanner asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IScanner) {
                return (IScanner) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
