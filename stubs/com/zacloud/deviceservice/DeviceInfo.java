/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IDeviceInfo, the terminal's own identity.
 */
package com.zacloud.deviceservice;

import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.IDeviceInfo;

final class DeviceInfo extends IDeviceInfo.Stub {

    static final String SERIAL_NO = "ZA10000001";
    static final String MODEL = "ZA-P1";

    @Override
    public String getSerialNo() throws RemoteException {
        return SERIAL_NO;
    }

    @Override
    public String getModel() throws RemoteException {
        return MODEL;
    }
}
