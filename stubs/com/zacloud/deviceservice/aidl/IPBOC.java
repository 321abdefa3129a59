/*
 * Stand-in for the AIDL com.zacloud.deviceservice.aidl.IPBOC of the terminal's device service (a
 * vendor service no registry serves): card detection and the PBOC/EMV kernel. Hand-written in the
 * shape aidl generates; app and device service share one process, so asInterface hands back the
 * local object.
 */
package com.zacloud.deviceservice.aidl;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

public interface IPBOC extends IInterface {

    /**
     * Waits for a card. Bundle: supportMagCard, supportICCard, supportRFCard (boolean).
     * @param timeout seconds; the listener gets onTimeout when no card came
     */
    void checkCard(Bundle param, int timeout, CheckCardListener listener) throws RemoteException;

    void stopCheckCard() throws RemoteException;

    /**
     * Ends the running kernel flow without any callback.
     */
    void abortPBOC() throws RemoteException;

    /**
     * Starts the kernel flow on the card in the reader. Bundle: cardType (0 contact, 1 contactless),
     * authAmount (long, fen), merchantName, merchantId, terminalId and the isSupport* flags.
     * @param transType 7 purchase, 8 qPBOC purchase, 9 balance, 10 pre-auth, 11 default flow,
     *                   12 simple flow (reads the card only), 13 qPBOC balance
     */
    void startPBOC(int transType, Bundle param, PBOCHandler handler) throws RemoteException;

    /**
     * Answer to PBOCHandler.onRequestAmount, in fen.
     */
    void importAmount(int amount) throws RemoteException;

    /**
     * Answer to PBOCHandler.onSelectApplication, 1 for the first application.
     */
    void importAppSelect(int index) throws RemoteException;

    /**
     * Answer to PBOCHandler.onRequestInputPIN: option 1 goes on (pin null: no PIN entered), others cancel.
     */
    void importPin(int option, byte[] pin) throws RemoteException;

    /**
     * Answer to PBOCHandler.onConfirmCertInfo: 1 confirmed, 2 does not match, 0 cancel.
     */
    void importCertConfirmResult(int option) throws RemoteException;

    /**
     * Answer to PBOCHandler.onConfirmCardInfo.
     */
    void importCardConfirmResult(boolean pass) throws RemoteException;

    /**
     * Host answer after onRequestOnlineProcess. Bundle: isOnline, respCode, authCode, field55 (hex).
     */
    void inputOnlineResult(Bundle onlineResult, OnlineResultHandler handler) throws RemoteException;

    /**
     * Sets terminal EMV data; each string holds hex TLV.
     */
    void setEMVData(List<String> tlvList) throws RemoteException;

    /**
     * @return hex TLV of the given tags from the current transaction
     */
    String getAppTLVList(String[] tags) throws RemoteException;

    /**
     * @return value of a tag of the card's selected application, or null
     */
    byte[] getCardData(String tagName) throws RemoteException;

    /**
     * @param name PAN, TRACK2, CARD_SN, EXPIRED_DATE or a hex tag
     */
    String getPBOCData(String name) throws RemoteException;

    CandidateAppInfo getCandidateAppInfo() throws RemoteException;

    /**
     * Keeps the CA public keys. operation 1 adds or replaces, 2 removes, 3 clears all.
     * @param rid hex TLV with 9F06 (RID), 9F22 (index), DF02 (modulus), DF04, DF03, DF05...
     */
    boolean updateRID(int operation, String rid) throws RemoteException;

    /**
     * Keeps the terminal's AID parameters. operation 1 adds or replaces, 2 removes, 3 clears all.
     * @param aid hex TLV with 9F06 (AID) and its parameters
     */
    boolean updateAID(int operation, String aid) throws RemoteException;

    abstract class Stub extends Binder implements IPBOC {
        private static final String DESCRIPTOR = "com.zacloud.deviceservice.aidl.IPBOC";

        public Stub() {
            // Registers this object so that queryLocalInterface finds it in this process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object behind the binder. There is no other process here, so a
         * binder that holds no IPBOC gives null.
         */
        public static IPBOC asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface instanceof IPBOC) {
                return (IPBOC) iInterface;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
