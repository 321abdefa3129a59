/*
 * Message-only checked exception that SocketHelper's receive methods throw and then catch
 * themselves when a length header is bad.
 */
package com.braletec.utils.socket;

/**
 * 
 * 
 * 网络异常类
 */
public class SocketException extends Exception {
	private static final long serialVersionUID = 6341153814827300063L;

	public SocketException(String detailMessage) {
		super(detailMessage);
	}

}
