/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IScanner. startScan reports the code held to the scanner
 * (Front.code), or the timeout; stopScan ends the scan without a callback.
 */
package com.zacloud.deviceservice;

import static com.zacloud.deviceservice.Front.LOCK;

import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.IScanner;
import com.zacloud.deviceservice.aidl.ScannerListener;

final class Scanner extends IScanner.Stub {

    /** guarded by LOCK */
    private Job scan;

    @Override
    public void startScan(long timeout, ScannerListener listener) throws RemoteException {
        Job job = new Job("device-scanner") {
            @Override
            boolean wants(Front.What what) {
                return what == Front.What.CODE;
            }

            @Override
            void work() throws Exception {
                long deadline = timeout > 0 ? Front.now() + timeout * 1000L : Long.MAX_VALUE;
                String code;
                synchronized (LOCK) {
                    while (Front.code == null && Front.now() < deadline) {
                        pause();
                    }
                    resume();
                    code = Front.code;
                    Front.code = null;
                    if (scan == this) {
                        scan = null;
                    }
                }
                if (code == null) {
                    listener.onTimeout();
                } else {
                    listener.onSuccess(code);
                }
            }
        };
        synchronized (LOCK) {
            if (scan != null) {
                scan.cancel();
            }
            scan = job;
        }
        job.startAndAwait();
    }

    @Override
    public void stopScan() throws RemoteException {
        synchronized (LOCK) {
            if (scan != null) {
                scan.cancel();
                scan = null;
            }
        }
    }
}
