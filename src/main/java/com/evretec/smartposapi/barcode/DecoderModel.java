/*
 * Contract each decoder loaded by the factory fulfils: set-up, decoding a frame of given size,
 * license activation and device-info reporting.
 */
package com.evretec.smartposapi.barcode;

import android.content.Context;

import com.evretec.smartposapi.authorization.ActivateListener;
import com.evretec.smartposapi.authorization.AuthDeviceInfoListener;

public interface DecoderModel {
	void initDecoder(Context context);
	DecodeResult decode(byte[] data, int width, int height);
	void locateActivated(String licenseDirPath,ActivateListener activateListener);
	 boolean isActivated();
	void getCortexDeviceInfo(AuthDeviceInfoListener authDeviceInfoListener);
}
