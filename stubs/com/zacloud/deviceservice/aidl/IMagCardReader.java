/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IMagCardReader of the terminal's device
 * service (a vendor service no registry serves): the magnetic stripe reader (its swipes come
 * through IPBOC.checkCard). Hand-written in the shape aidl generates; app and device service
 * share one process, so asInterface hands back the local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMagCardReader extends IInterface {

    abstract class Stub extends Binder implements IMagCardReader {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IMagCardReader";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IMagCardReader gives null.
         */
        public static IMagCardReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IMagCardReader) {
                return (IMagCardReader) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
