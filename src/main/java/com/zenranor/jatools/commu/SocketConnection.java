/*
 * Wraps one TCP socket, built as an SSL socket when a keystore stream is set, to connect, send raw
 * bytes and read one length-prefixed reply. The public connect, send and receive methods return
 * booleans and store the outcome in a shared CommuResult, which callers then read through
 * getLastErrorCode, getLastErrorMsg and getReceiveData. The protected connect2, send2 and receive2
 * do the I/O and throw typed exceptions. Host, port and timeouts must be set, for example by
 * initCommuPara, before connect. Unless isLive is true, a successful receive closes the socket, so
 * the next exchange needs another connect.
 */
package com.zenranor.jatools.commu;

import android.content.Context;
import android.util.Log;

import com.zenranor.jatools.exception.ConnectAbortException;
import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;
import com.zenranor.jatools.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;

import javax.net.ssl.SSLSocket;

public class SocketConnection extends Connection {

	private static SocketConnection instance = null;

	private Socket socket;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private String hostIp;
	private int hostPort;
	/**
	 * When false, receive2 closes the streams and the socket after every reply.
	 */
	private boolean isLive = false;

	/**
	 * One record shared by connect, send and receive, overwritten by each call; success paths set
	 * only the result (and receive data), leaving reason and description from earlier failures in
	 * place.
	 */
	private CommuResult lastCommuResult = new CommuResult();

	private final static String TAG = "com.zenranor.jatools";

	public SocketConnection(Context context) {
		super(context);

	}

	/**
	 * A host that is not a literal IP is resolved through DNS once here; if resolution fails the
	 * raw name is kept and later passed to InetSocketAddress as it stands.
	 */
	public void initCommuPara(String hostIp, int hostPort, int connecttimeout, int receivetimeout) {
		if (!NetworkUtil.isValidIp(hostIp)) {
			try {
				this.hostIp = InetAddress.getByName(hostIp).getHostAddress();
				Log.i(TAG, "hostIp=" + hostIp + ", dns2ip=" + this.hostIp);
			} catch (Exception e) {
				e.printStackTrace();
				this.hostIp = hostIp;
			}
		} else {
			this.hostIp = hostIp;
		}
		this.hostPort = hostPort;
		setReceiveTimeout(receivetimeout);
		setConnectTimeout(connecttimeout);
	}

	/**
	 * getSslSocket in this class returns null, so with a keystore stream set this yields no
	 * socket, which connect2 then reports as an IOException.
	 */
	protected Socket createSocket() throws ConnectFailException {
		Socket socket = null;
		if (getKeyStoreStream() != null) {
			socket = getSslSocket(getKeyStoreStream(), getPassword());
		} else {
			socket = new Socket();
		}
		return socket;
	}

