package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evretec.utils.Log;
import com.evretec.utils.Utils;

import java.io.IOException;

/**
 * The camera singleton class for managing camera.
 */
public final class CameraManager {
	private static final String TAG = "CameraManager";
	private static final int MIN_PREVIEW_SIZE = 240;
	private static final int MAX_PREVIEW_SIZE = 1080;
	private static final int MIN_FRAMING_SIZE = 240;
	private static final int MAX_FRAMING_SIZE = 1080;

	private static CameraManager instance;

	private Context context;
	private SurfaceView surfaceView;
	private CameraConfigManager cameraConfig;
	private SmartDecodeListener decodeListener;
	private Camera camera;
	/**
	 * Static so DecoderFactory can read the decode type without an instance. It is set by the
	 * constructor and not cleared by release.
	 */
	public static CameraParam cameraParam;

	private PreviewCallbackHandler previewCallback;
	private final AutoFocusCallbackHandler autoFocusHandler;
	private Rect framingRect;
	private Rect framingRectInPreview;
	private SurfaceHolder surfaceHolder;
	private SurfaceCallbackHandler surfaceCallback;
	private SurfaceTexture surfaceTexture;
	private CaptureHandler captureHandler;

	/**
	 * Initializes this static object with the Context of the calling Activity.
	 * 
	 * @param context
	 *            The Activity which wants to use the camera.
	 */
	public static void init(Context context, CameraParam cameraParam, SurfaceView surfaceView,
			SmartDecodeListener decodeListener) {
		// An init while an instance exists is ignored, including its new listener and surface.
		if (instance == null) {
			instance = new CameraManager(context, cameraParam, surfaceView, decodeListener);
		}
	}

	public CaptureHandler getCaptureHandler() {
		return captureHandler;
	}

	/**
	 * Gets the CameraManager singleton instance.
	 * 
	 * @return A reference to the CameraManager singleton.
	 */
	public static CameraManager getInstance() {
		return instance;
	}

