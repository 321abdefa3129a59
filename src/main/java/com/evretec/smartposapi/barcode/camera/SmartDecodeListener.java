/*
 * Callback for decode results, errors, and whether preview frames are judged too dark.
 */
package com.evretec.smartposapi.barcode.camera;

import com.evretec.smartposapi.barcode.DecodeResult;

public interface SmartDecodeListener {

	void onSuccess(String result);

	void onSuccess(DecodeResult decodeResult);

	void onError(int errorCode, String errorMessage);

	void isDarkPreview(boolean darkPreview);
}
