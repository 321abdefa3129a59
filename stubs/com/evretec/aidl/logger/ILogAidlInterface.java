/*
 * Stand-in for the terminal vendor's log collector service (com.evretec.aidl.logger.ILogAidlInterface; no registry serves it), in the
 * shape of an AIDL interface. No process here serves it from outside, so asInterface takes only a
 * binder of this process.
 */
package com.evretec.aidl.logger;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface ILogAidlInterface extends IInterface {

    void setCallback(OnLoggerRunningListenner listener) throws RemoteException;

    void setup(CollectorConfig collector, List<LogConfig> configs) throws RemoteException;

    void start() throws RemoteException;

    int startSync() throws RemoteException;

    void stop() throws RemoteException;

    int stopSync() throws RemoteException;

    boolean getStatus() throws RemoteException;

    void clear() throws RemoteException;

    CollectorConfig getCollectorConfig() throws RemoteException;

    List<LogConfig> getLogConfigs() throws RemoteException;

    abstract class Stub extends Binder implements ILogAidlInterface {
        private static final String DESCRIPTOR = "com.evretec.aidl.logger.ILogAidlInterface";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILogAidlInterface asInterface(IBinder obj) {
            IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof ILogAidlInterface ? (ILogAidlInterface) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
