/*
 * TLS variant of SocketConnection. getSslSocket builds an unconnected SSLSocket from an SSLContext
 * whose trust store holds a certificate read from getKeyStoreStream. receive2 reads a
 * length-prefixed reply from the connected socket. The four-argument getSSLContext can also load
 * client keys, but the no-argument form passes none, so only trust managers are set. Failure to
 * build the context surfaces as ConnectFailException, and receive2 calls close after a reply or
 * after a read error.
 */
package com.zenranor.jatools.commu;

import android.content.Context;
import android.util.Log;

import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.utils.Utils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.ByteArrayBuffer;

public class SSLSocketConnection extends SocketConnection {
	
	private static final String TAG = "com.zenranor.jatools";
	
	public SSLSocketConnection(Context context) {
		super(context);
	}

	/**
	 * Returns a socket that is not yet connected, with the connect timeout applied as its read
	 * timeout (SO_TIMEOUT). A null context becomes ConnectFailException; that happens when there
	 * is no certificate stream, or the trust store failed or came out empty.
	 */
	@Override
	protected SSLSocket getSslSocket(InputStream is, char[] password) throws ConnectFailException{
		SSLContext context = getSSLContext();
		if (context == null){
			throw new ConnectFailException("服务器连接失败,公钥证书加载失败");
		}
		SocketFactory factory = context.getSocketFactory();
		SSLSocket socket = null;
		try {
			socket = (SSLSocket)factory.createSocket();
			socket.setSoTimeout(getConnectTimeout());
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败,SSLSOCKET创建失败");
		}
		return socket;
	}

	/**
	 * Returns null when no key store stream is configured.
	 */
	protected SSLContext getSSLContext(){
		SSLContext context = null;
		if(getKeyStoreStream() != null){
			context = getSSLContext(null, null, getKeyStoreStream(), getPassword());
		}
		return context;
	}
	
