/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IDeviceService of the terminal's device
 * service (a vendor service no registry serves): the bound service that hands out the binder of
 * each device part. Hand-written in the shape aidl generates; app and device service share one
 * process, so asInterface hands back the local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDeviceService extends IInterface {

    /**
     * @param kapId pinpad id (the app asks for 5)
     */
    IBinder getPinpad(int kapId) throws RemoteException;

    IBinder getPBOC() throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    IBinder getDeviceInfo() throws RemoteException;

    IBinder getRFCardReader() throws RemoteException;

    IBinder getInsertCardReader() throws RemoteException;

    IBinder getMagCardReader() throws RemoteException;

    /**
     * @param cameraId camera the scanner uses
     */
    IBinder getScanner(int cameraId) throws RemoteException;

    IBinder getBeeper() throws RemoteException;

    IBinder getLed() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceService {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IDeviceService";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IDeviceService gives null.
         */
        public static IDeviceService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IDeviceService) {
                return (IDeviceService) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
