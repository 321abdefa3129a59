/*
 * Sends HTTP GET and POST requests through HttpURLConnection and returns the response body as
 * bytes. Every public get/post overload turns its parameters into a string, appends it to the URL,
 * and passes the combined URL to getHttpData or postHttpData. Those methods obtain a connection
 * from getHttpURLConnection, which reuses httpUrlConn or builds one of three kinds:
 * client-certificate HTTPS when a key store stream is set, default TLS for https URLs, or plain
 * HTTP. The response is read by getResponseData, which subclasses override. Each request's finally
 * block disconnects and clears httpUrlConn, and abortConnection does the same from outside while
 * marking the connection aborted.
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

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * 使用HttpUrlConnection通讯方式
 */
public class CustomHttpUrlConnection extends HttpConnection {

	private static final String TAG="com.zenranor.jatools";
	/**
	 * Reused by getHttpURLConnection while non-null; each finished request and abortConnection
	 * clear it.
	 */
	private HttpURLConnection httpUrlConn = null;


	/**
	 * The form-urlencoded default is what postHttpData later sends as the Content-Type header,
	 * unless setContentType replaces it before the call.
	 */
	public CustomHttpUrlConnection(Context ctx,int connType) {
		super(ctx,connType);
		setContentType("application/x-www-form-urlencoded");
	}

	/**
	 * 向目标url的POST数据
	 */
	@Override
	public byte[] post(String url, List<Pair<String,String>> nameValueSet)
			throws ConnectFailException, ReceiveTimeoutException,
			ConnectTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		// The pairs go through the same GET helper and are appended to url, so postHttpData
		// receives only the combined URL string.
		String postUrl = url + HttpDataUtil.makeHttpGetData(nameValueSet);

