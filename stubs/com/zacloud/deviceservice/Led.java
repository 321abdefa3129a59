/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): ILed, the four contactless status lights (1 blue, 2 yellow,
 * 3 green, 4 red). Each change is printed to System.out with the prefix "[led] ".
 */
package com.zacloud.deviceservice;

import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.ILed;

final class Led extends ILed.Stub {

    private static final String[] NAMES = {"", "blue", "yellow", "green", "red"};

    private final boolean[] on = new boolean[NAMES.length];

    @Override
    public synchronized void turnOn(int led) throws RemoteException {
        set(led, true);
    }

    @Override
    public synchronized void turnOff(int led) throws RemoteException {
        set(led, false);
    }

    private void set(int led, boolean value) {
        if (led < 1 || led >= NAMES.length || on[led] == value) {
            return;
        }
        on[led] = value;
        System.out.println("[led] " + NAMES[led] + (value ? " on" : " off"));
    }
}
