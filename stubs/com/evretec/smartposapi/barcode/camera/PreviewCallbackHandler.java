/*
 * Stand-in for the terminal vendor's PreviewCallbackHandler (com.evretec.smartposapi.barcode.camera; no registry serves it): hands each preview frame to the handler set as target (obj the
 * frame, arg1 and arg2 its width and height).
 */
package com.evretec.smartposapi.barcode.camera;

import android.hardware.Camera;
import android.os.Handler;

public class PreviewCallbackHandler implements Camera.PreviewCallback {
    private Handler handler;
    private int what;

    public PreviewCallbackHandler(CameraConfigManager config, boolean oneShot) {
    }

    public void setCallbackTarget(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size s = camera.getParameters().getPreviewSize();
        if (handler != null && s != null) {
            handler.obtainMessage(what, s.width, s.height, data).sendToTarget();
        }
    }
}
