/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.OnlineResultHandler of the terminal's
 * device service (a vendor service no registry serves): result of IPBOC.inputOnlineResult.
 * Implemented by the app (new OnlineResultHandler.Stub(){...}) and called by the device. Hand-
 * written in the shape aidl generates; app and device service share one process, so asInterface
 * hands back the local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface OnlineResultHandler extends IInterface {

    /**
     * Bundle: RESULT_TLV, SCRIPT_TLV, REVERSAL_TLV.
     */
    void onProccessResult(int result, Bundle data) throws RemoteException;

    abstract class Stub extends Binder implements OnlineResultHandler {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.OnlineResultHandler";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no OnlineResultHandler gives null.
         */
        public static OnlineResultHandler asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof OnlineResultHandler) {
                return (OnlineResultHandler) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
