/*
 * Stand-in for the terminal vendor's SurfaceCallbackHandler (com.evretec.smartposapi.barcode.camera; no registry serves it): the preview surface's callbacks; the camera is opened by startScan.
 */
package com.evretec.smartposapi.barcode.camera;

import android.view.SurfaceHolder;

public class SurfaceCallbackHandler implements SurfaceHolder.Callback {

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
