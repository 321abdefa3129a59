/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.PBOCHandler of the terminal's device
 * service (a vendor service no registry serves): the steps of the PBOC kernel flow. Implemented
 * by the app (new PBOCHandler.Stub(){...}) and called by the device. Hand-written in the shape
 * aidl generates; app and device service share one process, so asInterface hands back the local
 * object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface PBOCHandler extends IInterface {

    void onRequestAmount() throws RemoteException;

    void onSelectApplication(List<String> appList) throws RemoteException;

    /**
     * Bundle: PAN, TRACK2, CARD_SN, EXPIRED_DATE.
     */
    void onConfirmCardInfo(Bundle info) throws RemoteException;

    void onRequestInputPIN(boolean isOnlinePin, int retryTimes) throws RemoteException;

    void onConfirmCertInfo(String certType, String certInfo) throws RemoteException;

    /**
     * Bundle: RESULT (2 ARQC, 201 qPBOC ARQC), ARQC_TLV.
     */
    void onRequestOnlineProcess(Bundle aaResult) throws RemoteException;

    /**
     * Bundle: ERROR.
     */
    void onTransactionResult(int result, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements PBOCHandler {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.PBOCHandler";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no PBOCHandler gives null.
         */
        public static PBOCHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof PBOCHandler) {
                return (PBOCHandler) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
