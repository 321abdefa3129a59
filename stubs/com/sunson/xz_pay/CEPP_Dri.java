/*
 * Stand-in for the Sunson XZ PIN pad driver (com.sunson.xz_pay.CEPP_Dri, a JNI driver no registry
 * serves) together with the PIN pad itself: it keeps the keys it is loaded with (master keys in
 * clear, work keys under their master key, DES / 3DES), takes the keys a person presses through
 * typePin / pressEnter / pressCancel, and returns the ISO 9564 format 0 PIN block under the active
 * PIN key. Key codes reported by EPP_GetKey: 0x2A a digit (masked), 0x0D enter, 0x1B cancel, 0x81
 * entry timed out. The keys pressed wait on the pad until a PIN entry reads them.
 * XZPinpadUtils.Init loads the vendor's native library (libEPP_API_F10) first: Robolectric, the
 * Android host here, instruments that package (robolectric.properties), where a library load is
 * the host's part and does nothing.
 */
package com.sunson.xz_pay;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CEPP_Dri {
    private static final byte KEY_DIGIT = 0x2A;
    private static final byte KEY_ENTER = 0x0D;
    private static final byte KEY_CANCEL = 0x1B;
    private static final byte KEY_TIMEOUT = (byte) 0x81;

    private boolean open;
    private final Map<Integer, byte[]> masterKeys = new HashMap<>();
    // work keys by master key index * 256 + work key index
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private int activeMaster = -1;
    private byte[] cardNumber = new byte[12];
    private final StringBuilder pin = new StringBuilder();
    private int maxPinLen;
    private long timeoutMillis;
    // when entry times out, 0 when no entry is running
    private long deadline;
    // keys pressed on the pad and not yet read by EPP_GetKey; a digit is kept as its character
    private static final LinkedList<Character> keys = new LinkedList<>();

    public int EPP_OpenDevice(String dev, long baud) {
        if (dev == null || dev.isEmpty()) {
            return -1;
        }
        open = true;
        return 0;
    }

    public int EPP_CloseDevice() {
        open = false;
        return 0;
    }

    /**
     * Loads a master key in clear (wkIndex 0xFF: no work key). Writes the 4-byte check value
     * (the key over eight zero bytes) and returns its length.
     */
    public int EPP_LoadMasterKey(byte mkIndex, byte wkIndex, byte keyLen, byte[] key, byte[] kcv) {
        if (!open || key == null || key.length < keyLen) {
            return -1;
        }
        byte[] clear = Arrays.copyOf(key, keyLen);
        masterKeys.put(mkIndex & 0xFF, clear);
        return checkValue(clear, kcv);
    }

    /**
     * Loads a work key sent encrypted under master key mkIndex. Returns the check value length.
     */
    public int EPP_LoadWorkKey(byte mkIndex, byte wkIndex, byte keyLen, byte[] key, byte[] kcv) {
        byte[] master = masterKeys.get(mkIndex & 0xFF);
        if (!open || master == null || key == null || key.length < keyLen) {
            return -1;
        }
        byte[] clear = des(Cipher.DECRYPT_MODE, master, Arrays.copyOf(key, keyLen));
        workKeys.put((mkIndex & 0xFF) * 256 + (wkIndex & 0xFF), clear);
        return checkValue(clear, kcv);
    }

    public int EPP_ActiveKey(byte mkIndex, byte wkIndex) {
        if (!open || !workKeys.containsKey((mkIndex & 0xFF) * 256 + (wkIndex & 0xFF))) {
            return -1;
        }
        activeMaster = mkIndex & 0xFF;
        return 0;
    }

    /**
     * The 12 PAN digits used in the PIN block (the rightmost 12 without the check digit).
     */
    public int EPP_LoadCardNumber(byte[] pan) {
        if (!open || pan == null || pan.length < 12) {
            return -1;
        }
        cardNumber = Arrays.copyOf(pan, 12);
        return 0;
    }

    /**
     * Starts PIN entry: digits beyond maxLen are not taken; with no key for timeoutSeconds the
     * entry ends with 0x81.
     */
    public synchronized int EPP_GetPin(byte minLen, byte maxLen, byte mode, int timeoutSeconds, byte flag) {
        if (!open || activeMaster < 0) {
            return -1;
        }
        pin.setLength(0);
        maxPinLen = maxLen;
        timeoutMillis = timeoutSeconds * 1000L;
        deadline = System.currentTimeMillis() + timeoutMillis;
        return 0;
    }

    /**
     * Reads the next key pressed into key[0]; returns -1 when no key is waiting.
     */
    public synchronized int EPP_GetKey(byte[] key) {
        Character pressed;
        synchronized (keys) {
            pressed = keys.pollFirst();
        }
        if (pressed == null) {
            if (deadline > 0 && System.currentTimeMillis() > deadline) {
                deadline = 0;
                key[0] = KEY_TIMEOUT;
                return 0;
            }
            return -1;
        }
        char c = pressed;
        deadline = System.currentTimeMillis() + timeoutMillis;
        if (c >= '0' && c <= '9') {
            if (pin.length() >= maxPinLen) {
                return -1;
            }
            pin.append(c);
            key[0] = KEY_DIGIT;
        } else if (c == '\r') {
            deadline = 0;
            key[0] = KEY_ENTER;
        } else {
            deadline = 0;
            key[0] = KEY_CANCEL;
        }
        return 0;
    }

    /**
     * Writes the 8-byte PIN block, encrypted under work key wkIndex of the active master key, and
     * returns its length (-1 when that key is missing).
     */
    public synchronized int EPP_GetPinBlock(byte wkIndex, byte[] pinBlock) {
        byte[] key = workKeys.get(activeMaster * 256 + (wkIndex & 0xFF));
        if (!open || key == null) {
            return -1;
        }
        StringBuilder pinField = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (pinField.length() < 16) {
            pinField.append('F');
        }
        StringBuilder panField = new StringBuilder("0000");
        for (byte b : cardNumber) {
            panField.append((char) ('0' + (b & 0x0F)));
        }
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            int p = Integer.parseInt(pinField.substring(i * 2, i * 2 + 2), 16);
            int a = Integer.parseInt(panField.substring(i * 2, i * 2 + 2), 16);
            block[i] = (byte) (p ^ a);
        }
        byte[] enc = des(Cipher.ENCRYPT_MODE, key, block);
        System.arraycopy(enc, 0, pinBlock, 0, 8);
        return 8;
    }

    /**
     * The person at the PIN pad types these digits (XZPinpadUtils ends the entry by itself at the
     * sixth; a shorter PIN needs pressEnter).
     */
    public static void typePin(String digits) {
        synchronized (keys) {
            for (char c : digits.toCharArray()) {
                keys.add(c);
            }
        }
    }

    /**
     * The person at the PIN pad presses enter.
     */
    public static void pressEnter() {
        synchronized (keys) {
            keys.add('\r');
        }
    }

    /**
     * The person at the PIN pad presses cancel.
     */
    public static void pressCancel() {
        synchronized (keys) {
            keys.add((char) 0x1B);
        }
    }

    private static int checkValue(byte[] key, byte[] kcv) {
        byte[] check = des(Cipher.ENCRYPT_MODE, key, new byte[8]);
        int len = Math.min(4, kcv == null ? 0 : kcv.length);
        if (len > 0) {
            System.arraycopy(check, 0, kcv, 0, len);
        }
        return 4;
    }

    /**
     * DES for an 8-byte key, 3DES (K1 K2 K1) for 16 bytes, ECB without padding.
     */
    private static byte[] des(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k = new byte[24];
                System.arraycopy(key, 0, k, 0, 16);
                System.arraycopy(key, 0, k, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(k, "DESede"));
            }
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
