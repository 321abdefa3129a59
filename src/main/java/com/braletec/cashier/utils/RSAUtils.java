package com.braletec.cashier.utils;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA 加解密（RSA/ECB/PKCS1Padding），数据超过一个密钥块时分段处理
 */
public class RSAUtils {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * PKCS1 填充占用的字节数
     */
    private static final int PADDING_LEN = 11;

    /**
     * 公钥加密
     *
     * @param data      明文
     * @param publicKey Base64 编码的 X.509 公钥
     */
    public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Key key = keyFactory.generatePublic(new X509EncodedKeySpec(Base64Util.decode(publicKey)));
        int blockLen = (((RSAKey) key).getModulus().bitLength() + 7) / 8 - PADDING_LEN;
        return doFinal(Cipher.ENCRYPT_MODE, key, data, blockLen);
    }

    /**
     * 私钥解密
     *
     * @param encryptedData 密文
     * @param privateKey    Base64 编码的 PKCS#8 私钥
     */
    public static byte[] decryptByPrivateKey(byte[] encryptedData, String privateKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        Key key = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Base64Util.decode(privateKey)));
        int blockLen = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
        return doFinal(Cipher.DECRYPT_MODE, key, encryptedData, blockLen);
    }

    private static byte[] doFinal(int mode, Key key, byte[] data, int blockLen) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockLen) {
            out.write(cipher.doFinal(data, offset, Math.min(blockLen, data.length - offset)));
        }
        return out.toByteArray();
    }
}