	/**
	 * Takes the protocol, manager algorithms and key store type from the getters. Client keys are
	 * loaded only when keyStream is non-null; otherwise null key managers are passed. Any checked
	 * failure, or a trust store that is null or empty, returns null instead of throwing, and both
	 * streams are closed on every path.
	 */
	protected SSLContext getSSLContext(InputStream keyStream, char[] keyPassword, InputStream trustKeyStream, char[] trustPassword){
		SSLContext sslcontext = null;
		try {
			sslcontext = SSLContext.getInstance(getClientAgreement());
			KeyManagerFactory kmfactory = null;
			TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(getClientTrustManager());
			KeyStore keystore = KeyStore.getInstance(this.getKeyStoreType());
			KeyStore trustkeystore = KeyStore.getInstance(this.getKeyStoreType());
			if (keyStream != null){
				kmfactory = KeyManagerFactory.getInstance(getClientKeyManager());
				keystore.load(keyStream, keyPassword);
				kmfactory.init(keystore, keyPassword);
			} 
			trustkeystore = getTrustKeyStore(trustKeyStream, trustPassword);
			// Size 0 happens when getTrustKeyStore caught an exception after initialising the
			// store but before adding its entry.
			if (trustkeystore == null || trustkeystore.size() == 0) {
				return null;
			}
			tmfactory.init(trustkeystore);
			// A null SecureRandom lets the provider use its default source.
			sslcontext.init(kmfactory == null ? null : kmfactory.getKeyManagers(), tmfactory.getTrustManagers(), null);

		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			return null;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		} catch (CertificateException e) {
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}finally{
			if (keyStream != null){
				try {
					keyStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (trustKeyStream != null){
				try {
					trustKeyStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sslcontext;
	}
	
	/**
	 * Unlike the trust-store loader, this lets every exception propagate to the caller.
	 */
	protected KeyStore getKeyStore(InputStream inputStream, char[] password) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException{
		KeyStore ks = KeyStore.getInstance(getKeyStoreType());
		ks.load(inputStream, password);
		return ks;
	}
	
	/**
	 * Creates an empty store, parses X.509 certificates from the stream and stores the last one as
	 * a trusted entry under a fixed alias. Errors are only printed. The result may therefore be
	 * null, when the type lookup failed, or empty, when a later step failed; getSSLContext rejects
	 * both.
	 */
	protected KeyStore getTrustKeyStore(InputStream inputStream, char[] password){
		KeyStore ks=null;
		try {
			ks = KeyStore.getInstance(getKeyStoreType());
			// load(null, null) initialises an empty store; setEntry on an uninitialised store
			// throws KeyStoreException.
			ks.load(null,null);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = null;
			BufferedInputStream in;
			// The mark with a 10000-byte read limit lets reset rewind the caller's stream after
			// parsing. If the stream does not support mark, or the wrapper read past the limit,
			// reset throws IOException. The entry is then never added and the store stays empty.
			inputStream.mark(10000);
			in = new BufferedInputStream(inputStream);
			// the last certificate in the stream becomes the trusted entry
			while (in.available() > 0) {
				cert = (X509Certificate) cf.generateCertificate(in);
			}
			inputStream.reset();
			KeyStore.Entry newEntry = new KeyStore.TrustedCertificateEntry(cert);
			// A trusted certificate entry takes no protection parameter, so null is passed.
			ks.setEntry("FinanceCA", newEntry, null);
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ks;
	}
	
	/**
	 * Reads one reply framed as a 2-byte header, whose value Utils.hex2Long turns into the body
	 * length, then that many body bytes. It returns header and body joined. With a zero or
	 * negative length no body is read. Any IOException closes the connection and becomes
	 * ReceiveTimeoutException.
	 */
	@Override
	protected byte[] receive2() throws ReceiveTimeoutException, ConnectFailException {
		byte[] head = null;
		byte[] body = null;
		byte[] data = null;
		InputStream in = null;
		try{
			// Signals the start of reception with a fresh Progress before any byte is read.
			recvingData(new Progress());
			in = this.getSocket().getInputStream();
			// 2-byte length header, followed by the body
			head = readFixLenData(2, in, getReceiveTimeout());
			int bodyLen = (int)Utils.hex2Long(head);
			if(bodyLen > 0){
				body = readFixLenData(bodyLen, in, getReceiveTimeout());
			}
		}catch(IOException e){
			e.printStackTrace();
			this.close();
			throw new ReceiveTimeoutException("数据接收超时");
		}catch(ReceiveTimeoutException e){
			e.printStackTrace();
			throw e;
		}finally{
			// Closing a socket's input stream also closes the socket, as java.net.Socket
			// specifies.
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		data = Utils.mergeBytes(head, body);
		// This close covers the success path; the IOException path already closed in its catch.
		this.close();
		// bcd2Asc is used only to render the bytes for the log.
		Log.i(TAG, "recv data="+Utils.bcd2Asc(data));
		return data;
	}
	
	/**
	 * Reads until fixLen bytes arrive or the stream ends, and returns at most fixLen bytes.
	 */
	protected byte[] readFixLenData(int fixLen, InputStream in, int timeout) throws ReceiveTimeoutException, IOException{
		ByteArrayBuffer res = new ByteArrayBuffer(fixLen);
		byte[] data = new byte[fixLen];
		int len = 0;
		long startTime = System.currentTimeMillis();
		try{
			int n;
			// Each read asks only for the remaining fixLen - len bytes, so len never passes
			// fixLen. For example, fixLen 2 with reads of 1 and 1 ends at len 2, while end of
			// stream after one byte stops the loop with len 1. A read returning 0 also stops it.
			while (len < fixLen && (n = in.read(data, len, fixLen - len)) > 0) {
				len += n;
			}
			// With len 0 nothing is appended and an empty array is returned. Since len never
			// exceeds fixLen, either branch appends exactly len bytes.
			if (len > 0){
				if(fixLen <= len){
					res.append(data, 0, fixLen);
				}else{
					res.append(data, 0, len);
				}
			}
		}catch(SocketTimeoutException e){
			// Only SocketTimeoutException is mapped here; other IOExceptions propagate to
			// receive2, which closes the connection and maps them the same way.
			System.out.printf("ssl socket read timeout, exception="+e.getMessage());
			throw new ReceiveTimeoutException("数据接收超时");
		}
		return res.toByteArray();
	}
	
}
