/*
 * Keeps one shared TCP or TLS client connection and moves data over it, either as length-prefixed
 * frames or as raw chunks. getSocketHelper returns the cached instance while its host, port,
 * timeout and SSL flag match and it was active within the last minute; otherwise it releases that
 * instance and builds a new one. It always clears comm mode, so a caller that wants a kept-alive
 * connection must set comm mode afterwards and then call initSocket. send connects lazily, and the
 * receive variants read from the streams opened by that connection; on any error they release it
 * and return null or 0. In comm mode every send or receive refreshes the idle timestamp, and a
 * release reconnects at once.
 */
package com.braletec.utils.socket;

import android.content.Context;
import android.util.Log;

import com.braletec.utils.BytesUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 
 * 
 * 通讯Socket管理类
 */
public class SocketHelper {

	private String ip;

	private int port;

	/**
	 * Connect timeout in seconds: connectSocketHost multiplies it by 1000, so 15 gives a 15000 ms
	 * connect limit.
	 */
	private int timeOut;

	private boolean isSSL;

	/**
	 * This reference is kept after release closes the socket, so isConnected also checks that
	 * input and output are non-null.
	 */
	private Socket socket;

	private SocketAddress address;

	private DataInputStream input;

	private DataOutputStream output;

	private static String TAG = "SocketHelper";

	private static SocketHelper socketHelper;
	
	/**
	 * Idle window in milliseconds (60000). After this long without activity, getSocketHelper
	 * discards the cached instance.
	 */
	private static final long connectTime = 1000 * 60;

	/**
	 * Time of the last activity, set by initLongConnectTimer only in comm mode. Otherwise it stays
	 * 0, the expiry test in getSocketHelper is already past, and the next lookup rebuilds the
	 * instance.
	 */
	private long costTime = 0;

	/**
	 * When true, the connection is kept between exchanges: closeComm leaves it open, release(true)
	 * redials, and costTime is refreshed on each send or receive.
	 */
	private boolean commMode;
	
	private SocketListener listener;

	/**
	 * Only stores the settings; no socket is opened until connect runs.
	 */
	private SocketHelper(String ip, int port, int timeOut, boolean isSSL,
								SocketListener listener) {
		this.ip = ip;
		this.port = port;
		this.timeOut = timeOut;
		this.listener = listener;
		this.isSSL = isSSL;
		Log.i(TAG, "SocketHelper：" + ip + "," + port + "," + timeOut + "," + isSSL);
	}
	
	/**
	 * Dials ahead of the first send, but only in comm mode; otherwise connecting waits for send.
	 */
	public void initSocket(){
		if (commMode)
			connect();
	}

	/**
	 * Dials only when isConnected is false, and returns whether a usable connection exists
	 * afterwards.
	 */
	private boolean connect() {
		if (!isConnected())
			return connectSocketHost();
		return true;
	}

	/**
	 * The cached instance is compared field by field. Example: the same host and port with timeout
	 * 30 instead of 15 drops the old socket and returns a fresh, unconnected instance.
	 */
	public static SocketHelper getSocketHelper(String ip, int port,
											   int timeOut, boolean isSSL, SocketListener listener) {
		if (socketHelper == null || socketHelper.ip == null
				|| !socketHelper.ip.equals(ip) || socketHelper.port != port
				|| socketHelper.timeOut != timeOut
				|| socketHelper.isSSL != isSSL
				|| System.currentTimeMillis() >= socketHelper.costTime
				+ connectTime) {
			if (socketHelper != null) {
				if (System.currentTimeMillis() >= socketHelper.costTime
						+ connectTime)
					Log.i(TAG,
							"Long connection timeout!"
									+ (System.currentTimeMillis() - (socketHelper.costTime + connectTime)) / 1000
									+ "s");
				// release(false) closes the outgoing instance without redialing, even if it was in
				// comm mode.
				socketHelper.release(false);
			}
			socketHelper = new SocketHelper(ip, port, timeOut, isSSL, listener);
		}
		// The listener is replaced even when the instance is reused, so only the last caller
		// receives send notifications.
		socketHelper.listener = listener;
		// Comm mode is reset on every lookup; a caller that needs it must call setCommMode(true)
		// after this returns.
		socketHelper.setCommMode(false);
		return socketHelper;
	}

	/**
	 * The Context is not used; this forwards to the overload above.
	 */
	public static SocketHelper getSocketHelper(Context context, String ip, int port,
											   int timeOut, boolean isSSL, SocketListener listener) {
		return getSocketHelper(ip, port, timeOut, isSSL, listener);
	}

