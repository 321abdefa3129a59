/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IRFCardReader, the contactless reader. searchCard reports the card
 * held in the field (Front.field); a Mifare S50 card is then activated, its sectors opened with
 * their keys and its blocks read.
 */
package com.zacloud.deviceservice;

import static com.zacloud.deviceservice.Front.LOCK;

import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.IRFCardReader;
import com.zacloud.deviceservice.aidl.RFSearchListener;

import java.util.Arrays;

final class RFCardReader extends IRFCardReader.Stub {

    /** card types of onCardPass */
    static final int TYPE_S50 = 0;
    static final int TYPE_CPU = 2;

    static final int OK = 0;
    static final int ERROR_NO_CARD = 1;
    static final int ERROR_CARD_TYPE = 2;
    static final int ERROR_AUTH = 3;
    static final int ERROR_PARAM = 4;

    /** guarded by LOCK */
    private Job search;
    /** the activated card and its opened sector; guarded by this */
    private Card active;
    private int openSector = -1;

    @Override
    public void searchCard(RFSearchListener listener) throws RemoteException {
        Job job = new Job("device-rfSearch") {
            @Override
            boolean wants(Front.What what) {
                return what == Front.What.TAP;
            }

            @Override
            void work() throws Exception {
                Card card;
                synchronized (LOCK) {
                    while (Front.field == null) {
                        pause();
                    }
                    resume();
                    card = Front.field;
                    if (search == this) {
                        search = null;
                    }
                }
                listener.onCardPass(card.mifare ? TYPE_S50 : TYPE_CPU);
            }
        };
        synchronized (LOCK) {
            if (search != null) {
                search.cancel();
            }
            search = job;
        }
        job.startAndAwait();
    }

    @Override
    public void stopSearch() throws RemoteException {
        synchronized (LOCK) {
            if (search != null) {
                search.cancel();
                search = null;
            }
        }
    }

    private static Card inField() {
        synchronized (LOCK) {
            return Front.field;
        }
    }

    @Override
    public synchronized int activate(String driver, byte[] resp) throws RemoteException {
        Card card = inField();
        active = null;
        openSector = -1;
        if (card == null) {
            return ERROR_NO_CARD;
        }
        boolean memoryDriver = "S50".equalsIgnoreCase(driver) || "S70".equalsIgnoreCase(driver);
        if (card.mifare != memoryDriver) {
            return ERROR_CARD_TYPE;
        }
        active = card;
        byte[] answer = card.mifare ? card.uid : Hex.fromHex(Card.ATR);
        if (resp != null) {
            System.arraycopy(answer, 0, resp, 0, Math.min(answer.length, resp.length));
        }
        return OK;
    }

    @Override
    public synchronized int authSector(int sectorNo, int keyType, byte[] key) throws RemoteException {
        Card card = inField();
        if (card == null || card != active) {
            return ERROR_NO_CARD;
        }
        if (!card.mifare || sectorNo < 0 || sectorNo >= 16 || key == null) {
            return ERROR_PARAM;
        }
        openSector = -1;
        // key type 1 names key A, others key B
        byte[] sectorKey = keyType == 1 ? card.keyA[sectorNo] : card.keyB[sectorNo];
        if (!Arrays.equals(sectorKey, key)) {
            return ERROR_AUTH;
        }
        openSector = sectorNo;
        return OK;
    }

    @Override
    public int authBlock(int blockNo, int keyType, byte[] key) throws RemoteException {
        return authSector(blockNo / 4, keyType, key);
    }

    @Override
    public synchronized int readBlock(int blockNo, byte[] data) throws RemoteException {
        Card card = inField();
        if (card == null || card != active) {
            return ERROR_NO_CARD;
        }
        if (!card.mifare || blockNo < 0 || blockNo >= 64 || data == null) {
            return ERROR_PARAM;
        }
        if (blockNo / 4 != openSector) {
            return ERROR_AUTH;
        }
        System.arraycopy(card.blocks[blockNo], 0, data, 0, Math.min(16, data.length));
        return OK;
    }

    @Override
    public boolean isExist() throws RemoteException {
        return inField() != null;
    }
}
