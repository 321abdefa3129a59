/*
 * Stand-in for the terminal vendor's CameraHelper (com.evretec.smartposapi.barcode.camera; no registry serves it): the cameras' largest picture sizes, as TerminalMessage shows them.
 */
package com.evretec.smartposapi.barcode.camera;

import android.graphics.Point;
import android.hardware.Camera;

public class CameraHelper {

    public static Point getFrontCameraResolution() {
        return largest(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public static Point getBackCameraResolution() {
        return largest(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /** pixels in units of 10 000 (万), e.g. "500万"; "0" without a camera */
    public static String formatPixels(Point p) {
        return p == null ? "0" : Math.round(p.x * (double) p.y / 10000) + "万";
    }

    private static Point largest(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing != facing) {
                continue;
            }
            Camera c = Camera.open(i);
            try {
                Point best = null;
                for (Camera.Size s : c.getParameters().getSupportedPictureSizes()) {
                    if (best == null || s.width * s.height > best.x * best.y) {
                        best = new Point(s.width, s.height);
                    }
                }
                return best;
            } finally {
                c.release();
            }
        }
        return null;
    }
}
