/*
 * Base for a network connection. It holds TLS settings, key store input and timeouts for
 * subclasses, and reports progress to a ConnectionListener. Subclasses call connectingServer,
 * sendingData and recvingData as a transfer moves on; when a listener is set, each call stores the
 * stage in sendStep before notifying it. isConnectionAbortable allows cancelling only while that
 * stage is 0. Cancellation is kept in a shared flag that makes sendingData return false and
 * checkAbortedOnConnecting throw. Static helpers read the device's IPv4 and MAC addresses.
 */
package com.zenranor.jatools.commu;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import com.zenranor.jatools.exception.ConnectAbortException;
import com.zenranor.jatools.utils.Utils;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public abstract class Connection {
	private static final String TAG = "com.zenranor.jatools";
	private Context context;//Context可在连接时在连接界面放入上下文，有些提示等操作需要
	private ConnectionListener listener;//连接监听者

	/**
	 * Both timeouts are milliseconds as isTimeout compares them, and default to one minute.
	 */
	private int connectTimeout = 60000;//连接超时
	private int receiveTimeout = 60000;//接收超时
	private String clientAgreement = "TLS";//同时客户端和服务器端相同才能连接成功
	private String clientKeyManager = "X509";//SSL密钥验证必要条件，安卓与JAVA相同
	private String clientTrustManager = "X509";//SSL信任验证必要条件，安卓与JAVA相同
	private String keyStoreType = "BKS";//证书类型
	private InputStream keystoreStream;//证书流
	private String password;//证书流密码
	/**
	 * Changed only by the three stage methods when a listener is present, or through setSendStep.
	 */
	private int sendStep = 0;//定义连接步骤，0-连接服务器；1-发送数据；2-接收数据；
	private boolean isConnectionAborted = false;//定义是否取消连接
	
	public Connection(){
		
	}
	public Connection(Context context){
		this.context = context;
	}
	/**
	 * 使用的SSL协议名称
	 * @return
	 */
	public String getClientAgreement() {
		return clientAgreement;
	}
	public void setClientAgreement(String clientAgreement) {
		this.clientAgreement = clientAgreement;
	}
	public String getClientKeyManager() {
		return clientKeyManager;
	}
	public void setClientKeyManager(String clientKeyManager) {
		this.clientKeyManager = clientKeyManager;
	}
	public String getClientTrustManager() {
		return clientTrustManager;
	}
	public void setClientTrustManager(String clientTrustManager) {
		this.clientTrustManager = clientTrustManager;
	}
	/**
	 * 获取证书类型，安卓可使用PKCS12（P12）、BKS等
	 * @return
	 */
	public String getKeyStoreType() {
		return keyStoreType;
	}
	/**
	 * 设置证书类型，安卓可使用PKCS12（P12）、BKS等
	 * @param keyStoreType
	 */
	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}
	/**
	 * 设置证书流信息
	 * @param keystoreStream
	 * @param password
	 */
	public void setKeyStoreStream(InputStream keystoreStream, String password){
		this.keystoreStream = keystoreStream;
		this.password = password;
	}
	/**
	 * 获取证书流信息
	 * @return
	 */
	public InputStream getKeyStoreStream(){
		return keystoreStream;
	}
	/**
	 * 获取证书流的密码
	 * @return
	 */
	public char[] getPassword(){
		// A null or empty password gives null rather than an empty array.
		if(password != null && password.length() > 0)
			return password.toCharArray();
		else
			return null;
	}
	/**
	 * 连接服务器执行此方法通知监听器"正在连接服务器"
	 */
	protected boolean connectingServer(){
		// Without a listener the stage is not stored, so sendStep keeps its previous value and
		// isConnectionAbortable answers by that value.
		if(listener != null){
			sendStep = 0;
			listener.onConnectServer();
		}
		return  true;
	}
	/**
	 * 发送数据阶段执行此方法时通知监听器"正在给服务器发送数据"，连接已取消时返回false
	 */
	protected boolean sendingData(Progress progress){
		// Checked before notifying, so once aborted the listener gets no more send progress; the
		// false return is the only cancellation signal from this method.
		if(isConnectionAborted)
			return  false;
		if(listener != null){
			sendStep = 1;
			listener.onSendingData(progress);
		}
		return  true;
	}
	/**
	 * 接收服务器数据执行此方法通知监听器"正在接收服务器数据"
	 */
	protected boolean recvingData(Progress progress) {
		// Unlike sendingData, this ignores the abort flag and always returns true.
		if(listener != null){
			sendStep = 2;
			listener.onRecvingData(progress);
		}
		return  true;
	}
	/**
	 * 向连接监听器返回上下文，方便将上下文对象运用到界面中
	 * @return
	 */
	public Context getContext(){
		return context;
	}
	public void setContext(Context context){
		this.context = context;
	}
	/**
	 * 获取连接监听器，便于管理进度条之类的
	 * @return
	 */
	public ConnectionListener getListener() {
		return listener;
	}
	/**
	 * 设置连接监听器，便于管理进度条之类的
	 * @param listener
	 */
	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}
	public int getConnectTimeout(){
		return connectTimeout;
	}
	public void setConnectTimeout(int time){
		this.connectTimeout = time;
	}
	public int getReceiveTimeout() {
		return receiveTimeout;
	}
	public void setReceiveTimeout(int receiveTimeout) {
		this.receiveTimeout = receiveTimeout;
	}
	public int getSendStep() {
		return sendStep;
	}
	public void setSendStep(int sendStep) {
		this.sendStep = sendStep;
	}
	/**
	 * 是否可以中途取消连接
	 * @return
	 */
	protected boolean isConnectionAbortable(){
		if(getSendStep() == 0)//当前只有连接服务器阶段可以取消
			return  true;
		else
			return  false;
	}
	/**
	 * <b>取消连接</b>
	 * @return
	 */
	public abstract boolean abortConnection() throws ConnectAbortException;
	public boolean isConnectionAborted() {
		return isConnectionAborted;
	}
	public void setConnectionAborted(boolean isConnectionAborted) {
		this.isConnectionAborted = isConnectionAborted;
	}
	/**
	 * The message 用户取消 maps to code 1 in CommuErrorCode.getErrorCode.
	 */
	protected void checkAbortedOnConnecting() throws ConnectAbortException {
		if(isConnectionAborted())
			throw new ConnectAbortException("用户取消");
	}
	protected void postDelayed(Runnable runnable, long delayMillis) {
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, such as the main thread.
		new Handler().postDelayed(runnable, delayMillis);
	}
	/**
	 * 判断连接是否超时
	 * @param startTime
	 * @param timeout
	 * @return
	 */
	protected boolean isTimeout(long startTime, int timeout){
		// Example: with startTime 1000, timeout 60000 and now 61001, the difference is 60001,
		// which counts as timed out; a difference of exactly 60000 does not.
		long now = System.currentTimeMillis();
		if(now - startTime > timeout)
			return true;
		else
			return false;
	}
	/**
	 * 网络连接是否有效
	 * @return
	 */
	protected boolean isInternetConnect() {
		return NetworkUtil.isNetworkAvailable(context);
	}
	/**
	 * 获取设备的IP地址
	 * @return
	 */
	public static String getLocalIpAddress() {
	      // Returns an empty string when no non-loopback IPv4 address is found, and null when the
	      // interfaces cannot be listed.
	      try {
	    	  String ip = "";
	         for (Enumeration<NetworkInterface> en = NetworkInterface
	                 .getNetworkInterfaces(); en.hasMoreElements();) {
	             NetworkInterface intf = en.nextElement();
	             for (Enumeration<InetAddress> enumIpAddr = intf
	                     .getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                 InetAddress inetAddress = enumIpAddr.nextElement();
	                 // Skips loopback and IPv6 addresses. The break leaves only the current
	                 // interface's address list.
	                 if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
	                     ip=inetAddress.getHostAddress().toString();
	                     break;
	                 }
	             }
	         }
	         return ip;
	      } catch (SocketException ex) {
	         ex.printStackTrace();
	      }
	      return null;
	   }
	/**
	 * 获取设备MAC地址，WIFI关闭时会临时打开WIFI读取
	 * @param context
	 * @return
	 */
	public static String getMacAddress(Context context){
		String macAddress = "";
		WifiManager wifil = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifil != null){
			boolean wifiWasOn = true;
			// WiFi is switched on only to read the address and is switched off again afterwards;
			// wifiWasOn records that it was already on.
			if(!wifil.isWifiEnabled()){
				wifil.setWifiEnabled(true);
				wifiWasOn = false;
			}
			WifiInfo winfo = wifil.getConnectionInfo();
			if(winfo != null){
				macAddress = winfo.getMacAddress();
			}
			if(!wifiWasOn)
				wifil.setWifiEnabled(false);
		}
		// An address of at least 12 characters with no separators is split into pairs, so
		// "a1b2c3d4e5f6" becomes "a1:b2:c3:d4:e5:f6". An address that already uses : or - is kept
		// as it is.
		if(macAddress != null && macAddress.length() >= 12){
			if(!macAddress.contains(":") && !macAddress.contains("-")){
				String sub01 = macAddress.substring(0, 2);
				String sub02 = macAddress.substring(2, 4);
				String sub03 = macAddress.substring(4, 6);
				String sub04 = macAddress.substring(6, 8);
				String sub05 = macAddress.substring(8, 10);
				String sub06 = macAddress.substring(10, 12);
				macAddress = sub01+":"+sub02+":"+sub03+":"+sub04+":"+sub05+":"+sub06;
			}
		}else{
			// Only a null or empty address falls back to the shell command; a non-empty address
			// shorter than 12 characters is returned unchanged.
			if(macAddress == null || macAddress.length() <= 0){
				String cmd = Utils.callCmd("busybox ifconfig","HWaddr");
				if(cmd != null && cmd.length() > 0){
					Log.i(TAG, "cmd result : " + cmd);
					if(cmd.length() > 0 && cmd.contains("HWaddr")){
						// Takes the text after "HWaddr" up to, but not including, the last
						// character, then removes the spaces.
						macAddress = cmd.substring(cmd.indexOf("HWaddr")+6, cmd.length()-1);
						if(macAddress.length() > 1){
							macAddress = macAddress.replaceAll(" ", "");
						}
					}
				}
			}
		}
		
		return macAddress;
	}
}
