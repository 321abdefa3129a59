/*
 * Builds SSLSocketFactory objects for TLS client connections from three kinds of key material.
 * getSSLCertifcation loads a client BKS keystore and a trust BKS keystore from the app assets for
 * two-way authentication, and returns null when any step fails. getSingleSocketFactory trusts one
 * CA certificate read from a file path and sends no client certificate. getSocketFactory builds
 * two-way authentication from PEM assets (a CA certificate, a client certificate and a client
 * private key that may be password-encrypted) and uses Bouncy Castle to parse the key. Each call
 * builds a new SSLContext, and nothing is cached between calls.
 */
package com.braletec.cashier.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.braletec.cashier.MyApplication;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class SslUtil {
    private final static String TAG = "SSLHelper";

    private final static String PROTOCOL_TYPE = "TLS";

    /**
     * Used as the algorithm name for the KeyManagerFactory in getSSLCertifcation and for the
     * TrustManagerFactory in getSingleSocketFactory.
     */
    private final static String CERTIFICATE_STANDARD = "X509";

    /**
     * Both asset keystores read by getSSLCertifcation must be in this format, or load() throws and
     * the method returns null.
     */
    private final static String KEYSTORE_TYPE = "BKS";

    /**
     * 获取SSLSocketFactory
     *
     * @param context
     * @return
     */
    public static SSLSocketFactory getSSLCertifcation(Context context) {
        // 使用 assets 中的客户端证书库和信任证书库进行双向认证
        SSLContext sslContext = null;
        // Every checked exception in this block is only printed and then falls through to the null
        // return, so callers must null-check the result.
        try {
            // 服务器端需要验证的客户端证书
            KeyStore keyStore = KeyStore.getInstance(KEYSTORE_TYPE);
            // 客户端信任的服务器端证书
            KeyStore trustStore = KeyStore.getInstance(KEYSTORE_TYPE);

            AssetManager am = context.getAssets();
            InputStream ksIn = am.open(CLIENT_PRI_KEY);//客户端证书库
            InputStream tsIn = am.open(TRUSTSTORE_PUB_KEY);//以服务器证书为基础的根证书库

            // The client store password is passed to keyManager.init as well, so the private key
            // entry in client.bks must use the same password as the store.
            keyStore.load(ksIn, CLIENT_BKS_PASSWORD.toCharArray());
            trustStore.load(tsIn, TRUSTSTORE_BKS_PASSWORD.toCharArray());
            ksIn.close();
            tsIn.close();
            TrustManagerFactory trustManager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyManagerFactory keyManager = KeyManagerFactory.getInstance(CERTIFICATE_STANDARD);

            /** 生成含有证书信任列表的 TrustManagerFactory */
            trustManager.init(trustStore);
            /** 生成含有客户端证书的 KeyManagerFactory */
            keyManager.init(keyStore, CLIENT_BKS_PASSWORD.toCharArray());
            // The key managers supply the client certificate when the server requests one, and the
            // trust managers accept server chains anchored in ca.bks.
            sslContext = SSLContext.getInstance(PROTOCOL_TYPE);
            /** 创建 SSLContext */
            sslContext.init(keyManager.getKeyManagers(), trustManager.getTrustManagers(), new SecureRandom());

            SSLSocketFactory factory = sslContext.getSocketFactory();
            /** 创建 SSLSocketFactory */
            return factory;
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        return null;
    }

    private static AssetManager mAssetManager;

    /**
     * Parses every certificate in the file at crtName but keeps only the last one, so in a chain
     * file the trust anchor is whichever certificate comes last. The resulting factory trusts only
     * that certificate and passes no key managers to the context.
     */
    public static SSLSocketFactory getSingleSocketFactory(String  crtName) throws Exception {
        // loading CAs from file
        Security.addProvider(new BouncyCastleProvider());
        // crtName is a filesystem path, not an asset name; a missing file throws
        // FileNotFoundException to the caller.
        InputStream fis = new FileInputStream(crtName);

        BufferedInputStream bis = new BufferedInputStream(fis);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        Certificate ca;
        X509Certificate x509Certificate = null;

        // 保留文件中最后一个证书
        while (bis.available() > 0) {
            // Each generateCertificate call consumes one certificate, and the loop relies on
            // available() reporting the bytes left after each one.
            ca = cf.generateCertificate(bis);
            x509Certificate = (X509Certificate) ca;
        }
        bis.close();

        // creating a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca-certificate", x509Certificate);

        // creating a TrustManager that trusts the CAs in our KeyStore
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(CERTIFICATE_STANDARD);
        tmf.init(keyStore);

        // creating an SSLSocketFactory that uses our TrustManager
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        // With null key managers and a null random source, the provider falls back to its defaults
        // for both.
        sslContext.init(null, tmf.getTrustManagers(), null);
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
        return sslSocketFactory;
    }

    /**
     * 获取SSLSocketFactory
     *
     * @return
     */
    public static SSLSocketFactory getSocketFactory(String ca, String pem, String key, String password)
            throws Exception {
        // Registers Bouncy Castle so the converter below can request the provider named "BC".
        // addProvider does nothing if a provider with that name is already installed, so repeated
        // calls do not stack.
        Security.addProvider(new BouncyCastleProvider());

        // Load CA certificate
        InputStream casInputStream = new BufferedInputStream(MyApplication.getInstance().getAssets().open(ca));
        // One X.509 factory parses both the CA asset and the client certificate asset. As in
        // getSingleSocketFactory, only the last certificate in each asset is kept.
        CertificateFactory caCf = CertificateFactory.getInstance("X.509");
        X509Certificate caCert = null;
        while (casInputStream.available() > 0) {
            caCert = (X509Certificate) caCf.generateCertificate(casInputStream);
        }
        casInputStream.close();

        // Load client certificate
        InputStream clientCertInputStream = new BufferedInputStream(MyApplication.getInstance().getAssets().open(pem));
        X509Certificate cert = null;
        while (clientCertInputStream.available() > 0) {
            cert = (X509Certificate) caCf.generateCertificate(clientCertInputStream);
        }
        clientCertInputStream.close();

        // Load client private key
        PEMParser pemParser = new PEMParser(
                new InputStreamReader(MyApplication.getInstance().getAssets().open(key))
        );
        // readObject returns the first PEM object in the key asset. An encrypted key pair and a
        // plain key pair are handled below; any other object type fails the cast with
        // ClassCastException.
        Object object = pemParser.readObject();
        // The decryptor is built before the branch, so password must be non-null even for an
        // unencrypted key, or toCharArray throws NullPointerException.
        PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());
        JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

        KeyPair key1;
        if (object instanceof PEMEncryptedKeyPair) {
            Log.e("SslUtil", "Encrypted key - we will use provided password");
            key1 = converter.getKeyPair(((PEMEncryptedKeyPair)object).decryptKeyPair(decProv));
        } else {
            Log.e("SslUtil", "Unencrypted key - no password needed");
            key1 = converter.getKeyPair((PEMKeyPair) object);
        }
        // Closing the parser also closes the reader and the asset stream beneath it.
        pemParser.close();

        // CA certificate is used to authenticate server
        KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
        caKs.load(null, null);
        caKs.setCertificateEntry("ca-certificate", caCert);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
        tmf.init(caKs);

        // Client key and certificates are sent to server so it can authenticate us
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setCertificateEntry("certificate", cert);
        // The entry's chain holds only the client certificate, so no intermediates are sent. The
        // same password protects the entry and is given to kmf.init; the two must match for the
        // key to be recovered.
        ks.setKeyEntry("private-key", key1.getPrivate(), password.toCharArray(), new Certificate[]{cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());

        // Create SSL socket factory
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLSocketFactory result = context.getSocketFactory();

        return result;
    }

    /** 客户端证书 key (用来创建 SSLContext 上下文环境) */
    private final static String CLIENT_PRI_KEY = "client.bks";

    /** 客户端证书库密码 */
    private final static String CLIENT_BKS_PASSWORD = "<CLIENT_KEYSTORE_PASSWORD>";

    /** 信任 key */
    private final static String TRUSTSTORE_PUB_KEY = "ca.bks";

    /** 信任证书库密码 */
    private final static String TRUSTSTORE_BKS_PASSWORD = "<TRUSTSTORE_PASSWORD>";
}
