/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IBeeper. Each beep is printed to System.out with the prefix
 * "[beeper] ".
 */
package com.zacloud.deviceservice;

import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.IBeeper;

final class Beeper extends IBeeper.Stub {

    @Override
    public void startBeep(int msec) throws RemoteException {
        System.out.println("[beeper] beep " + msec + " ms");
    }

    @Override
    public void stopBeep() throws RemoteException {
        System.out.println("[beeper] stop");
    }
}
