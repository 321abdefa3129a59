/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IPinpad. Keeps the main keys loaded in clear and the work keys
 * loaded encrypted under a main key, takes the PIN a person types (Front.pin) and gives its
 * ANSI X9.8 format 0 PIN block encrypted under the PIN key, computes MACs (the ECB MAC of the
 * UnionPay POS specification) under the MAC key and signs the terminal's serial number (TUSN).
 * Keys live as long as the process.
 */
package com.zacloud.deviceservice;

import static com.zacloud.deviceservice.Front.LOCK;

import android.os.Bundle;
import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.IPinpad;
import com.zacloud.deviceservice.aidl.PinInputListener;
import com.zacloud.deviceservice.aidl.TusnData;

import java.util.HashMap;
import java.util.Map;

final class Pinpad extends IPinpad.Stub {

    static final int KEY_MAC = 1;
    static final int KEY_PIN = 2;
    static final int KEY_DATA = 3;

    /** onError codes */
    static final int ERROR_NO_KEY = 1;
    static final int ERROR_TIMEOUT = 2;

    /** key shown to onInput for each digit: the pad never tells the digit itself */
    private static final int KEY_HIDDEN = '*';

    /** the PIN pad's own key for signing the terminal serial number (TUSN) */
    private static final byte[] TUSN_KEY = Hex.fromHex("3B5C7A19E4D2086F91A4C3E57D2B6F08");

    private final String tusn;
    private final Map<Integer, byte[]> mainKeys = new HashMap<>();
    private final Map<String, byte[]> workKeys = new HashMap<>();
    private volatile String lastError = "";
    /** guarded by LOCK */
    private PinJob job;

    Pinpad(String tusn) {
        this.tusn = tusn;
    }

    private synchronized byte[] workKey(int type, int index) {
        return workKeys.get(type + ":" + index);
    }

    @Override
    public void startPinInput(int keyId, Bundle param, PinInputListener listener) throws RemoteException {
        PinJob pinJob = new PinJob(workKey(KEY_PIN, keyId), param, listener);
        synchronized (LOCK) {
            if (job != null) {
                job.cancel();
            }
            job = pinJob;
        }
        pinJob.startAndAwait();
    }

    @Override
    public void stopPinInput() throws RemoteException {
        synchronized (LOCK) {
            if (job != null) {
                job.cancel();
                job = null;
            }
        }
    }

    @Override
    public String getLastError() throws RemoteException {
        return lastError;
    }

    @Override
    public synchronized boolean loadMainKey(int keyId, byte[] key, byte[] checkValue) throws RemoteException {
        if (!Hex.isKeyLength(key)) {
            lastError = "主密钥长度错误";
            return false;
        }
        if (!Hex.checkValueMatches(key, checkValue)) {
            lastError = "主密钥校验值错误";
            return false;
        }
        mainKeys.put(keyId, key.clone());
        return true;
    }

    @Override
    public synchronized boolean loadWorkKey(int keyType, int mkId, int wkId, byte[] key, byte[] checkValue)
            throws RemoteException {
        byte[] mainKey = mainKeys.get(mkId);
        if (mainKey == null) {
            lastError = "主密钥不存在";
            return false;
        }
        if (keyType < KEY_MAC || keyType > KEY_DATA || !Hex.isKeyLength(key)) {
            lastError = "工作密钥错误";
            return false;
        }
        byte[] clear = Hex.des(false, mainKey, key);
        if (!Hex.checkValueMatches(clear, checkValue)) {
            lastError = "工作密钥校验值错误";
            return false;
        }
        workKeys.put(keyType + ":" + wkId, clear);
        return true;
    }

    @Override
    public byte[] calcMAC(int keyId, byte[] data) throws RemoteException {
        byte[] key = workKey(KEY_MAC, keyId);
        if (key == null) {
            lastError = "MAC密钥不存在";
            return null;
        }
        return Hex.ecbMac(key, data);
    }

    @Override
    public TusnData getTUSN(int mode, byte[] random) throws RemoteException {
        byte[] r = random == null ? new byte[0] : random;
        byte[] data = new byte[r.length + tusn.length()];
        System.arraycopy(r, 0, data, 0, r.length);
        System.arraycopy(tusn.getBytes(), 0, data, r.length, tusn.length());
        return new TusnData(tusn, new String(Hex.ecbMac(TUSN_KEY, data)));
    }

    /**
     * ANSI X9.8 format 0: the PIN field (0, length, digits, F padding) XOR the PAN field (0000
     * and the 12 digits before the check digit), encrypted under the PIN key.
     *
     * @param panBlock the last 16 digits of the PAN as 8 bytes, or null
     */
    static byte[] pinBlock(byte[] pinKey, String pin, byte[] panBlock) {
        String pinField = String.format("0%X%s", pin.length(), pin);
        while (pinField.length() < 16) {
            pinField += "F";
        }
        String pan16 = panBlock == null ? "0000000000000000" : Hex.toHex(panBlock);
        byte[] a = Hex.fromHex(pinField);
        byte[] b = Hex.fromHex("0000" + pan16.substring(3, 15));
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return Hex.des(true, pinKey, a);
    }

    /** One PIN entry: waits for the digits and the confirm (or cancel) key, or the timeout. */
    private final class PinJob extends Job {
        private final byte[] pinKey;
        private final Bundle param;
        private final PinInputListener listener;

        PinJob(byte[] pinKey, Bundle param, PinInputListener listener) {
            super("device-pinpad");
            this.pinKey = pinKey;
            this.param = param;
            this.listener = listener;
        }

        @Override
        boolean wants(Front.What what) {
            return what == Front.What.PIN;
        }

        private boolean lengthAllowed(int len) {
            byte[] limit = param.getByteArray("pinLimit");
            if (limit == null) {
                return len == 0 || (len >= 4 && len <= 12);
            }
            for (byte b : limit) {
                if (b == len) {
                    return true;
                }
            }
            return false;
        }

        @Override
        void work() throws Exception {
            if (pinKey == null) {
                lastError = "PIN密钥不存在";
                listener.onError(ERROR_NO_KEY);
                return;
            }
            int timeout = param.getInt("timeout", 60);
            long deadline = timeout > 0 ? Front.now() + timeout * 1000L : Long.MAX_VALUE;
            String typed = null;
            boolean cancelKey = false;
            synchronized (LOCK) {
                while (true) {
                    if (cancelled) {
                        throw new Stopped();
                    }
                    if (Front.pinCancel) {
                        Front.pinCancel = false;
                        cancelKey = true;
                        break;
                    }
                    if (Front.pin != null) {
                        String p = Front.pin;
                        Front.pin = null;
                        // the pad takes the confirm key only for an allowed length
                        if (lengthAllowed(p.length())) {
                            typed = p;
                            break;
                        }
                        resume();
                    }
                    if (Front.now() >= deadline) {
                        break;
                    }
                    pause();
                }
                resume();
                if (job == this) {
                    job = null;
                }
            }
            if (cancelKey) {
                listener.onCancel();
            } else if (typed == null) {
                lastError = "输入密码超时";
                listener.onError(ERROR_TIMEOUT);
            } else if (typed.isEmpty()) {
                listener.onConfirm(null, true);
            } else {
                for (int i = 1; i <= typed.length(); i++) {
                    listener.onInput(i, KEY_HIDDEN);
                }
                byte[] block = pinBlock(pinKey, typed, param.getByteArray("panBlock"));
                listener.onConfirm(Hex.toHex(block).getBytes(), false);
            }
        }
    }
}
