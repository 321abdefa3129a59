/*
 * Stand-in for the terminal vendor's log collector callback (com.evretec.aidl.logger.OnLoggerRunningListenner; no registry serves it), in the
 * shape of an AIDL interface. No process here serves it from outside, so asInterface takes only a
 * binder of this process.
 */
package com.evretec.aidl.logger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface OnLoggerRunningListenner extends IInterface {

    void onSetup(int state) throws RemoteException;

    void onStarted(int state) throws RemoteException;

    void onStoped(int state) throws RemoteException;

    void onClear(int state, CollectorConfig config, List<LogConfig> configs) throws RemoteException;

    abstract class Stub extends Binder implements OnLoggerRunningListenner {
        private static final String DESCRIPTOR = "com.evretec.aidl.logger.OnLoggerRunningListenner";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OnLoggerRunningListenner asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof OnLoggerRunningListenner ? (OnLoggerRunningListenner) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
