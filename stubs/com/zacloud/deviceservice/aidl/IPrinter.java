/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IPrinter of the terminal's device service
 * (a vendor service no registry serves): the receipt printer. Hand-written in the shape aidl
 * generates; app and device service share one process, so asInterface hands back the local
 * object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPrinter extends IInterface {

    void setGray(int gray) throws RemoteException;

    /**
     * Bundle: font, align (0 left, 1 centre, 2 right), newline.
     */
    void addText(Bundle format, String text) throws RemoteException;

    void addBarCode(Bundle format, String barCode) throws RemoteException;

    void addQrCode(Bundle format, String qrCode) throws RemoteException;

    /**
     * Bundle: offset, width, height.
     */
    void addImage(Bundle format, byte[] imageData) throws RemoteException;

    void feedLine(int lines) throws RemoteException;

    void startPrint(PrinterListener listener) throws RemoteException;

    /**
     * @return 0 when the printer is ready
     */
    int getStatus() throws RemoteException;

    abstract class Stub extends Binder implements IPrinter {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IPrinter";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IPrinter gives null.
         */
        public static IPrinter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IPrinter) {
                return (IPrinter) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