		return postHttpData(postUrl);
	}

	/**
	 * 向目标url的GET数据
	 */
	@Override
	public byte[] get(String url, List<Pair<String,String>> nameValueSet) throws ConnectFailException,
			ReceiveTimeoutException, ConnectTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		String getUrl = url + HttpDataUtil.makeHttpGetData(nameValueSet);

		return getHttpData(getUrl);
	}

	/**
	 * 向目标url的POST数据
	 */
	@Override
	public byte[] post(String url, byte[] nameValueSet)
			throws ConnectFailException, ReceiveTimeoutException,
			ConnectTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		try {
			// The bytes are decoded as UTF-8 and appended to url, and an encoding failure surfaces
			// as ConnectFailException.
			String postUrl = url + new String(nameValueSet,"utf-8");
			return postHttpData(postUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}

	/**
	 * 向目标url的GET数据
	 */
	@Override
	public byte[] get(String url, byte[] nameValueSet)
			throws ConnectFailException, ReceiveTimeoutException,
			ConnectTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		try {
			String getUrl = url + new String(nameValueSet,"utf-8");

			return getHttpData(getUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new ConnectFailException("不支持的编码格式");
		}
	}
	
	@Override
	public byte[] post(String url, String param)
			throws ConnectFailException, ReceiveTimeoutException,
			ConnectTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		// Nothing is added between url and param, so param must already carry any separator and
		// encoding the server expects.
		String postUrl = url + param;
		return postHttpData(postUrl);
	}
	
	@Override
	public byte[] get(String url, String param) throws ConnectFailException,
			ReceiveTimeoutException, ConnectTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		String getUrl = url + param;

		return getHttpData(getUrl);
	}
	
	/**
	 * Returns the cached connection if one exists, so timeouts and SSL settings below are applied
	 * only when a new connection is created. Failures while opening are mapped to
	 * ConnectFailException, except an IOException in the key-store branch, which reaches the outer
	 * catch as ConnectTimeoutException.
	 */
	private HttpURLConnection getHttpURLConnection(String url)
			throws ConnectFailException, ConnectTimeoutException {
		if(httpUrlConn != null){
			return httpUrlConn;
		}

		try {
			URL httpUrl = new URL(url);
			// A key store stream selects mutual-certificate HTTPS, whatever scheme the URL has.
			if(getKeyStoreStream() != null){	//需要证书校验的https连接请求
				httpUrlConn = (HttpsURLConnection)httpUrl.openConnection();
				//对客户端的SSLContext初始化，加载私钥库和公钥库
	        	SSLContext sslContext = null;  
	        	System.setProperty("javax.net.debug","ssl,handshake");
	            try { 
	                //初始化  
	                sslContext = SSLContext.getInstance(getClientAgreement());
	                TrustManagerFactory tm = TrustManagerFactory.getInstance(getClientTrustManager());  
	                KeyManagerFactory km = KeyManagerFactory.getInstance(getClientKeyManager());
	                KeyStore keyStore = KeyStore.getInstance(getKeyStoreType());
					keyStore.load(getKeyStoreStream(), getPassword());
	                km.init(keyStore,getPassword());  
	                tm.init(keyStore);  
	                //初始化sslContext  
	                sslContext.init(km.getKeyManagers(), tm.getTrustManagers(), null);  
	            } catch (Exception e) {
	            	e.printStackTrace();
	            	throw new ConnectFailException("SSL证书获取失败");
	            }  
	                //获得sslSocketFactory  
	           SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
	           //为HttpsURLConnection配置sslSocket工厂 
	             ((HttpsURLConnection)httpUrlConn).setSSLSocketFactory(sslSocketFactory);
	              //设置hostNameVerifier  
	              ((HttpsURLConnection)httpUrlConn).setHostnameVerifier(getHostnameVerifier());
			}else{
				try {
					// The scheme is upper-cased before comparison, so "https" and "HTTPS" both
					// take this branch.
					if(httpUrl.getProtocol().toUpperCase().equals("HTTPS")){
						//获取HTTPS连接对象
						try {
							SSLContext context = SSLContext.getInstance("TLS");
							
							// 使用系统默认的证书校验
							context.init(null, null, null);  
							// This static setter changes the default factory for every
							// HttpsURLConnection created afterwards in the process. It runs before
							// openConnection so that this connection picks up the new default.
							HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
							
							httpUrlConn = (HttpsURLConnection) httpUrl.openConnection();
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
							throw new ConnectFailException("服务器连接失败");
						} catch (KeyManagementException e) {
							e.printStackTrace();
							throw new ConnectFailException("服务器连接失败");
						}
						
					}else{
						//获取HTTP连接对象
						httpUrlConn = (HttpURLConnection)httpUrl.openConnection();	
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					throw new ConnectFailException("服务器连接失败");
				}
			}

			// Both timeouts come from the base class getters and are in milliseconds, as
			// HttpURLConnection expects.
			httpUrlConn.setConnectTimeout(getConnectTimeout());
			httpUrlConn.setReadTimeout(getReceiveTimeout());
			httpUrlConn.setRequestProperty("Accept-Encoding", "identity");
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new ConnectFailException("错误的URL地址");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ConnectTimeoutException("服务器连接超时");
		}

		return httpUrlConn;
	}

	/**
	 * Uses the connection's default request method (GET), calling the base-class progress hooks
	 * before connecting.
	 */
	private byte[] getHttpData(String url) throws ConnectFailException,
			ReceiveTimeoutException, ConnectTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		HttpURLConnection httpConn = null;
		try {
			connectingServer();
			// The URL object is built only so that a malformed address fails here as
			// ConnectFailException; the connection itself is built from the string.
			URL httpUrl = new URL(url);
			// A false result from the progress hook is passed to checkAbortedOnConnecting, so an
			// abort requested through the hook is handled before any network work.
			if (sendingData(new Progress()) == false) {
				checkAbortedOnConnecting();
			}
			
			httpConn = getHttpURLConnection(url);
			httpConn.setRequestProperty("Accept-Encoding", "identity");

			byte[] data = getResponseData(url, httpConn, null);
			
			return data;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new ConnectFailException("URL地址格式非法");
		} finally {
			// Clearing httpUrlConn stops the next request from reusing this disconnected
			// connection.
			if(httpConn != null){
				httpConn.disconnect();
				httpUrlConn = null;
			}
		}
	}

	/**
	 * Configures a POST, connects, writes through the output stream, then reads the reply with
	 * getResponseData. Declared exceptions pass through unchanged, and runtime exceptions become
	 * ReceiveTimeoutException.
	 */
	private byte[] postHttpData(String url) throws ConnectFailException,
			ReceiveTimeoutException, ConnectTimeoutException, FileIOException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ConnectAbortException {
		// Called outside the try, so anything it throws skips the RuntimeException mapping below.
		connectingServer();

		DataOutputStream dataOutputStream = null;
		HttpURLConnection httpConn = null;
		try {
			try {
				Log.w(TAG, "HttpUrl post server utl="+url);
				URL httpUrl = new URL(url);
				
				httpConn = getHttpURLConnection(url);			
				// Every request setting must be made before connect(), because HttpURLConnection
				// rejects these setters once the connection is established.
				httpConn.setDoOutput(true);
				httpConn.setDoInput(true);
				httpConn.setRequestMethod("POST");
				httpConn.setUseCaches(false);
				httpConn.setInstanceFollowRedirects(true);
				httpConn.setRequestProperty( "Content-Type",getContentType());
				httpConn.setRequestProperty("Accept-Encoding", "identity");
				
				httpConn.connect();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				throw new ConnectFailException("URL地址格式非法");
			} catch (ProtocolException e){
				e.printStackTrace();
				throw new ConnectFailException("通讯协议异常");
			} catch (IOException e) {
				e.printStackTrace();
				// Abort is checked first, so a connect failure caused by abortConnection is
				// reported as an abort rather than as a timeout.
				checkAbortedOnConnecting();
				throw new ConnectTimeoutException("服务器连接超时");
			}

			try {
				if (sendingData(new Progress()) == false) {
					checkAbortedOnConnecting();
				}

				StringBuffer buffer = new StringBuffer();

				// Any IOException while opening, writing or closing the stream is reported as
				// SendTimeoutException.
				dataOutputStream = new DataOutputStream(httpConn.getOutputStream());
				
				dataOutputStream.writeBytes(buffer.toString());
				dataOutputStream.flush();
				dataOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
				throw new SendTimeoutException("数据发送超时");
			}

			// Notifies the base class that the receive phase has begun, before the status line is
			// read.
			recvingData(new Progress());
			byte[] rspData = getResponseData(url, httpConn, null);
			
			return rspData;

		} catch (RuntimeException e) {
			// 声明的异常原样抛出，其余运行时异常按数据接收超时处理
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收超时");
		}finally{
			// Closes the stream when an exception was thrown between opening it and the explicit
			// close above.
			if(dataOutputStream != null){
				try {
					dataOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(httpConn != null){
				httpConn.disconnect();
				httpUrlConn = null;
			}
		}

	}

	/**
	 * Reads the status code first, and only a 200 response has its body read through
	 * getResponseDataFromInputStream. Any other status returns null, so callers of get/post
	 * receive null rather than an exception. The httpInputStream argument is not read here.
	 */
	protected byte[] getResponseData(String url, HttpURLConnection httpConn,
			InputStream httpInputStream) throws FileIOException,
			ConnectTimeoutException, ConnectFailException,
			ReceiveTimeoutException, ReceiveFailException, SendFailException,
			SendTimeoutException {

		int respStatus = 200;

		try {
			respStatus = httpConn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收失败");
		}

		if (respStatus == HttpURLConnection.HTTP_OK) {
			try {
				InputStream is = httpConn.getInputStream();
				return getResponseDataFromInputStream(is);
			} catch (IOException e) {
				e.printStackTrace();
				throw new ReceiveTimeoutException("数据接收超时");
			}
		} else {
			// 错误处理事件。。。
			StatusCode.getErrorMessage(respStatus);
			return null;
		}
	}

	/**
	 * Supplies the verifier installed on key-store HTTPS connections, here the platform default.
	 */
	public HostnameVerifier getHostnameVerifier() {  
        return HttpsURLConnection.getDefaultHostnameVerifier();  
    }  
	
	public class NullHostNameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {

			Log.i(TAG, "Approving certificate for "+hostname);
			
			return true;
		}
	}

	/**
	 * Only the first call while the connection is not yet aborted sets the flag, disconnects any
	 * held connection and returns true. A repeated call returns false and touches nothing.
	 */
	@Override
	public boolean abortConnection() throws ConnectAbortException {
		if (!isConnectionAborted()) {
			setConnectionAborted(true);

			if (httpUrlConn != null) {
				httpUrlConn.disconnect();
				httpUrlConn = null;
			}

			return true;
		} else {
			return false;
		}
		
	}
	

}
