/*
 * Defines a Binder interface for reading and setting values held by a service: a clock string,
 * several version strings, a print gray level, a product code, raw hardware bytes and two status
 * values. Callers get an implementation through Stub.asInterface. That call returns the local
 * object in the same process and a Proxy otherwise. Each Proxy method writes the interface token
 * and its argument into a Parcel, sends it with a fixed transaction code and reads the reply. On
 * the service side, Stub.onTransact checks the token, calls the matching method and writes a
 * no-exception header followed by the result. Both sides must agree on the codes and on the order
 * and types of the values written, because nothing else in the Parcel identifies them.
 */
package com.evretec.mtdapos.aidl.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface K21Operator extends IInterface {
    public boolean setRTC(String time) throws RemoteException;

    public String getRTC() throws RemoteException;

    public String getK21AppVersion() throws RemoteException;

    public String getK21AppBuildTime() throws RemoteException;

    public String getK21FirmwareVersion() throws RemoteException;

    public boolean setPrintGray(int gray) throws RemoteException;

    public String getK21SpliceVersion() throws RemoteException;

    public String getProcudeCode(byte type) throws RemoteException;

    public byte[] getHardwareInfo() throws RemoteException;

    /**
     * Returns an int rather than a boolean; it crosses Binder unchanged through writeInt and
     * readInt, so callers decide what each value means.
     */
    public int isSnEncryptKeyExist() throws RemoteException;

    public boolean isSafeModeTrigger() throws RemoteException;


    /**
     * Service implementations extend Stub and supply the eleven interface methods. The constructor
     * registers the object under DESCRIPTOR so that queryLocalInterface can find it in the same
     * process.
     */
    public static abstract class Stub extends Binder implements K21Operator {
        /**
         * Must equal the literal token written by Proxy and checked by enforceInterface; on a
         * mismatch enforceInterface throws a SecurityException and no method runs.
         */
        private static final String DESCRIPTOR = "com.evretec.mtdapos.aidl.system.K21Operator";
        /**
         * Codes start at 1, which is IBinder.FIRST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_setRTC = 1;
        static final int TRANSACTION_getRTC = 2;
        static final int TRANSACTION_getK21AppVersion = 3;
        static final int TRANSACTION_getK21AppBuildTime = 4;
        static final int TRANSACTION_getK21FirmwareVersion = 5;
        static final int TRANSACTION_setPrintGray = 6;
        static final int TRANSACTION_getK21SpliceVersion = 7;
        static final int TRANSACTION_getProcudeCode = 8;
        static final int TRANSACTION_getHardwareInfo = 9;
        static final int TRANSACTION_isSnEncryptKeyExist = 10;
        /**
         * Codes run from 1 to 11 in declaration order. Proxy and onTransact both read these
         * constants, but a client compiled with other numbers would reach a different method or
         * fall through to the default case.
         */
        static final int TRANSACTION_isSafeModeTrigger = 11;

        public Stub() {
            // attachInterface stores this object with DESCRIPTOR so that a later
            // queryLocalInterface with the same descriptor returns it. Without this call,
            // asInterface would build a Proxy even inside the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static K21Operator asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy, so callers must check the result
            // before using it.
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // In the same process the implementation itself is returned, so calls skip
                // parceling. Otherwise the binder is wrapped in a Proxy.
                return (iin != null && iin instanceof K21Operator) ? (K21Operator) iin : new K21Operator.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the service process for each incoming call. For each known code it checks the
         * token, reads arguments in the order Proxy wrote them, calls the implementation, then
         * writes writeNoException and the result. Booleans travel as int 1 or 0. Returning true
         * tells Binder the code was handled. Unknown codes are passed to Binder.onTransact.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean resFlag;
            String rtc;
            switch (code) {
                // INTERFACE_TRANSACTION is the platform's descriptor query. It replies with
                // DESCRIPTOR and skips enforceInterface because such a request carries no token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setRTC:
                    data.enforceInterface(DESCRIPTOR);
                    resFlag = this.setRTC(data.readString());
                    // writeNoException must come before the result because Proxy calls
                    // readException before reading it. If the implementation throws, neither the
                    // header nor the result is written here.
                    reply.writeNoException();
                    reply.writeInt(resFlag ? 1 : 0);
                    return true;
                case TRANSACTION_getRTC:
                    data.enforceInterface(DESCRIPTOR);
                    rtc = this.getRTC();
                    reply.writeNoException();
                    reply.writeString(rtc);
                    return true;
                case TRANSACTION_getK21AppVersion:
                    data.enforceInterface(DESCRIPTOR);
                    rtc = this.getK21AppVersion();
                    reply.writeNoException();
                    reply.writeString(rtc);
                    return true;
                case TRANSACTION_getK21AppBuildTime:
                    data.enforceInterface(DESCRIPTOR);
                    rtc = this.getK21AppBuildTime();
                    reply.writeNoException();
                    reply.writeString(rtc);
                    return true;
                case TRANSACTION_getK21FirmwareVersion:
                    data.enforceInterface(DESCRIPTOR);
                    rtc = this.getK21FirmwareVersion();
                    reply.writeNoException();
                    reply.writeString(rtc);
                    return true;
                case TRANSACTION_setPrintGray:
                    data.enforceInterface(DESCRIPTOR);
                    resFlag = this.setPrintGray(data.readInt());
                    reply.writeNoException();
                    reply.writeInt(resFlag ? 1 : 0);
                    return true;
                case TRANSACTION_getK21SpliceVersion:
                    data.enforceInterface(DESCRIPTOR);
                    rtc = this.getK21SpliceVersion();
                    reply.writeNoException();
                    reply.writeString(rtc);
                    return true;
                case TRANSACTION_getProcudeCode:
                    data.enforceInterface(DESCRIPTOR);
                    // The byte argument goes through writeByte and readByte, which Parcel stores
                    // as a full int, so both sides must use the byte methods to stay aligned.
                    rtc = this.getProcudeCode(data.readByte());
                    reply.writeNoException();
                    reply.writeString(rtc);
                    return true;
                case TRANSACTION_getHardwareInfo:
                    data.enforceInterface(DESCRIPTOR);
                    byte[] hardwareInfo = this.getHardwareInfo();
                    reply.writeNoException();
                    // writeByteArray accepts null and encodes it as length -1, which
                    // createByteArray on the Proxy side turns back into null.
                    reply.writeByteArray(hardwareInfo);
                    return true;
                case TRANSACTION_isSnEncryptKeyExist:
                    data.enforceInterface(DESCRIPTOR);
                    int exist = this.isSnEncryptKeyExist();
                    reply.writeNoException();
                    reply.writeInt(exist);
                    return true;
                case TRANSACTION_isSafeModeTrigger:
                    data.enforceInterface(DESCRIPTOR);
                    resFlag = this.isSafeModeTrigger();
                    reply.writeNoException();
                    reply.writeInt(resFlag ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation used when the binder lives in another process. Each method
         * obtains two pooled Parcels, writes the token and any argument, makes a blocking transact
         * with flags 0 and reads the result. Both Parcels are recycled in finally, so they go back
         * to the pool even when transact or readException throws.
         */
        private static class Proxy implements K21Operator {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Returns the same text as DESCRIPTOR; the two must stay equal for the token check in
             * onTransact to pass.
             */
            public String getInterfaceDescriptor() {
                return "com.evretec.mtdapos.aidl.system.K21Operator";
            }

            @Override
            public boolean setRTC(String time) throws RemoteException {
                boolean resFlag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    data.writeString(time);
                    // transact blocks until onTransact on the other side returns. If the remote
                    // process has died, this throws a RemoteException, skips the reads and runs
                    // only the finally block.
                    this.remote.transact(Stub.TRANSACTION_setRTC, data, reply, 0);
                    // readException rethrows any exception the service recorded in the reply
                    // header. It must run before readInt because the header comes first in the
                    // Parcel.
                    reply.readException();
                    // Any nonzero int reads as true, which matches the 1 or 0 written by
                    // onTransact.
                    resFlag = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resFlag;
            }

            @Override
            public String getRTC() throws RemoteException {
                String resStr = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    this.remote.transact(Stub.TRANSACTION_getRTC, data, reply, 0);
                    reply.readException();
                    // readString returns null when the service wrote a null string, so the version
                    // and clock getters can return null.
                    resStr = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resStr;
            }

            @Override
            public String getK21AppVersion() throws RemoteException {
                String resStr = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    this.remote.transact(Stub.TRANSACTION_getK21AppVersion, data, reply, 0);
                    reply.readException();
                    resStr = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resStr;
            }

            @Override
            public String getK21AppBuildTime() throws RemoteException {
                String resStr = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    this.remote.transact(Stub.TRANSACTION_getK21AppBuildTime, data, reply, 0);
                    reply.readException();
                    resStr = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resStr;
            }

            @Override
            public String getK21FirmwareVersion() throws RemoteException {
                String resStr = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    this.remote.transact(Stub.TRANSACTION_getK21FirmwareVersion, data, reply, 0);
                    reply.readException();
                    resStr = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resStr;
            }

            @Override
            public boolean setPrintGray(int gray) throws RemoteException {
                boolean resFlag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    data.writeInt(gray);
                    this.remote.transact(Stub.TRANSACTION_setPrintGray, data, reply, 0);
                    reply.readException();
                    resFlag = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resFlag;
            }

            @Override
            public String getK21SpliceVersion() throws RemoteException {
                String resStr = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    this.remote.transact(Stub.TRANSACTION_getK21SpliceVersion, data, reply, 0);
                    reply.readException();
                    resStr = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resStr;
            }

            @Override
            public String getProcudeCode(byte procudeType) throws RemoteException {
                String resStr = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    data.writeByte(procudeType);
                    this.remote.transact(Stub.TRANSACTION_getProcudeCode, data, reply, 0);
                    reply.readException();
                    resStr = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resStr;
            }

            @Override
            public byte[] getHardwareInfo() throws RemoteException {
                byte[] resStr = null;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    this.remote.transact(Stub.TRANSACTION_getHardwareInfo, data, reply, 0);
                    reply.readException();
                    // createByteArray allocates a new array from the reply, or returns null when
                    // the service sent a null array.
                    resStr = reply.createByteArray();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resStr;
            }

            @Override
            public int isSnEncryptKeyExist() throws RemoteException {
                int resStr = 2;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    this.remote.transact(Stub.TRANSACTION_isSnEncryptKeyExist, data, reply, 0);
                    reply.readException();
                    resStr = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resStr;
            }

            @Override
            public boolean isSafeModeTrigger() throws RemoteException {
                boolean resFlag = false;
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.evretec.mtdapos.aidl.system.K21Operator");
                    this.remote.transact(Stub.TRANSACTION_isSafeModeTrigger, data, reply, 0);
                    reply.readException();
                    resFlag = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return resFlag;
            }
        }
    }

}
