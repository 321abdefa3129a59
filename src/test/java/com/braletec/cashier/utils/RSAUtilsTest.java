package com.braletec.cashier.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.braletec.console.FreshProcessRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * The BMP screens' macdata: RSAUtils with Base64 keys (X.509 public, PKCS#8 private) as
 * BmpSecretKey hands them over, and Base64Util for what goes on and comes off the wire. The keys
 * here are made in the test.
 */
@RunWith(FreshProcessRunner.class)
public class RSAUtilsTest {

    private static KeyPair keys(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /** Two and a half plain-text blocks of a key this long (PKCS#1 padding takes 11 bytes a block). */
    private static byte[] data(int bits) {
        StringBuilder sb = new StringBuilder("transtype=1101&amount=12.34&商户=测试");
        while (sb.toString().getBytes(StandardCharsets.UTF_8).length < (bits / 8 - 11) * 5 / 2) {
            sb.append("0123456789");
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void dataOfManyBlocksGoesThroughTheWireAndBack() throws Exception {
        for (int bits : new int[]{1024, 2048}) {
            KeyPair keys = keys(bits);
            byte[] plain = data(bits);
            String macdata = Base64Util.encode(RSAUtils.encryptByPublicKey(plain,
                    Base64Util.encode(keys.getPublic().getEncoded())));

            assertFalse(macdata.contains("\n"));
            byte[] cipher = Base64Util.decode(macdata);
            assertEquals(3 * bits / 8, cipher.length);
            assertArrayEquals(plain, RSAUtils.decryptByPrivateKey(cipher,
                    Base64Util.encode(keys.getPrivate().getEncoded())));
        }
    }

    @Test
    public void thePeersPlainRsaBlocksAndWrappedBase64AreRead() throws Exception {
        // the host encrypts block by block with RSA/ECB/PKCS1Padding and may wrap its Base64
        KeyPair keys = keys(1024);
        byte[] plain = data(1024);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPublic());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < plain.length; offset += 117) {
            out.write(cipher.doFinal(Arrays.copyOfRange(plain, offset, Math.min(plain.length, offset + 117))));
        }
        String wrapped = java.util.Base64.getMimeEncoder().encodeToString(out.toByteArray());
        String wrappedKey = java.util.Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded());

        assertArrayEquals(plain, RSAUtils.decryptByPrivateKey(Base64Util.decode(wrapped), wrappedKey));
    }
}
