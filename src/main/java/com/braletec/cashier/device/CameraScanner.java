/*
 * Starts the barcode CaptureActivity from the caller's activity and passes the character set as
 * the "characterSet" extra. The set is gb2312 unless the second constructor supplies another.
 */
package com.braletec.cashier.device;

import android.app.Activity;
import android.content.Intent;

import com.braletec.cashier.zxing.activity.CaptureActivity;
import com.braletec.cashier.zxing.listener.ScanerCallBack;

public class CameraScanner {
	private String characterSet = "gb2312";

	public CameraScanner() {
	}

	public CameraScanner(String characterSet) {
		this.characterSet = characterSet;
	}

	public void startScan(Activity activity, ScanerCallBack callBack) {
		Intent intent = new Intent(activity, CaptureActivity.class);
		intent.putExtra("characterSet", characterSet);
		// The callback is registered before startActivity so it is already in place when the
		// activity starts.
		CaptureActivity.setCallBack(callBack);
		activity.startActivity(intent);
	}
}
