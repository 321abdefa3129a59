/*
 * Stand-in for the Vellerel (landi) print service AIDL (com.vellerel.print.service.VellerelPrinter,
 * no registry serves it), with the calls CSM30PrintImpl makes: lines, codes and images are added,
 * then startPrint prints them and reports through OnPrintResultListener.
 */
package com.vellerel.print.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface VellerelPrinter extends IInterface {

    public void setAscFormat(int height, int width) throws RemoteException;

    public void setHzFormat(int height, int width) throws RemoteException;

    public void setSpace(int charSpace, int lineSpace) throws RemoteException;

    public void addText(String text, int align) throws RemoteException;

    public void addBarCode(String content, Bundle format) throws RemoteException;

    public void addQrCode(String content, Bundle format) throws RemoteException;

    public void addImageData(byte[] image, int offset) throws RemoteException;

    public void startPrint(OnPrintResultListener listener) throws RemoteException;

    /**
     * 0 正常，-1 打印错误，-2 缺纸，-3 无字库，-4 模块错误，-256 自检未退出，-257 无机芯
     */
    public int getStatus() throws RemoteException;

    abstract class Stub extends Binder implements VellerelPrinter {
        private static final String DESCRIPTOR = "com.vellerel.print.service.VellerelPrinter";

        static final int TRANSACTION_setAscFormat = 1;
        static final int TRANSACTION_setHzFormat = 2;
        static final int TRANSACTION_setSpace = 3;
        static final int TRANSACTION_addText = 4;
        static final int TRANSACTION_addBarCode = 5;
        static final int TRANSACTION_addQrCode = 6;
        static final int TRANSACTION_addImageData = 7;
        static final int TRANSACTION_startPrint = 8;
        static final int TRANSACTION_getStatus = 9;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static VellerelPrinter asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && iInterface instanceof VellerelPrinter) {
                return (VellerelPrinter) iInterface;
            }
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_setAscFormat || code > TRANSACTION_getStatus) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_setAscFormat: {
                    int _height = data.readInt();
                    this.setAscFormat(_height, data.readInt());
                    break;
                }
                case TRANSACTION_setHzFormat: {
                    int _height = data.readInt();
                    this.setHzFormat(_height, data.readInt());
                    break;
                }
                case TRANSACTION_setSpace: {
                    int _charSpace = data.readInt();
                    this.setSpace(_charSpace, data.readInt());
                    break;
                }
                case TRANSACTION_addText: {
                    String _text = data.readString();
                    this.addText(_text, data.readInt());
                    break;
                }
                case TRANSACTION_addBarCode: {
                    String _content = data.readString();
                    this.addBarCode(_content, data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    break;
                }
                case TRANSACTION_addQrCode: {
                    String _content = data.readString();
                    this.addQrCode(_content, data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    break;
                }
                case TRANSACTION_addImageData: {
                    byte[] _image = data.createByteArray();
                    this.addImageData(_image, data.readInt());
                    break;
                }
                case TRANSACTION_startPrint:
                    this.startPrint(OnPrintResultListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case TRANSACTION_getStatus: {
                    int _result = this.getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
            }
            reply.writeNoException();
            return true;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements VellerelPrinter {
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

            private void writeBundle(Parcel _data, Bundle bundle) {
                if (bundle != null) {
                    _data.writeInt(1);
                    bundle.writeToParcel(_data, 0);
                } else {
                    _data.writeInt(0);
                }
            }

            @Override
            public void setAscFormat(int height, int width) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(height);
                _data.writeInt(width);
                call(Stub.TRANSACTION_setAscFormat, _data, false);
            }

            @Override
            public void setHzFormat(int height, int width) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(height);
                _data.writeInt(width);
                call(Stub.TRANSACTION_setHzFormat, _data, false);
            }

            @Override
            public void setSpace(int charSpace, int lineSpace) throws RemoteException {
                Parcel _data = start();
                _data.writeInt(charSpace);
                _data.writeInt(lineSpace);
                call(Stub.TRANSACTION_setSpace, _data, false);
            }

            @Override
            public void addText(String text, int align) throws RemoteException {
                Parcel _data = start();
                _data.writeString(text);
                _data.writeInt(align);
                call(Stub.TRANSACTION_addText, _data, false);
            }

            @Override
            public void addBarCode(String content, Bundle format) throws RemoteException {
                Parcel _data = start();
                _data.writeString(content);
                writeBundle(_data, format);
                call(Stub.TRANSACTION_addBarCode, _data, false);
            }

            @Override
            public void addQrCode(String content, Bundle format) throws RemoteException {
                Parcel _data = start();
                _data.writeString(content);
                writeBundle(_data, format);
                call(Stub.TRANSACTION_addQrCode, _data, false);
            }

            @Override
            public void addImageData(byte[] image, int offset) throws RemoteException {
                Parcel _data = start();
                _data.writeByteArray(image);
                _data.writeInt(offset);
                call(Stub.TRANSACTION_addImageData, _data, false);
            }

            @Override
            public void startPrint(OnPrintResultListener listener) throws RemoteException {
                Parcel _data = start();
                _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(Stub.TRANSACTION_startPrint, _data, false);
            }

            @Override
            public int getStatus() throws RemoteException {
                return call(Stub.TRANSACTION_getStatus, start(), true);
            }
        }
    }
}
