/*
 * Passes an autofocus result to a Handler as a message. The message is delayed 1.5 seconds and
 * carries the success flag as its object.
 */
package com.evretec.smartposapi.barcode.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

final class AutoFocusCallbackHandler implements Camera.AutoFocusCallback {

	private static final String TAG = "a";

	private static final long AUTO_FOCUS_DELAY_MS = 1500L;

	private Handler handler;
	private int messageWhat;

	void setCallbackTarget(Handler handler, int messageWhat) {
		this.handler = handler;
		this.messageWhat = messageWhat;
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		if (handler != null) {
			Message message = handler.obtainMessage(messageWhat, success);
			handler.sendMessageDelayed(message, AUTO_FOCUS_DELAY_MS);
			// Clearing the target makes each registration deliver at most one message until
			// setCallbackTarget is called again.
			handler = null;
		}
	}
}