	public static boolean hasBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return true;
			}
		}
		return false;
	}

	public static boolean hasFrontCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		int numCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the camera driver and initializes the hardware parameters.
	 * 
	 * @throws IOException
	 *             Indicates the camera driver failed to open.
	 * @throws RuntimeException
	 */
	public void openCamera() throws IOException {

		// An already open camera only gets its preview target set again. Configuration and the
		// CaptureHandler are kept.
		if (camera == null) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			int numCameras = Camera.getNumberOfCameras();
			int useCamera = cameraParam.getCameraDirection();
			// 0 selects the back camera, anything else the front camera
			if (useCamera == 0) {
				for (int i = 0; i < numCameras; i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
						camera = Camera.open(i);
						break;
					}
				}
			} else {
				for (int i = 0; i < numCameras; i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						camera = Camera.open(i);
						break;
					}
				}
			}
			if (camera == null) {
				throw new IOException();
			}
			cameraConfig.initFromCameraParameters(camera);
			cameraConfig.setDesiredCameraParameters(camera);
			if (surfaceHolder != null) {
				camera.setPreviewDisplay(surfaceHolder);
			} else {
				// Without a SurfaceView the preview goes to a SurfaceTexture that no view shows,
				// so frames still arrive for decoding.
				camera.setPreviewTexture(surfaceTexture);
			}
			// Created on each fresh open, because stopPreview and release drop the camera.
			captureHandler = new CaptureHandler(context, decodeListener);
		} else {
			if (surfaceHolder != null) {
				camera.setPreviewDisplay(surfaceHolder);
			} else {
				camera.setPreviewTexture(surfaceTexture);
			}
		}
	}

	private CameraManager(Context context, CameraParam cameraParam, SurfaceView surfaceView,
			SmartDecodeListener decodeListener) {
		this.context = context;
		this.surfaceView = surfaceView;
		this.cameraConfig = new CameraConfigManager(context);
		this.decodeListener = decodeListener;
		// A null parameter becomes a default CameraParam, so later code calls cameraParam without
		// null checks.
		CameraManager.cameraParam = cameraParam;
		if (CameraManager.cameraParam == null) {
			CameraManager.cameraParam = new CameraParam();
		}
		// One-shot mode is fixed here for the callback handler. Changing cameraParam later does
		// not affect it.
		previewCallback = new PreviewCallbackHandler(cameraConfig, CameraManager.cameraParam.isUseOneShotPreview());
		if (this.surfaceView != null) {
			surfaceCallback = new SurfaceCallbackHandler();
			surfaceHolder = this.surfaceView.getHolder();
			surfaceHolder.addCallback(surfaceCallback);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} else {
			surfaceTexture = new SurfaceTexture(10);
		}

		autoFocusHandler = new AutoFocusCallbackHandler();
	}

	/**
	 * Closes the camera driver if still in use.
	 */
	public void release() {
		// Clearing instance lets the next init build a new manager. cameraParam keeps its last
		// value.
		if (camera != null) {
			camera.release();
			camera = null;
		}
		if (captureHandler != null) {
			captureHandler.quit();
		}
		if (surfaceHolder != null) {
			surfaceHolder.removeCallback(surfaceCallback);
		}
		instance = null;
	}

	/**
	 * Asks the camera hardware to begin drawing preview frames on the screen.
	 */
	public void startPreview() {
		// Does nothing until openCamera has opened a camera.
		if (camera != null) {
			camera.startPreview();
			captureHandler.start();
		}
	}

	/**
	 * Tells the camera to stop drawing preview frames.
	 */
	public void stopPreview() {
		// Besides stopping the preview, this turns the torch off, detaches both callbacks and
		// releases the camera. A later scan must call openCamera again.
		if (camera != null) {
			// In one-shot mode the platform clears the callback after each frame, so only the
			// repeating callback needs removing.
			if (!cameraParam.isUseOneShotPreview()) {
				camera.setPreviewCallback(null);
			}
			cameraConfig.setTorch(camera.getParameters(), false);
			previewCallback.setCallbackTarget(null, 0);
			autoFocusHandler.setCallbackTarget(null, 0);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Needs an open camera, because camera is used here without a check.
	 */
	public synchronized void setTorch(boolean newSetting) {
		Camera.Parameters parameters = camera.getParameters();
		cameraConfig.setTorch(parameters, newSetting);
		camera.setParameters(parameters);
	}

	/**
	 * Configures the camera driver to specify the target handler. The next
	 * incoming preview frame will be received there.
	 * 
	 * @param handler
	 *            The target handler.
	 * @param message
	 *            The what field of the message to be sent.
	 */
	public void requestPreviewFrame(Handler handler, int message) {
		// The next frame goes to handler with the given what. In one-shot mode only one frame
		// arrives per request, so the caller must ask again after each frame.
		if (camera != null) {
			previewCallback.setCallbackTarget(handler, message);
			if (cameraParam.isUseOneShotPreview()) {
				camera.setOneShotPreviewCallback(previewCallback);
			} else {
				camera.setPreviewCallback(previewCallback);
			}
		}
	}

	/**
	 * Asks the camera hardware to perform an autofocus. The capture handler is
	 * notified when the autofocus completes.
	 * 
	 * @param message
	 *            The what field of the message to be sent.
	 */
	public void requestAutoFocus(int message) {
		if (camera != null) {
			// The result is posted to captureHandler by AutoFocusCallbackHandler after its fixed
			// delay.
			camera.autoFocus(autoFocusHandler);
			autoFocusHandler.setCallbackTarget(captureHandler, message);
		}
	}

	/**
	 * Calculates the framing rect which the UI should draw to show the user
	 * where to place the barcode.
	 * 
	 * @return The rectangle to draw on screen in window coordinates.
	 */
	public Rect getFramingRect() {
		// Computed once and cached. getFullFramingRect shares this field, so whichever runs first
		// decides the rectangle for both.
		Point screenResolution = cameraConfig.getScreenResolution();
		if (framingRect == null) {
			if (camera == null) {
				return null;
			}
			int width;
			int height;
			// The frame is a centred square of three quarters of the screen width, clamped to
			// 240..1080. For example, a 720x1280 screen gives 540x540 at left 90, top 370.
			int minWidth = 3 * screenResolution.x / 4;
			if (minWidth < MIN_FRAMING_SIZE) {
				width = MIN_FRAMING_SIZE;
			} else if (minWidth > MAX_FRAMING_SIZE) {
				width = MAX_FRAMING_SIZE;
			} else {
				width = minWidth;
			}

			if (width < MIN_FRAMING_SIZE) {
				height = MIN_FRAMING_SIZE;
			} else if (width > MAX_FRAMING_SIZE) {
				height = MAX_FRAMING_SIZE;
			} else {
				height = width;
			}

			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
		}
		return framingRect;
	}

	/**
	 * 获取全屏框
	 * 
	 * @return 全屏矩形框
	 */
	public Rect getFullFramingRect() {
		Point screenResolution = cameraConfig.getScreenResolution();
		if (framingRect == null) {
			if (camera == null) {
				return null;
			}
			// Covers the whole screen, so both offsets are 0.
			int width = screenResolution.x;
			int height = screenResolution.y;
			int leftOffset = (screenResolution.x - width) / 2;
			int topOffset = (screenResolution.y - height) / 2;
			framingRect = new Rect(leftOffset, topOffset, leftOffset + width, topOffset + height);
		}
		return framingRect;
	}

	/**
	 * Like {@link #getFramingRect} but coordinates are in terms of the preview
	 * frame, not UI / screen.
	 * 
	 * @return the rectangle in terms of current camera resolution
	 */
	public Rect getFramingRectInPreview() {
		// x scales by camera height over screen width, and y by camera width over screen height.
		// For example, with a 1080x1920 screen and a 1280x720 camera, left 180 becomes 120 and top
		// 480 becomes 320. Integer division truncates. The result is cached after the first call.
		if (framingRectInPreview == null) {
			Point screenResolution = cameraConfig.getScreenResolution();
			Rect rect = cameraParam.getFramingRectInPreview();
			Point cameraResolution = cameraConfig.getCameraResolution();
			rect.left = rect.left * cameraResolution.y / screenResolution.x;
			rect.right = rect.right * cameraResolution.y / screenResolution.x;
			rect.top = rect.top * cameraResolution.x / screenResolution.y;
			rect.bottom = rect.bottom * cameraResolution.x / screenResolution.y;
			framingRectInPreview = rect;
		}
		return framingRectInPreview;
	}

	/**
	 * Decreases the camera zoom by one step.
	 */
	public void zoomOut() {
		if (camera != null && camera.getParameters().isZoomSupported()) {
			Camera.Parameters parameters = camera.getParameters();
			int zoom = parameters.getZoom();
			// Zoom stays within 0..getMaxZoom. At either end the call does nothing.
			if (zoom <= 0) {
				return;
			}
			zoom--;
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Increases the camera zoom by one step.
	 */
	public void zoomIn() {
		if (camera != null && camera.getParameters().isZoomSupported()) {
			Camera.Parameters parameters = camera.getParameters();
			int zoom = parameters.getZoom();
			if (zoom >= parameters.getMaxZoom()) {
				return;
			}
			zoom++;
			parameters.setZoom(zoom);
			camera.setParameters(parameters);
		}
	}

	/**
	 * Runs only in the PREVIEW state and in portrait. It averages the first width*height bytes and
	 * compares the mean with the light threshold. Exceptions are only printed.
	 */
	public void checkPreviewBrightness(byte[] data, int width, int height) {
		try {
			if (CaptureHandler.state == CaptureHandler.CaptureState.PREVIEW) {
				if (Utils.getScreenOrientation(context) == Configuration.ORIENTATION_PORTRAIT) {
					byte[] data1 = new byte[data.length];
					int sum = 0;

					for (int y = 0; y < height; y++) {
						for (int x = 0; x < width; x++) {
							int srcPos = x + y * width;
							data1[x * height + (height - y - 1)] = data[srcPos];
							sum += data[srcPos] & 0xFF;
						}
					}
					int graylevel = sum / (width * height);
					Log.i(TAG, "graylevel = " + graylevel);
					// A mean of exactly 0 is reported as not dark. For example, with threshold 40
					// a mean of 25 is dark.
					if (graylevel < cameraParam.getLightThreshold() && graylevel > 0) {
						Log.i(TAG, "darkPreviewImg");
						decodeListener.isDarkPreview(true);
					} else {
						decodeListener.isDarkPreview(false);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
