/*
 * Stand-in for the PAX GL comm helper's entry point (com.pax.gl.commhelper.impl.PaxGLComm, no
 * registry serves it): makes USB host channels. The terminal at the other end is a UsbPeer.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;

import com.pax.gl.commhelper.ICommUsbHost;

public class PaxGLComm {
    private static PaxGLComm instance;

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PaxGLComm getInstance(Context context) {
        if (instance == null) {
            instance = new PaxGLComm(context);
        }
        return instance;
    }

    public ICommUsbHost createUsbHost() {
        return new UsbHost(context);
    }
}