	/**
	 * Clearing the keystore makes the next createSocket build a plain socket unless a keystore is
	 * set again; if socket.close throws, neither the field nor the keystore is cleared.
	 */
	public void close() {
		if (socket != null) {
			try {
				socket.close();
				setKeyStoreStream(null, null);
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean connect() {

		// 首先判断是否有网络连接
		if (!isInternetConnect()) {
			lastCommuResult.setResult(false);
			lastCommuResult.setReason(2);
			String errMsg = "网络不可用,请检查网络是否连接";
			lastCommuResult.setDescription(errMsg);
		} else {
			try {

				// A null local address means the socket is never bound before connecting.
				connect2(null);
				lastCommuResult.setResult(true);
			} catch (ConnectAbortException e) {
				e.printStackTrace();
				lastCommuResult.setResult(false);
				lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
				lastCommuResult.setDescription(e.getMessage());
			} catch (ConnectFailException e) {
				e.printStackTrace();
				lastCommuResult.setResult(false);
				lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
				lastCommuResult.setDescription(e.getMessage());
			}
		}
		return lastCommuResult.getResult();
	}

	public boolean receive() {
		try {
			byte[] data = receive2();
			lastCommuResult.setResult(true);
			// The stored data is the whole frame, including the two length bytes.
			lastCommuResult.setReceiveData(data);
		} catch (ReceiveTimeoutException e) {
			e.printStackTrace();
			lastCommuResult.setResult(false);
			lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
			lastCommuResult.setDescription(e.getMessage());
		} catch (ConnectFailException e) {
			e.printStackTrace();
			lastCommuResult.setResult(false);
			lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
			lastCommuResult.setDescription(e.getMessage());
		}

		return lastCommuResult.getResult();
	}

	public boolean send(byte[] sendData) {
		try {
			send2(sendData);
			lastCommuResult.setResult(true);
		} catch (SendTimeoutException e) {
			e.printStackTrace();
			lastCommuResult.setResult(false);
			lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
			lastCommuResult.setDescription(e.getMessage());
		} catch (SendFailException e) {
			e.printStackTrace();
			lastCommuResult.setResult(false);
			lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
			lastCommuResult.setDescription(e.getMessage());
		} catch (ConnectAbortException e) {
			e.printStackTrace();
			lastCommuResult.setResult(false);
			lastCommuResult.setReason(CommuErrorCode.getErrorCode(e.getMessage()));
			lastCommuResult.setDescription(e.getMessage());
		}

		return lastCommuResult.getResult();
	}

	public int getLastErrorCode() {
		return lastCommuResult.getReason();
	}

	public String getLastErrorMsg() {
		// When the last call succeeded, any stale description is hidden behind "success".
		if (lastCommuResult.getResult()) {
			return "success";
		} else {
			return lastCommuResult.getDescription();
		}
	}

	public byte[] getReceiveData() {
		return lastCommuResult.getReceiveData();
	}

	public boolean isLive() {
		return isLive;
	}

	public void setLive(boolean isLive) {
		this.isLive = isLive;
	}

	public String getHostIp() {
		return hostIp;
	}

	/**
	 * Uses the same resolve-or-keep rule as initCommuPara.
	 */
	public void setHostIp(String hostIp) {
		if (NetworkUtil.isValidIp(hostIp)) {
			this.hostIp = hostIp;
		} else {
			try {
				this.hostIp = InetAddress.getByName(hostIp).getHostAddress();
				Log.i(TAG, "hostIp=" + hostIp + ", dns2ip=" + this.hostIp);
			} catch (Exception e) {
				e.printStackTrace();
				this.hostIp = hostIp;
			}
		}
	}

	public int getHostPort() {
		return hostPort;
	}

	public void setHostPort(int hostPort) {
		this.hostPort = hostPort;
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * A fresh socket is built for every connect attempt, and the previous one is closed first.
	 */
	protected void initSocket() throws ConnectFailException {
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setSocket(createSocket());
	}

	@Override
	public boolean abortConnection() throws ConnectAbortException {
		if (isConnectionAbortable()) {
			setConnectionAborted(true);
			close();
			return true;
		}

		return false;
	}

	protected void connect2(SocketAddress localaddr) throws ConnectAbortException,
			ConnectFailException {
		connectingServer();
		initSocket();
		long startTime = System.currentTimeMillis();
		int connectTimeout = getConnectTimeout();
		boolean isConnected = false;
		// Each attempt is capped at 30000 ms. For example, a connectTimeout of 60000 gives 30000
		// per attempt, while 10000 gives 10000.
		int timeout = 30000; // unit ms
		if (timeout > connectTimeout) {
			timeout = connectTimeout;
		}

		// Single-entry arrays, so each pass of the for loop makes one attempt.
		String[] hostIpList = { getHostIp() };
		int[] hostPortList = { getHostPort() };
		// Repeats until a connect succeeds or the overall connectTimeout, measured from startTime,
		// has passed.
		while (true) {
			for (int i = 0; i < hostIpList.length; i++) {
				try {
					Log.i(TAG, "connecting to " + hostIpList[i] + ":" + hostPortList[i]);
					if (localaddr != null) {
						try {
							getSocket().bind(localaddr);
						} catch (BindException ex) {
							Log.w(TAG, "bind local address fail=" + localaddr.toString());
							// The replacement socket is unbound, so this attempt connects from any
							// local address.
							initSocket();// 初始化socket以备连接其他IP使用
						}
					}
					Socket current = getSocket();
					// A socket cleared by close (for example by abortConnection) is turned into an
					// IOException so that it goes through the abort and deadline checks below.
					if (current == null) {
						throw new IOException("socket closed");
					}
					current.connect(new InetSocketAddress(hostIpList[i], hostPortList[i]),
							timeout);
					isConnected = true;
					break;
				} catch (IOException e) {
					e.printStackTrace();
					checkAbortedOnConnecting();
					// The overall deadline is checked before any back-off, so an expired deadline
					// ends the loop at once.
					if (isTimeout(startTime, connectTimeout)) {
						throw new ConnectFailException("服务器连接超时");
					} else if (e instanceof BindException) {
						// After a BindException or ConnectException the loop waits one per-attempt
						// timeout in 100 ms steps, checking for an abort at each step; for
						// example, 10000 ms gives about 100 steps. Other IOExceptions retry
						// immediately.
						long time = System.currentTimeMillis();
						while (true) {
							checkAbortedOnConnecting();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							if (isTimeout(time, timeout)) {
								break;
							}
						}
					} else if (e instanceof ConnectException) {
						long time = System.currentTimeMillis();
						while (true) {
							checkAbortedOnConnecting();
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							if (isTimeout(time, timeout)) {
								break;
							}
						}
					}
					initSocket();// 开始尝试下一个连接
				}
			}
			if (isConnected) {
				break;
			}
		}
	}

	protected void send2(byte[] sendData) throws SendTimeoutException, SendFailException,
			ConnectAbortException {
		Log.i(TAG, "send data=" + Utils.bcd2Asc(sendData));
		try {
			outputStream = socket.getOutputStream();
			Progress sendPro = new Progress();
			// Only a false return from sendingData triggers the abort check; otherwise the write
			// goes ahead.
			if (!sendingData(sendPro)) {// 发送状态通知前端，为了不影响发送，只要返回就继续进行
				checkAbortedOnConnecting();
			}
			outputStream.write(sendData);
			outputStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
			// String.valueOf turns a null message into "null", so the contains checks cannot
			// throw.
			close();
			String message = String.valueOf(e.getMessage());
			if (message.contains("CertificateException")) {
				throw new SendFailException("SSL证书校验失败");
			} else if (message.contains("ExtCertPathValidatorException")) {
				throw new SendFailException("SSL证书失效");
			} else if (message.contains("CertPathValidatorException")) {
				throw new SendFailException("SSL证书校验失败");
			} else {
				// Every other write error is reported as a send timeout.
				throw new SendTimeoutException("数据发送超时");
			}
		}
	}

	protected byte[] receive2() throws ReceiveTimeoutException, ConnectFailException {
		byte[] src;
		byte[] dest;
		try {
			// The timeout applies to each read call, in ms; 0 makes reads wait without limit.
			socket.setSoTimeout(getReceiveTimeout());
			inputStream = socket.getInputStream();

			Progress sendPro = new Progress();
			recvingData(sendPro);
			// 接受报文长度
			src = new byte[2];
			// read may return fewer bytes than asked for, so the 2-byte header is read in a loop.
			int got = 0;
			while (got < 2) {
				int n = inputStream.read(src, got, 2 - got);
				if (n < 0) {
					throw new IOException("end of stream");
				}
				got += n;
			}
			int len = (int) Utils.hex2Long(src);
			// A length of 0 gives an empty body and skips the read loop.
			dest = new byte[len];
			// keep reading until the whole body has arrived or the stream ends
			int offset = 0;
			while (offset < len) {
				int count = inputStream.read(dest, offset, len - offset);
				// If the stream ends early, the frame is rejected.
				if (count < 0) {
					throw new IOException("end of stream");
				}
				offset += count;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			close();
			Log.d("DEBUG", "=============socket SocketTimeoutException=" + e.getMessage());
			throw new ReceiveTimeoutException("数据接收超时");
		} catch (IOException e) {
			e.printStackTrace();
			close();
			throw new ReceiveTimeoutException("数据接收超时" + e.getMessage());
		} finally {
			try {
				// Closing a socket's stream also closes the socket, so in non-live mode the socket
				// is shut here even on success.
				if (!isLive) {
					if (inputStream != null) {
						inputStream.close();
					}
					if (outputStream != null) {
						outputStream.close();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// The result is header plus body; for example, a body length of 10 gives a 12-byte array.
		byte[] receiveData = Utils.mergeBytes(src, dest);
		if (!isLive) {
			close();
		}
		Log.i(TAG, "recv data=" + Utils.bcd2Asc(receiveData));
		return receiveData;
	}

	protected SSLSocket getSslSocket(InputStream isKeyStore, char[] password)
			throws ConnectFailException {
		return null;
	}
}
