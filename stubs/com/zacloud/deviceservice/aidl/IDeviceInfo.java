/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IDeviceInfo of the terminal's device
 * service (a vendor service no registry serves): the terminal's identity. Hand-written in the
 * shape aidl generates; app and device service share one process, so asInterface hands back the
 * local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceInfo extends IInterface {

    String getSerialNo() throws RemoteException;

    String getModel() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceInfo {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IDeviceInfo";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IDeviceInfo gives null.
         */
        public static IDeviceInfo asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IDeviceInfo) {
                return (IDeviceInfo) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
