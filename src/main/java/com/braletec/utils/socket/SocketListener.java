/*
 * Callback that SocketHelper.send invokes with true just before writing each buffer.
 */
package com.braletec.utils.socket;

public interface SocketListener {

	public void overSendData(boolean isSend);
	
}
