/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IBeeper of the terminal's device service
 * (a vendor service no registry serves): the beeper. Hand-written in the shape aidl generates;
 * app and device service share one process, so asInterface hands back the local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IBeeper extends IInterface {

    void startBeep(int msec) throws RemoteException;

    void stopBeep() throws RemoteException;

    abstract class Stub extends Binder implements IBeeper {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IBeeper";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IBeeper gives null.
         */
        public static IBeeper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IBeeper) {
                return (IBeeper) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
