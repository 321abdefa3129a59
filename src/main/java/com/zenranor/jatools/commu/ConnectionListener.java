/*
 * Callbacks that Connection calls at each stage, with progress while sending and receiving.
 */
package com.zenranor.jatools.commu;

public interface ConnectionListener {
	public void onSendingData(Progress progress);
	public void onRecvingData(Progress progress);
	public void onConnectServer();
}
