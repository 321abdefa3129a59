/*
 * Stand-in for the Vellerel print SDK's binding helper (com.vellerel.print.service.PrintBinder, no
 * registry serves it): binds the caller to the print service named by the intent.
 */
package com.vellerel.print.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

public class PrintBinder {

    public static boolean bindVellerelPrintService(Context context, Intent intent, ServiceConnection connection, int flags) {
        return context.bindService(intent, connection, flags);
    }
}
