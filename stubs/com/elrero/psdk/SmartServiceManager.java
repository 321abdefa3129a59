/*
 * Stand-in for the service end of the Hisense/elrero smart service (the "com.elrero.psdk" app that
 * SmartService binds to by package; no registry serves it). It hands out the device services by
 * number; 0 is the printer, the only one the cashier app asks for.
 * The start/tests register it for SmartService's intent, e.g.
 * shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
 *         new Intent().setPackage("com.elrero.psdk"), componentName, new SmartServiceManager()).
 */
package com.elrero.psdk;

import android.os.IBinder;

import com.elrero.npsdk.api.IServiceManager;

public class SmartServiceManager extends IServiceManager.Stub {
    public static final int SERVICE_PRINTER = 0;

    private final SmartPrinterService printer = new SmartPrinterService();

    @Override
    public IBinder getService(int type) {
        if (type == SERVICE_PRINTER) {
            return printer.asBinder();
        }
        return null;
    }

    public SmartPrinterService getPrinter() {
        return printer;
    }
}
