/*
 * Binder interface for delivering scale readings across processes. A receiver extends Stub and
 * implements dataMessage and weightChange. A caller wraps the receiver's binder with
 * Stub.asInterface and calls the same methods on the returned object. Each Proxy call writes the
 * interface token and its string arguments into a Parcel, sends them under the matching
 * transaction code, and rethrows any exception reported in the reply. Stub.onTransact reads the
 * values back in the same order and calls the local implementation, so both sides must agree on
 * the descriptor, the codes and the argument order.
 */
package com.elrero.npsdk.scale;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScaleEventListener extends IInterface {
    /**
     * 数据监听
     * @param data
     * @throws RemoteException
     */
    public void dataMessage(String data) throws RemoteException;

    /**
     * 电子称改变
     * @param status
     * @param weight
     * @param stable
     * @param over
     * @param under
     * @throws RemoteException
     */
    public void weightChange(String status, String weight, String stable, String over, String under) throws RemoteException;

    /**
     * Receiving side. Attaching this object under DESCRIPTOR lets asInterface, when called in the
     * same process, return it directly instead of a Proxy.
     */
    abstract class Stub extends Binder implements IScaleEventListener {
        private static final String DESCRIPTOR = "com.elrero.npsdk.scale.IScaleEventListener";

        /**
         * Proxy and onTransact share these codes; changing one without the other routes calls to
         * the wrong method.
         */
        static final int TRANSACTION_dataMessage = 1;
        static final int TRANSACTION_weightChange = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder and the local object when the binder lives in this
         * process. Otherwise it returns a Proxy that forwards every call through the binder.
         */
        public static IScaleEventListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IScaleEventListener) {
                return (IScaleEventListener) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION answers a descriptor query; any unknown code falls through to
            // Binder's default handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_dataMessage:
                    // Checks that the caller wrote the same descriptor token before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0;
                    _arg0 = data.readString();
                    this.dataMessage(_arg0);
                    // Writing no-exception lets the caller's readException return normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_weightChange:
                    data.enforceInterface(DESCRIPTOR);
                    String _status;
                    String _weight;
                    String _stable;
                    String _over;
                    String _under;
                    // These reads must follow the write order in Proxy.weightChange exactly:
                    // status, weight, stable, over, under.
                    _status = data.readString();
                    _weight = data.readString();
                    _stable = data.readString();
                    _over = data.readString();
                    _under = data.readString();

                    this.weightChange(_status, _weight, _stable, _over, _under);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IScaleEventListener {
            /**
             * Binder of the remote listener; each call goes out through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * 数据监听
             * @param data
             * @throws RemoteException
             */
            @Override
            public void dataMessage(String data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(data);
                    // Flag 0 makes the call synchronous, so it waits until the remote method
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_dataMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // The parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * 电子称改变
             * @param status
             * @param weight
             * @param stable
             * @param over
             * @param under
             * @throws RemoteException
             */
            @Override
            public void weightChange(String status, String weight, String stable, String over, String under)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(status);
                    _data.writeString(weight);
                    _data.writeString(stable);
                    _data.writeString(over);
                    _data.writeString(under);

                    mRemote.transact(Stub.TRANSACTION_weightChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
