/*
 * Stand-in for the terminal vendor's APK signature check service (evretec.middleware.apkverifyservice.IApkVerifyService; no registry serves it), in the
 * shape of an AIDL interface. No process here serves it from outside, so asInterface takes only a
 * binder of this process.
 */
package evretec.middleware.apkverifyservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IApkVerifyService extends IInterface {



    abstract class Stub extends Binder implements IApkVerifyService {
        private static final String DESCRIPTOR = "evretec.middleware.apkverifyservice.IApkVerifyService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApkVerifyService asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof IApkVerifyService ? (IApkVerifyService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
