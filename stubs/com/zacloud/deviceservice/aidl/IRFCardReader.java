/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IRFCardReader of the terminal's device
 * service (a vendor service no registry serves): the contactless reader. Hand-written in the
 * shape aidl generates; app and device service share one process, so asInterface hands back the
 * local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRFCardReader extends IInterface {

    void searchCard(RFSearchListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    /**
     * @param driver card driver, e.g. S50
     * @param resp receives the card's answer
     * @return 0 on success
     */
    int activate(String driver, byte[] resp) throws RemoteException;

    /**
     * @return 0 when the key opens the sector
     */
    int authSector(int sectorNo, int keyType, byte[] key) throws RemoteException;

    /**
     * @return 0 when the key opens the sector of the block
     */
    int authBlock(int blockNo, int keyType, byte[] key) throws RemoteException;

    /**
     * @param data receives the 16 bytes of the block
     * @return 0 on success
     */
    int readBlock(int blockNo, byte[] data) throws RemoteException;

    boolean isExist() throws RemoteException;

    abstract class Stub extends Binder implements IRFCardReader {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IRFCardReader";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IRFCardReader gives null.
         */
        public static IRFCardReader asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IRFCardReader) {
                return (IRFCardReader) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
