/*
 * Stand-in for the terminal vendor's AuthDeviceInfoListener (com.evretec.smartposapi.authorization; no registry serves it): the device information a decoder licence is bound to.
 */
package com.evretec.smartposapi.authorization;

public interface AuthDeviceInfoListener {
    void onAuthDeviceInfoResult(int code, String info);
}