	/**
	 * Returns an unconnected socket; for SSL, it comes from an SSLContext created on each call. If
	 * SSL setup throws, the error is only printed and null is returned, which makes
	 * connectSocketHost fail inside its catch block.
	 */
	private Socket createSocket() {
		Socket socket = null;
		if (isSSL) {
			SSLContext sslCont;
			try {
				sslCont = SSLContext.getInstance("SSL");
				// default trust managers validate the server certificate chain
				sslCont.init(null, null, new SecureRandom());
				SSLSocketFactory factory = sslCont.getSocketFactory();
				socket = factory.createSocket();
				return socket;
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else
			socket = new Socket();
		return socket;
	}

	/**
	 * The stream checks are needed because release nulls the streams but leaves the closed socket
	 * in place, and Socket.isConnected stays true after close.
	 */
	private boolean isConnected() {
		if (socket != null && socket.isConnected() && input != null
				&& output != null)
			return true;
		return false;
	}

	/**
	 * On success it stores buffered streams and starts the idle timer. On any failure it clears
	 * all three fields, so isConnected reports false and the next send dials again.
	 */
	private boolean connectSocketHost() {
		Log.i(TAG, "Ready connect server:" + ip + ":" + port + ", timeout:"
				+ timeOut);
		try {
			socket = createSocket();
			address = new InetSocketAddress(ip, port);
			// connect blocks until it is connected or the timeout expires, and throws on failure.
			socket.connect(address, timeOut * 1000);
			socket.setKeepAlive(true);
			if (!socket.isConnected()) {
				throw new Exception(
						"Connect Server error! Check server IP and Port! - 2");
			} else {
				input = new DataInputStream(new BufferedInputStream(
						socket.getInputStream()));
				// Output is buffered, so send has to flush after each write for the bytes to
				// leave.
				output = new DataOutputStream(new BufferedOutputStream(
						socket.getOutputStream()));
				Log.i(TAG, "Connected server succ!");
			}
			initLongConnectTimer();
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Connect Server error! Check server IP and Port! - 1");
			e.printStackTrace();
			socket = null;
			input = null;
			output = null;
			return false;
		}
	}

	/**
	 * Recording activity only in comm mode is what lets getSocketHelper keep the instance for
	 * connectTime after the last exchange.
	 */
	private void initLongConnectTimer() {
		if (commMode)
			costTime = System.currentTimeMillis();
	}

	/**
	 * Reads one frame whose first two bytes, decoded by BytesUtils.getShort, give the payload
	 * length, and returns header plus payload. Example: a header decoding to 5 yields a 7-byte
	 * array. It does not connect, so input must already be open from send or initSocket; otherwise
	 * the resulting exception leads to null.
	 */
	public byte[] receive() {
		initLongConnectTimer();
		try {
			byte[] lenByte = new byte[2];
			// readFully blocks until both bytes arrive and throws EOFException if the stream ends
			// first.
			input.readFully(lenByte);
			int len = lenByte.length;
			if (len != 2) {
				Log.e(TAG, "error: The length of received data is:" + len);
				throw new SocketException(
						"error: The length of received data is:" + len);
			}
			short length = BytesUtils.getShort(lenByte);
			// A short cannot exceed 32767, so only negative values need rejecting.
			if (length < 0) {
				throw new SocketException("Received data length error! ["
						+ length + "]");
			}
			byte[] re = new byte[2 + length];
			System.arraycopy(lenByte, 0, re, 0, 2);
			byte[] data = new byte[length];
			input.readFully(data);
			int len1 = data.length;
			if (len1 != length) {
				throw new Exception("Received data length error! [" + len1
						+ "," + length + "]");
			}
			System.arraycopy(data, 0, re, 2, data.length);
			Log.i(TAG, "Received data length：" + re.length);
			return re;
		} catch (Exception e) {
			Log.e(TAG, "Receive data error!");
			e.printStackTrace();
			// Any error drops the connection: release redials in comm mode, and closeComm releases
			// once more when not in comm mode.
			release();
			closeComm();
			return null;
		}
	}

	/**
	 * Uses the same frame layout, but the header is headeLen bytes turned into text by
	 * BytesUtils.getString and parsed as a decimal integer. Example: headeLen 4 with header text
	 * 0012 returns a 16-byte array. Non-numeric header text makes Integer.valueOf throw, which
	 * ends in null like any other error.
	 */
	public byte[] receive(int headeLen) {
		initLongConnectTimer();
		try {
			byte[] lenByte = new byte[headeLen];
			input.readFully(lenByte);
			int len = lenByte.length;
			if (len != headeLen) {
				Log.e(TAG, "error: The length of received data is:" + len);
				throw new SocketException(
						"error: The length of received data is:" + len);
			}
			int length = Integer.valueOf(BytesUtils.getString(lenByte));
			// The upper bound keeps length + headeLen from overflowing int in the allocation
			// below.
			if (length < 0 || length > Integer.MAX_VALUE - headeLen) {
				throw new SocketException("Received data length error! ["
						+ length + "]");
			}
			byte[] re = new byte[length + headeLen];
			System.arraycopy(lenByte, 0, re, 0, headeLen);
			byte[] data = new byte[length];
			input.readFully(data);
			int len1 = data.length;
			if (len1 != length) {
				throw new Exception("Received data length error! [" + len1
						+ "," + length + "]");
			}
			System.arraycopy(data, 0, re, headeLen, data.length);
			Log.i(TAG, "Received data length：" + re.length);
			return re;
		} catch (Exception e) {
			Log.e(TAG, "Receive data error!");
			e.printStackTrace();
			release();
			closeComm();
			return null;
		}
	}

	/**
	 * Reads an unframed chunk. It waits in 100 ms steps until available() gives the same value
	 * twice in a row, then reads at most buffer.length bytes into the start of buffer and returns
	 * the count. Example: readings 3, 8, 8 stop after the third check and read up to 8 bytes. A
	 * null buffer returns 0 without touching the stream.
	 */
	public int receive(byte[] buffer) {
		if (buffer == null) {
			return 0;
		}
		initLongConnectTimer();
		try {
			int len_error = -1;
			// The first reading always differs from -1, so there is at least one 100 ms pause even
			// when nothing is pending.
			while (true) {
				int len = input.available();
				if (len == len_error) {
					break;
				}
				len_error = len;
				Thread.sleep(100);
			}
			byte[] data = new byte[Math.min(input.available(), buffer.length)];
			int len1 = input.read(data);
			Log.i(TAG, "Received data length：" + len1);
			if (buffer != null && buffer.length >= len1) {
				System.arraycopy(data, 0, buffer, 0, len1);
				return len1;
			} else {
				Log.i(TAG, "data length is too small!");
				return 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "Receive data error!");
			e.printStackTrace();
			release();
			closeComm();
			return 0;
		}
	}

	/**
	 * Like receive(byte[]), but it polls every 200 ms and also stops once a reading reaches
	 * maxlen. Example: with maxlen 10, readings 4 then 12 stop the loop, and min(10,
	 * buffer.length) bytes are read. A null buffer gives a zero-length read and a 0 result.
	 */
	public int receive(byte[] buffer, int maxlen) {
		initLongConnectTimer();
		try {
			int len = 0;
			int len_error = -1;
			// wait until the available length stops changing or reaches maxlen
			while (len_error < maxlen) {
				len = input.available();
				if (len == len_error) {
					break;
				}
				Thread.sleep(200);
				len_error = len;
			}
			byte[] data;
			if (len < maxlen) {
				data = new byte[Math.min(len, buffer == null ? 0 : buffer.length)];
			} else {
				data = new byte[Math.min(maxlen, buffer == null ? 0 : buffer.length)];
			}
			int len1 = input.read(data);
			Log.i(TAG, "Received data length：" + len1);
			if (buffer != null && buffer.length >= len1) {
				System.arraycopy(data, 0, buffer, 0, len1);
				return len1;
			} else {
				Log.i(TAG, "data length is too small!");
				return 0;
			}
		} catch (Exception e) {
			Log.e(TAG, "Receive data error!");
			e.printStackTrace();
			release();
			closeComm();
			return 0;
		}
	}

	/**
	 * Connects if needed, notifies the listener, then writes the whole buffer and flushes. An
	 * IOException releases the connection, which in comm mode redials at once, and returns false.
	 */
	public boolean send(byte[] buffer) {
		if (!connect()) {
			Log.e(TAG, "Connect server fail!");
			return false;
		}
		initLongConnectTimer();
		try {
			listener.overSendData(true);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			byteArrayOutputStream.write(buffer);
			byte[] sendByte = byteArrayOutputStream.toByteArray();
			byteArrayOutputStream.close();
			output.write(sendByte);
			output.flush();
			Log.i(TAG, "Sended data length：" + sendByte.length);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "发送数据失败");
			e.printStackTrace();
			release();
			return false;
		}
	}

	/**
	 * Public form: redials afterwards when in comm mode.
	 */
	public boolean release() {
		return release(true);
	}

	/**
	 * Closes the streams and the socket but keeps the socket reference. A close failure makes the
	 * result false, yet the finally block still redials when reconnect and commMode are both true;
	 * the redial outcome is not part of the return value.
	 */
	private boolean release(boolean reconnect) {
		Log.i(TAG, "release socket");
		boolean result = true;
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (socket != null && socket.isConnected()) {
				socket.close();
			}
		} catch (Exception e) {
			result = false;
		} finally {
			if (reconnect && commMode)
				connectSocketHost();
		}
		return result;
	}

	/**
	 * Ends an exchange: outside comm mode the connection is closed, while in comm mode it is kept
	 * for reuse.
	 */
	public void closeComm() {
		if (!commMode)
			release();
	}

	public boolean isCommMode() {
		return commMode;
	}

	/**
	 * Takes effect at the next connect, release, send or receive; getSocketHelper resets it to
	 * false.
	 */
	public void setCommMode(boolean commMode) {
		this.commMode = commMode;
	}

	/**
	 * 
	 * MyX509TrustManager 原始：SSL 空实现:遍历并同意所有证书证书
	 */
	public class MyX509TrustManager implements X509TrustManager {

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		public boolean isClientTrusted(X509Certificate[] cert) {
			return true;
		}

		public boolean isServerTrusted(X509Certificate[] cert) {
			return true;
		}
	}

}
