/*
 * Stand-in for the terminal vendor's CameraParam (com.evretec.smartposapi.barcode.camera; no registry serves it): how to scan: back camera (0), continuous preview, any decoder (0),
 * the whole preview as the frame, no dark-preview warning.
 */
package com.evretec.smartposapi.barcode.camera;

import android.graphics.Rect;

public class CameraParam {

    public int getCameraDirection() {
        return 0;
    }

    public boolean isUseOneShotPreview() {
        return false;
    }

    public int getDecodeType() {
        return 0;
    }

    public Rect getFramingRectInPreview() {
        return new Rect();
    }

    public int getLightThreshold() {
        return 0;
    }
}
