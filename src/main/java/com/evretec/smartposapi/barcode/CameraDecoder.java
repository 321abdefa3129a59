package com.evretec.smartposapi.barcode;

import android.content.Context;
import android.view.SurfaceView;

import com.evretec.smartposapi.barcode.camera.CameraManager;
import com.evretec.smartposapi.barcode.camera.CameraParam;
import com.evretec.smartposapi.barcode.camera.SmartDecodeListener;

/**
 * Static facade over the CameraManager singleton and the decoder. Every call except init and the
 * camera checks does nothing until init has run, or after destroy.
 */
public class CameraDecoder {
	/**
	 * Initializes the camera manager and the decoder.
	 * 
	 * @param context
	 * @param cameraParam
	 *            camera and decode settings.
	 * @param surfaceView
	 *            preview surface, may be null.
	 * @param decodeEventListener
	 *            decode result.
	 */
	public static void init(Context context, CameraParam cameraParam, SurfaceView surfaceView,
			SmartDecodeListener decodeEventListener) {
		// CameraManager.init builds its instance only once, so a repeated init keeps the first
		// parameters, surface and listener.
		CameraManager.init(context, cameraParam, surfaceView,decodeEventListener);
		Decoder.initDecoder(context);
	}

	public static boolean isSupportCameraFaceBack() {
		return CameraManager.hasBackCamera();
	}

	public static boolean isSupportCameraFaceFront() {
		return CameraManager.hasFrontCamera();
	}

	/**
	 * start decode.
	 */

	public static void startScan() {
		// Open failures are only printed and the caller gets no signal. This includes the
		// IOException thrown when no camera faces the requested way.
		try {
			if (CameraManager.getInstance() != null) {
				CameraManager.getInstance().openCamera();
				CameraManager.getInstance().startPreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * stop decode.
	 */
	public static void stopScan() {
		// stopPreview also releases the camera, so the next startScan opens it again.
		if (CameraManager.getInstance() != null) {
			CameraManager.getInstance().stopPreview();
		}
	}

	/**
	 * release the sources
	 */
	public static void destroy() {
		// release clears the singleton, so init must run again before the next scan.
		if (CameraManager.getInstance() != null) {
			CameraManager.getInstance().release();
		}
	}

	/**
	 * set or close torch which led to decode.
	 * 
	 * @param open
	 *            whether the torch is turned on.
	 */
	public static void setTorch(boolean open) {
		if (CameraManager.getInstance() != null) {
			CameraManager.getInstance().setTorch(open);
		}
	}

}
