/*
 * Stand-in for the terminal vendor's CaptureHandler (com.evretec.smartposapi.barcode.camera; no registry serves it): while previewing, asks for frames and decodes each with the
 * DecoderFactory until one gives a code, which goes to the listener.
 */
package com.evretec.smartposapi.barcode.camera;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evretec.smartposapi.barcode.DecodeResult;
import com.evretec.smartposapi.barcode.DecoderFactory;

public class CaptureHandler extends Handler {
    private static final int DECODE = 1;

    public enum CaptureState { PREVIEW, DONE }

    public static volatile CaptureState state = CaptureState.DONE;
    private final SmartDecodeListener listener;

    public CaptureHandler(Context context, SmartDecodeListener listener) {
        super(Looper.getMainLooper());
        this.listener = listener;
    }

    public void start() {
        state = CaptureState.PREVIEW;
        CameraManager.getInstance().requestPreviewFrame(this, DECODE);
    }

    public void quit() {
        state = CaptureState.DONE;
        removeMessages(DECODE);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != DECODE || state != CaptureState.PREVIEW) {
            return;
        }
        DecodeResult r = DecoderFactory.getInstance().decodeResult((byte[]) msg.obj, msg.arg1, msg.arg2);
        if (r != null) {
            state = CaptureState.DONE;
            listener.onSuccess(r);
        } else if (CameraManager.getInstance() != null) {
            CameraManager.getInstance().requestPreviewFrame(this, DECODE);
        }
    }
}
