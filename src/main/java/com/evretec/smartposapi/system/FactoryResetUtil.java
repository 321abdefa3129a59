/*
 * Wipes the PIN pad key area through the Ped singleton, then asks the system to factory-reset by
 * broadcasting the master-clear intent. resetFactory returns -2 if key formatting fails and 0 once
 * the broadcast is sent; isExternalSDexit checks whether an external card reports nonzero
 * capacity.
 */
package com.evretec.smartposapi.system;

import android.content.Context;
import android.content.Intent;
import android.os.StatFs;

import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.ped.Ped;
import com.evretec.utils.SdPath;

import java.io.File;
import java.text.DecimalFormat;

public class FactoryResetUtil {
    public static int resetFactory(final Context context) {
        boolean isFormatKeyAreaOK = false;
        try {
            Ped posNewPed = Ped.getInstance();
            isFormatKeyAreaOK = posNewPed.formatKeyArea();
        } catch (SDKException e) {
            e.printStackTrace();
        } catch (PINPADException e) {
            e.printStackTrace();
        }
        // A false result or either caught exception leaves the flag false, so no wipe broadcast is
        // sent.
        if (!isFormatKeyAreaOK) {
            return -2;
        }

        if (!isExternalSDexit()) {
            context.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
            return 0;
        } else {
            context.sendBroadcast(new Intent("android.intent.action.MASTER_CLEAR"));
            return 0;
        }

    }

    // A card whose size rounds to 0 GB counts as absent
    private static boolean isExternalSDexit() {
        boolean sizeIsZero = false;
        try {
            File file1 = new File(SdPath.getRealExternalSDpath());
            StatFs stat = new StatFs(file1.getPath());
            // Capacity in GB, with the long cast keeping the byte product from overflowing int;
            // e.g. 4,000,000 blocks of 4096 bytes gives 15.2587890625, formatted as "15.26".
            double d = (long) stat.getBlockCount() * stat.getBlockSize() / 1024L / 1024L / 1024.0;
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            // Anything under 0.005 GB formats as "0".
            sizeIsZero = decimalFormat.format(d).equals("0");
        } catch (Exception e) {
            e.printStackTrace();
            // A bad path or StatFs failure counts as no card.
            return false;
        }

        return !sizeIsZero;
    }
}
