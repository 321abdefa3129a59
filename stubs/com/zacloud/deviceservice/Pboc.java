/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IPBOC, card detection over the three readers (checkCard) and the
 * PBOC kernel (startPBOC and its answers, see EmvKernel), with the terminal's EMV data and the CA
 * public keys the app loads.
 */
package com.zacloud.deviceservice;

import static com.zacloud.deviceservice.Front.LOCK;

import android.os.Bundle;
import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.CandidateAppInfo;
import com.zacloud.deviceservice.aidl.CheckCardListener;
import com.zacloud.deviceservice.aidl.IPBOC;
import com.zacloud.deviceservice.aidl.OnlineResultHandler;
import com.zacloud.deviceservice.aidl.PBOCHandler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Pboc extends IPBOC.Stub {

    /** terminal EMV data: the kernel's own configuration, overwritten by setEMVData */
    final Map<String, String> terminalData = Collections.synchronizedMap(new LinkedHashMap<>());
    /** CA public keys (TLV hex) by RID + index */
    final Map<String, String> capks = Collections.synchronizedMap(new LinkedHashMap<>());
    /** AID parameters by AID (9F06), as loaded through updateAID. */
    final Map<String, String> aids = Collections.synchronizedMap(new LinkedHashMap<>());

    /** guarded by LOCK */
    private CheckJob check;
    /** the running or last kernel flow; guarded by LOCK */
    private EmvKernel kernel;
    private int sequenceCounter;

    Pboc(String serialNo) {
        terminalData.put("9F1A", "0156");
        terminalData.put("5F2A", "0156");
        terminalData.put("5F36", "02");
        terminalData.put("9F33", "E0F8C8");
        terminalData.put("9F35", "22");
        terminalData.put("9F40", "6000F0A001");
        terminalData.put("9F09", "0030");
        terminalData.put("9F1B", "00000000");
        String ifd = String.format("%8s", serialNo);
        terminalData.put("9F1E", Hex.toHex(ifd.substring(ifd.length() - 8).getBytes()));
    }

    synchronized int nextSequence() {
        return ++sequenceCounter;
    }

    @Override
    public void checkCard(Bundle param, int timeout, CheckCardListener listener) throws RemoteException {
        CheckJob job = new CheckJob(param.getBoolean("supportMagCard"), param.getBoolean("supportICCard"),
                param.getBoolean("supportRFCard"), timeout, listener);
        synchronized (LOCK) {
            if (check != null) {
                check.cancel();
            }
            check = job;
        }
        job.startAndAwait();
    }

    @Override
    public void stopCheckCard() throws RemoteException {
        synchronized (LOCK) {
            if (check != null) {
                check.cancel();
                check = null;
            }
        }
    }

    @Override
    public void abortPBOC() throws RemoteException {
        synchronized (LOCK) {
            if (kernel != null) {
                kernel.cancel();
            }
        }
    }

    @Override
    public void startPBOC(int transType, Bundle param, PBOCHandler handler) throws RemoteException {
        EmvKernel job = new EmvKernel(this, transType, param, handler);
        synchronized (LOCK) {
            if (kernel != null) {
                kernel.cancel();
            }
            kernel = job;
        }
        job.startAndAwait();
    }

    private EmvKernel kernel() {
        synchronized (LOCK) {
            return kernel;
        }
    }

    @Override
    public void importAmount(int amount) throws RemoteException {
        EmvKernel k = kernel();
        if (k != null) {
            k.answer(EmvKernel.AMOUNT, () -> k.amount = amount);
        }
    }

    @Override
    public void importAppSelect(int index) throws RemoteException {
        EmvKernel k = kernel();
        if (k != null) {
            k.answer(EmvKernel.APP_SELECT, () -> k.appSelect = index);
        }
    }

    @Override
    public void importPin(int option, byte[] pin) throws RemoteException {
        EmvKernel k = kernel();
        if (k != null) {
            k.answer(EmvKernel.PIN, () -> {
                k.pinOption = option;
                k.pin = pin;
            });
        }
    }

    @Override
    public void importCertConfirmResult(int option) throws RemoteException {
        EmvKernel k = kernel();
        if (k != null) {
            k.answer(EmvKernel.CERT, () -> k.certResult = option);
        }
    }

    @Override
    public void importCardConfirmResult(boolean pass) throws RemoteException {
        EmvKernel k = kernel();
        if (k != null) {
            k.answer(EmvKernel.CARD_CONFIRM, () -> k.cardConfirmed = pass);
        }
    }

    @Override
    public void inputOnlineResult(Bundle onlineResult, OnlineResultHandler handler) throws RemoteException {
        EmvKernel k = kernel();
        if (k == null || !k.answer(EmvKernel.ONLINE, () -> {
            k.onlineResult = onlineResult;
            k.onlineHandler = handler;
        })) {
            // no flow waits for an online result
            handler.onProccessResult(1, new Bundle());
        }
    }

    @Override
    public void setEMVData(List<String> tlvList) throws RemoteException {
        for (String tlv : tlvList) {
            terminalData.putAll(Hex.parseTlv(tlv));
        }
    }

    @Override
    public String getAppTLVList(String[] tags) throws RemoteException {
        EmvKernel k = kernel();
        return k == null ? null : k.tlvOf(tags);
    }

    @Override
    public byte[] getCardData(String tagName) throws RemoteException {
        EmvKernel k = kernel();
        if (k == null || k.app == null) {
            return null;
        }
        return Hex.fromHex(k.app.get(tagName.toUpperCase()));
    }

    @Override
    public String getPBOCData(String name) throws RemoteException {
        EmvKernel k = kernel();
        return k == null ? null : k.cardValue(name);
    }

    @Override
    public CandidateAppInfo getCandidateAppInfo() throws RemoteException {
        EmvKernel k = kernel();
        if (k == null || k.app == null) {
            return null;
        }
        return new CandidateAppInfo(k.app.get("4F"), k.app.get("50"));
    }

    @Override
    public boolean updateRID(int operation, String rid) throws RemoteException {
        if (operation == 3) {
            capks.clear();
            return true;
        }
        Map<String, String> capk = Hex.parseTlv(rid);
        if (!capk.containsKey("9F06") || !capk.containsKey("9F22")) {
            return false;
        }
        String key = capk.get("9F06") + capk.get("9F22");
        if (operation == 1) {
            capks.put(key, rid);
            return true;
        }
        if (operation == 2) {
            return capks.remove(key) != null;
        }
        return false;
    }

    @Override
    public boolean updateAID(int operation, String aid) throws RemoteException {
        if (operation == 3) {
            aids.clear();
            return true;
        }
        String key = Hex.parseTlv(aid).get("9F06");
        if (key == null) {
            return false;
        }
        if (operation == 1) {
            aids.put(key, aid);
            return true;
        }
        return operation == 2 && aids.remove(key) != null;
    }

    /**
     * One card search over the readers the app allows: the first card found (inserted, tapped or
     * swiped) ends it, else the timeout does.
     */
    private final class CheckJob extends Job {
        private final boolean mag;
        private final boolean ic;
        private final boolean rf;
        private final int timeout;
        private final CheckCardListener listener;

        CheckJob(boolean mag, boolean ic, boolean rf, int timeout, CheckCardListener listener) {
            super("device-checkCard");
            this.mag = mag;
            this.ic = ic;
            this.rf = rf;
            this.timeout = timeout;
            this.listener = listener;
        }

        @Override
        boolean wants(Front.What what) {
            return (what == Front.What.SWIPE && mag) || (what == Front.What.INSERT && ic)
                    || (what == Front.What.TAP && rf);
        }

        @Override
        void work() throws Exception {
            long deadline = timeout > 0 ? Front.now() + timeout * 1000L : Long.MAX_VALUE;
            Card inserted = null;
            Card tapped = null;
            String[] swiped = null;
            synchronized (LOCK) {
                while (true) {
                    if (cancelled) {
                        throw new Stopped();
                    }
                    if (ic && Front.slot != null) {
                        inserted = Front.slot;
                        break;
                    }
                    if (rf && Front.field != null) {
                        tapped = Front.field;
                        break;
                    }
                    if (mag && Front.swipe != null) {
                        swiped = Front.swipe;
                        Front.swipe = null;
                        break;
                    }
                    if (Front.now() >= deadline) {
                        break;
                    }
                    pause();
                }
                resume();
                if (check == this) {
                    check = null;
                }
            }
            if (inserted != null) {
                if (inserted.apps.isEmpty()) {
                    listener.onError(2, "IC卡上电失败");
                } else {
                    listener.onCardPowerUp();
                }
            } else if (tapped != null) {
                listener.onCardActivate();
            } else if (swiped != null) {
                onSwiped(swiped[0], swiped[1]);
            } else {
                listener.onTimeout();
            }
        }

        private void onSwiped(String track2, String track3) throws RemoteException {
            if ((track2 == null || track2.isEmpty()) && (track3 == null || track3.isEmpty())) {
                listener.onError(1, "刷卡失败");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("TRACK2", track2);
            bundle.putString("TRACK3", track3);
            int idx = track2 == null ? -1 : track2.indexOf('=');
            if (idx > 0) {
                bundle.putString("PAN", track2.substring(0, idx));
                if (track2.length() >= idx + 5) {
                    bundle.putString("EXPIRED_DATE", track2.substring(idx + 1, idx + 5));
                }
                if (track2.length() >= idx + 8) {
                    bundle.putString("SERVICE_CODE", track2.substring(idx + 5, idx + 8));
                }
            }
            listener.onCardSwiped(bundle);
        }
    }
}
