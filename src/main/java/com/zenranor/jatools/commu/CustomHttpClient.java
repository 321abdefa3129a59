/*
 * Sends HTTP GET and POST requests through one Apache HttpClient and returns each response body as
 * bytes. Every public get and post overload turns its payload into either a URL suffix or a
 * request entity and hands it to httpGet or httpPost. Those methods signal progress through the
 * base-class hooks and take the cached client from getClient. They then execute the request and
 * read the body with getResponseData. The cached client and the last GET and POST request objects
 * are shared state; abortConnection picks which request to abort from getSendType.
 */
package com.zenranor.jatools.commu;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.zenranor.jatools.exception.ConnectAbortException;
import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ConnectTimeoutException;
import com.zenranor.jatools.exception.FileIOException;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;
import com.zenranor.jatools.exception.StatusCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CustomHttpClient extends HttpConnection {
	private static final String TAG = "com.zenranor.jatools";
	/* default setting */
	protected static final String CHARSET = "UTF-8";
	/**
	 * Built on the first successful getClient call and reused by every later request of this
	 * instance; it stays null if building fails, so the next call tries again.
	 */
	private HttpClient customerHttpClient;
	/**
	 * The most recent GET, replaced on each httpGet call and kept so abortConnection can abort it.
	 */
	private HttpGet httpRequest;
	/**
	 * The most recent POST, replaced on each httpPost call and kept so abortConnection can abort
	 * it; abortConnection sets it to null after aborting it.
	 */
	private HttpPost request;

	public CustomHttpClient(Context context, int sessionPolicy) {
		super(context, sessionPolicy);
		// httpPost sends this value as the Content-Type header for every POST overload, including
		// the raw byte and string ones, unless the caller changes it.
		setContentType("application/x-www-form-urlencoded; charset=utf-8");
	}

	@Override
	public byte[] post(String serverUrl, List<Pair<String, String>> data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		try {
			// The pairs are converted by HttpDataUtil and then form-encoded as UTF-8 bytes, so
			// non-ASCII values are percent-encoded from their UTF-8 form.
			return httpPost(serverUrl, new UrlEncodedFormEntity(HttpDataUtil
					.maktHttpPostData(data), HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An encoding failure is reported as a ConnectFailException, so callers handle it like
			// any other failure to reach the server.
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	@Override
	public byte[] get(String serverUrl, List<Pair<String, String>> data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		// No separator is added here: whatever makeHttpGetData returns is concatenated to
		// serverUrl as is.
		return httpGet(serverUrl + HttpDataUtil.makeHttpGetData(data));
	}

	@Override
	public byte[] post(String serverUrl, byte[] data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		// The bytes are sent unchanged; their only type information is the Content-Type header set
		// in httpPost.
		return httpPost(serverUrl, new ByteArrayEntity(data));
	}
	
	
	@Override
	public byte[] get(String serverUrl, byte[] data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		try {
			return httpGet(serverUrl +new String(data,"utf-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	@Override
	public byte[] post(String serverUrl, String data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		try {
			// The text is encoded as UTF-8 bytes; setContentEncoding only fills the entity's
			// Content-Encoding value, while the request's Content-Type still comes from
			// getContentType.
			StringEntity reqEntity = new StringEntity(data, "utf-8");
			reqEntity.setContentEncoding(HTTP.UTF_8);
			return httpPost(serverUrl,reqEntity);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	@Override
	public byte[] get(String serverUrl, String data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		// The string is appended without escaping, so the caller must pass an already encoded
		// query.
		return httpGet(serverUrl + data);
	}

	/**
	 * Lazily creates and caches the shared HttpClient.
	 * 
	 * @return the cached HttpClient
	 * @throws ConnectFailException
	 */
	protected synchronized HttpClient getClient() throws ConnectFailException {

		if (customerHttpClient != null) {
			return customerHttpClient;
		}
		// Timeouts are read from the base class only when the client is built, so later timeout
		// changes do not reach the cached client.
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, getConnectTimeout());
		HttpConnectionParams.setSoTimeout(params, getReceiveTimeout());
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		// This charset applies only to entities that carry none of their own; the entities built
		// in this class name UTF-8 explicitly.
		HttpProtocolParams.setContentCharset(params, HTTP.ISO_8859_1);
		HttpProtocolParams.setUseExpectContinue(params, true);
		// 设置连接
		ConnManagerParams.setTimeout(params, getConnectTimeout());
		try {
			// With a caller key store its certificates become the trust material for https.
			// Without one, a pooled client is built whose TLS sockets come from
			// SSLSocketFactoryEx.
			if (getKeyStoreStream() != null) {
				KeyStore keystore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				try {
					// The finally closes the stream whether or not load succeeds, so a wrong
					// password or a corrupt store does not leave it open.
					keystore.load(getKeyStoreStream(), getPassword());
				} finally {
					getKeyStoreStream().close();
				}
				SSLSocketFactory socketFactory = new SSLSocketFactory(keystore);
				// Every overload delegates to the browser-compatible verifier, which lets a
				// wildcard name match hosts with more than one label before the domain.
				socketFactory
						.setHostnameVerifier(new X509HostnameVerifier() {

							@Override
							public boolean verify(String paramString,
                                                  SSLSession paramSSLSession) {
								return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
										.verify(paramString, paramSSLSession);
							}

							@Override
							public void verify(String paramString,
                                               SSLSocket paramSSLSocket) throws IOException {
								SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
										.verify(paramString, paramSSLSocket);
							}

							@Override
							public void verify(String paramString,
                                               X509Certificate paramX509Certificate)
									throws SSLException {
								SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
										.verify(paramString, paramX509Certificate);
							}

							@Override
							public void verify(String paramString,
                                               String[] paramArrayOfString1,
                                               String[] paramArrayOfString2)
									throws SSLException {
								SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER
										.verify(paramString, paramArrayOfString1,
												paramArrayOfString2);
							}

						});
				Scheme httpsTarget = new Scheme("https", socketFactory, 443);
				// This client keeps DefaultHttpClient's own connection manager and scheme
				// registry; registering "https" replaces that registry's https entry.
				customerHttpClient = new DefaultHttpClient(params);
				customerHttpClient.getConnectionManager().getSchemeRegistry()
						.register(httpsTarget);

			} else {
				// Ssl params.

				KeyStore trustStore = KeyStore.getInstance(KeyStore
						.getDefaultType());
				// Loading with nulls creates an empty store, which only satisfies the
				// SSLSocketFactory constructor.
				trustStore.load(null, null);

				SSLSocketFactory sf = new SSLSocketFactoryEx(trustStore);
				sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

				SchemeRegistry schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory
						.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sf, 443));

				// The thread-safe manager pools connections, so concurrent requests on this client
				// share it; the key store branch does not use it.
				ThreadSafeClientConnManager tccm = new ThreadSafeClientConnManager(
						params, schemeRegistry);
				// 从连接池中取连接
				customerHttpClient = new DefaultHttpClient(tccm, params);

			}
		} catch (KeyManagementException e) {
			// Every setup failure becomes a ConnectFailException. The field is assigned only after
			// all throwing calls, so it stays null and the next request rebuilds the client.
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (UnrecoverableKeyException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (KeyStoreException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		}
		return customerHttpClient;
	}

	/**
	 * Closes the connections held by the cached client's manager, and does nothing before
	 * getClient has built a client.
	 */
	public void shutdownHttpClient() {
		if (customerHttpClient != null
				&& customerHttpClient.getConnectionManager() != null) {
			customerHttpClient.getConnectionManager().shutdown();
		}
	}

	protected byte[] getResponseData(String serverUrl, HttpResponse response)
			throws ConnectFailException, FileIOException, ReceiveFailException,
			ReceiveTimeoutException, SendFailException, SendTimeoutException {
		// The status code does not stop processing; a non-200 response body is read and returned
		// the same way as a 200 one.
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == HttpStatus.SC_OK) {
			// 加载数据
		} else {
			StatusCode.getErrorMessage(statusCode);
		}

		// Signals the start of receiving through the base-class hook before the body stream is
		// opened.
		recvingData(new Progress());

		HttpEntity entity = response.getEntity();
		InputStream is = null;
		String charset = HTTP.UTF_8;
		try {
			is = entity.getContent();

		} catch (IllegalStateException e1) {
			// An IllegalStateException from getContent becomes ReceiveFailException, while an
			// IOException becomes ReceiveTimeoutException.
			e1.printStackTrace();
			throw new ReceiveFailException("数据接收失败");
		} catch (IOException e1) {
			e1.printStackTrace();
			throw new ReceiveTimeoutException("数据接收失败");
		}

		Header header = entity.getContentType();
		if (header != null) {
			HeaderElement[] codecs = header.getElements();
			if (codecs != null && codecs.length > 0) {
				final NameValuePair param = codecs[0].getParameterByName("charset");
				if (param != null) {
					charset = param.getValue();
				}
			}
		}

		// The body is read by the base-class helper.
		return getResponseDataFromInputStream(is);
	}

	private byte[] httpGet(String serverUrl) throws ConnectFailException,
			ConnectTimeoutException, ReceiveTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		// The new HttpGet replaces the field before execution, so an abort issued from now on
		// targets this request.
		connectingServer();
		httpRequest = new HttpGet(serverUrl);
		byte[] responseData = null;
		try {
			// short pause before executing the request
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			// The interruption is only printed; catching it clears the thread's interrupt status
			// and the request still goes ahead.
			e1.printStackTrace();
		}
		try {
			// When sendingData returns false, checkAbortedOnConnecting is consulted; a
			// ConnectAbortException it raises reaches the generic catch and is rethrown unchanged.
			if (!sendingData(new Progress())) {
				checkAbortedOnConnecting();
			}
			HttpClient client = getClient();
			// Each specific catch below is an IOException subtype and so sits above the
			// IOException catch; every other I/O failure during execute becomes SendFailException.
			HttpResponse response = client.execute(httpRequest);
			responseData = getResponseData(serverUrl, response);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ConnectFailException("请求不符合HTTP协议");
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			e.printStackTrace();
			throw new ConnectTimeoutException("服务器连接超时");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new SendFailException("数据发送失败");
		} catch (Exception e) {
			// Library exceptions from getClient, the hooks or getResponseData pass through
			// unchanged when listed here. Any other exception, including a SendTimeoutException,
			// leaves as SendFailException.
			e.printStackTrace();
			if (e instanceof ConnectAbortException) throw (ConnectAbortException) e;
			if (e instanceof ConnectFailException) throw (ConnectFailException) e;
			if (e instanceof ReceiveFailException) throw (ReceiveFailException) e;
			if (e instanceof ReceiveTimeoutException) throw (ReceiveTimeoutException) e;
			if (e instanceof FileIOException) throw (FileIOException) e;
			throw new SendFailException("数据发送失败");
		}
		return responseData;
	}

	private byte[] httpPost(String serverUrl, HttpEntity reqEntity)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		connectingServer();
		request = new HttpPost(serverUrl);
		// The header is set explicitly, so it overrides any content type carried by the entity.
		request.setHeader("Content-Type", getContentType());
		request.setEntity(reqEntity);
		byte[] responseData = null;
		Log.i(TAG, "server url=" + serverUrl);
		try {
			// The body is read only to log its size. The entities built by the post overloads are
			// repeatable, so reading them here does not empty them before execute. The logged size
			// counts characters, not bytes.
			String body = EntityUtils.toString(reqEntity);
			Header[] headers = request.getAllHeaders();
			for (int i = 0; i < headers.length; i++) {
				// Only header names are logged, not their values.
				Log.i(TAG, headers[i].getName());
			}
			Log.i(TAG, "send data size:" + body.length());
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			// short pause before executing the request
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// Called outside the try, so a ConnectFailException from building the client propagates
		// directly instead of through the generic catch.
		HttpClient client = getClient();
		try {
			if (!sendingData(new Progress())) {
				checkAbortedOnConnecting();
			}
			HttpResponse response = client.execute(request);
			Log.i(TAG, "client.execute success");
			responseData = getResponseData(serverUrl, response);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw new ConnectFailException("请求不符合HTTP协议");
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			e.printStackTrace();
			throw new ConnectTimeoutException("服务器连接超时");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (HttpHostConnectException e) {
			e.printStackTrace();
			throw new ConnectFailException("服务器连接失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new SendFailException("数据发送失败");
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof ConnectAbortException) throw (ConnectAbortException) e;
			if (e instanceof ConnectFailException) throw (ConnectFailException) e;
			if (e instanceof ReceiveFailException) throw (ReceiveFailException) e;
			if (e instanceof ReceiveTimeoutException) throw (ReceiveTimeoutException) e;
			if (e instanceof FileIOException) throw (FileIOException) e;
			throw new SendFailException("数据发送失败");
	}
		return responseData;
	}
	
	@Override
	public boolean abortConnection() throws ConnectAbortException {
		Log.i(TAG, "abortConnection isConnectionAbortable:" + isConnectionAbortable());
		// Abortability is decided by the base class; the aborted flag is set before the request is
		// aborted. True is returned even when no matching request exists.
		if (isConnectionAbortable()) {
			setConnectionAborted(true);
			switch (getSendType()) {
			case GET:
				if(httpRequest != null && !httpRequest.isAborted()){
					httpRequest.abort();
					// Clearing the field means a second abort call finds nothing to abort for this
					// send type.
					httpRequest = null;
				}
				break;
			case POST:
				if(request != null && !request.isAborted()){
					request.abort();
					request = null;
				}
				break;
			default:
				// ignoring
			}
			return true;
		}
		return false;
	}

	/**
	 * A non-static inner class, so it needs an enclosing CustomHttpClient instance, which
	 * getClient supplies. The superclass gets the trust store, but both createSocket overrides
	 * draw sockets from this class's own TLS context.
	 */
	public class SSLSocketFactoryEx extends SSLSocketFactory {
		/**
		 * This initializer runs after the superclass constructor; getInstance can throw
		 * NoSuchAlgorithmException, which the constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public SSLSocketFactoryEx(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// use the platform's default trust managers
			sslContext.init(null, null, null);
		}

		/**
		 * Layers TLS over an already connected socket, as HttpClient does when tunnelling through
		 * a proxy.
		 */
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}

		/**
		 * Returns an unconnected socket that the superclass later connects and hands to
		 * HttpClient.
		 */
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}
}
