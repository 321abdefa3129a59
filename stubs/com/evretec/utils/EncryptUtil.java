/*
 * Stand-in for the terminal vendor's EncryptUtil (com.evretec.utils; no registry serves it), with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

    /** 3DES (ECB, no padding) with a double-length key: K1 K2 K1. */
    public static byte[] TDES_DOUBLE(byte[] data, byte[] key) throws Exception {
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return c.doFinal(data);
    }
}
