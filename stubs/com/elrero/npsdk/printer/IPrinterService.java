/*
 * Stand-in for the elrero smart SDK's printer AIDL (com.elrero.npsdk.printer.IPrinterService, no
 * registry serves it), with the calls HisensePrinterImpl makes: a job is built between
 * beginTranscation and endTranscation and printed by commit.
 */
package com.elrero.npsdk.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPrinterService extends IInterface {

    public void beginTranscation() throws RemoteException;

    public void setAlign(int align) throws RemoteException;

    public void addText(String text, int align) throws RemoteException;

    public void addTextSizeNormal() throws RemoteException;

    public void addTextSizeDouble() throws RemoteException;

    public void addBarcode(String content) throws RemoteException;

    public void addQRCode(String content, int size) throws RemoteException;

    public void addImage(Bitmap bitmap) throws RemoteException;

    public void addFeedLine(int lines) throws RemoteException;

    public void addCut() throws RemoteException;

    /**
     * 结束组包，返回事务号（交给 commit 打印）
     */
    public int endTranscation() throws RemoteException;

    public void commit(int transaction) throws RemoteException;

    /**
     * 0/1 就绪，-1 未就绪，-2 过热，-3 缺纸，-10 电量低
     */
    public int checkStatus() throws RemoteException;

    abstract class Stub extends Binder implements IPrinterService {
        private static final String DESCRIPTOR = "com.elrero.npsdk.printer.IPrinterService";

        static final int TRANSACTION_beginTranscation = 1;
        static final int TRANSACTION_setAlign = 2;
        static final int TRANSACTION_addText = 3;
        static final int TRANSACTION_addTextSizeNormal = 4;
        static final int TRANSACTION_addTextSizeDouble = 5;
        static final int TRANSACTION_addBarcode = 6;
        static final int TRANSACTION_addQRCode = 7;
        static final int TRANSACTION_addImage = 8;
        static final int TRANSACTION_addFeedLine = 9;
        static final int TRANSACTION_addCut = 10;
        static final int TRANSACTION_endTranscation = 11;
        static final int TRANSACTION_commit = 12;
        static final int TRANSACTION_checkStatus = 13;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPrinterService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof IPrinterService) {
                return (IPrinterService) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_beginTranscation || code > TRANSACTION_checkStatus) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int _result = 0;
            switch (code) {
                case TRANSACTION_beginTranscation:
                    this.beginTranscation();
                    break;
                case TRANSACTION_setAlign:
                    this.setAlign(data.readInt());
                    break;
                case TRANSACTION_addText: {
                    String _text = data.readString();
                    this.addText(_text, data.readInt());
                    break;
                }
                case TRANSACTION_addTextSizeNormal:
                    this.addTextSizeNormal();
                    break;
                case TRANSACTION_addTextSizeDouble:
                    this.addTextSizeDouble();
                    break;
                case TRANSACTION_addBarcode:
                    this.addBarcode(data.readString());
                    break;
                case TRANSACTION_addQRCode: {
                    String _content = data.readString();
                    this.addQRCode(_content, data.readInt());
                    break;
                }
                case TRANSACTION_addImage:
                    // A leading 0 stands for a null bitmap, as AIDL writes Parcelables.
                    this.addImage(data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_addFeedLine:
                    this.addFeedLine(data.readInt());
                    break;
                case TRANSACTION_addCut:
                    this.addCut();
                    break;
                case TRANSACTION_endTranscation:
                    _result = this.endTranscation();
                    break;
                case TRANSACTION_commit:
                    this.commit(data.readInt());
                    break;
                case TRANSACTION_checkStatus:
                    _result = this.checkStatus();
                    break;
            }
            reply.writeNoException();
            if (code == TRANSACTION_endTranscation || code == TRANSACTION_checkStatus) {
                reply.writeInt(_result);
            }
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IPrinterService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Sends one call whose arguments are already in _data and returns the int result, or 0
             * for a void method.
             */
            private int call(int code, Parcel _data, boolean hasResult) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                    return hasResult ? _reply.readInt() : 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            private Parcel start() {
                Parcel _data = Parcel.obtain();
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            @Override
            public void beginTranscation() throws RemoteException {
                call(Stub.TRANSACTION_beginTranscation, start(), false);
            }

            @Override
            public void setAlign(int align) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(align);
                call(Stub.TRANSACTION_setAlign, _data, false);
            }

            @Override
            public void addText(String text, int align) throws RemoteException {
                Parcel _data = start();
                _data.writeString(text);
                _data.writeInt(align);
                call(Stub.TRANSACTION_addText, _data, false);
            }

            @Override
            public void addTextSizeNormal() throws RemoteException {
                call(Stub.TRANSACTION_addTextSizeNormal, start(), false);
            }

            @Override
            public void addTextSizeDouble() throws RemoteException {
                call(Stub.TRANSACTION_addTextSizeDouble, start(), false);
            }

            @Override
            public void addBarcode(String content) throws RemoteException {
                Parcel _data = start();
                _data.writeString(content);
                call(Stub.TRANSACTION_addBarcode, _data, false);
            }

            @Override
            public void addQRCode(String content, int size) throws RemoteException {
                Parcel _data = start();
                _data.writeString(content);
                _data.writeInt(size);
                call(Stub.TRANSACTION_addQRCode, _data, false);
            }

            @Override
            public void addImage(Bitmap bitmap) throws RemoteException {
                Parcel _data = start();
                if (bitmap != null) {
                    _data.writeInt(1);
                    bitmap.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
                call(Stub.TRANSACTION_addImage, _data, false);
            }

            @Override
            public void addFeedLine(int lines) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(lines);
                call(Stub.TRANSACTION_addFeedLine, _data, false);
            }

            @Override
            public void addCut() throws RemoteException {
                call(Stub.TRANSACTION_addCut, start(), false);
            }

            @Override
            public int endTranscation() throws RemoteException {
                return call(Stub.TRANSACTION_endTranscation, start(), true);
            }

            @Override
            public void commit(int transaction) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(transaction);
                call(Stub.TRANSACTION_commit, _data, false);
            }

            @Override
            public int checkStatus() throws RemoteException {
                return call(Stub.TRANSACTION_checkStatus, start(), true);
            }
        }
    }
}
