/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.ILed of the terminal's device service (a
 * vendor service no registry serves): the four contactless status lights (1 blue, 2 yellow, 3
 * green, 4 red). Hand-written in the shape aidl generates; app and device service share one
 * process, so asInterface hands back the local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ILed extends IInterface {

    void turnOn(int led) throws RemoteException;

    void turnOff(int led) throws RemoteException;

    abstract class Stub extends Binder implements ILed {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.ILed";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no ILed gives null.
         */
        public static ILed asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof ILed) {
                return (ILed) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
