/*
 * Stand-in for the terminal vendor's CameraConfigManager (com.evretec.smartposapi.barcode.camera; no registry serves it): the screen and camera preview resolutions, and the torch.
 */
package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

public class CameraConfigManager {
    private final Point screen;
    private Point cameraResolution = new Point();

    public CameraConfigManager(Context context) {
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        screen = new Point(m.widthPixels, m.heightPixels);
    }

    public void initFromCameraParameters(Camera camera) {
        Camera.Size s = camera.getParameters().getPreviewSize();
        if (s != null) {
            cameraResolution = new Point(s.width, s.height);
        }
    }

    public void setDesiredCameraParameters(Camera camera) {
    }

    public void setTorch(Camera.Parameters parameters, boolean on) {
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
    }

    public Point getScreenResolution() {
        return screen;
    }

    public Point getCameraResolution() {
        return cameraResolution;
    }
}
