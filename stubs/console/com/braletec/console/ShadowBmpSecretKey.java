/*
 * Stand-in for the app's native key library (libBmpSecretKey.so, loaded by
 * com.braletec.cashier.Jni.BmpSecretKey; the binary and the keys it hides are not in the
 * sources, and none is decoded here): a Robolectric shadow that hands the app the keys of this
 * terminal's stand-in key store, two RSA key pairs made when the process starts: the client's
 * (its private key for the app) and the platform's (its public key for the app). The BMP
 * platform stand-in takes the other halves from here.
 */
package com.braletec.console;

import android.util.Base64;

import com.braletec.cashier.Jni.BmpSecretKey;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

@Implements(BmpSecretKey.class)
public class ShadowBmpSecretKey {
    private static KeyPair client;
    private static KeyPair server;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    private static synchronized void keys() {
        if (client == null) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                client = generator.generateKeyPair();
                server = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implementation
    protected static String getServerPublicKey() {
        keys();
        return Base64.encodeToString(server.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    @Implementation
    protected static String getClientPrivateKey() {
        keys();
        return Base64.encodeToString(client.getPrivate().getEncoded(), Base64.NO_WRAP);
    }

    /** The platform's side: its own private key and the client's public key. */
    public static KeyPair serverKeys() {
        keys();
        return server;
    }

    public static KeyPair clientKeys() {
        keys();
        return client;
    }
}
