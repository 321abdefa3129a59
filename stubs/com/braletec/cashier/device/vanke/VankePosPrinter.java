/*
 * Stand-in for the Vanke terminal's own print service (another app on the terminal, no registry
 * serves it): it takes the broadcast pos_android.intent.action.my_broadcast with POSCMD "PRINT"
 * and prints the text lines of DATA; getPrintedLines() holds what it printed. The start (Host)
 * registers it as the terminal would.
 */
package com.braletec.cashier.device.vanke;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VankePosPrinter extends BroadcastReceiver {
    public static final String ACTION = "pos_android.intent.action.my_broadcast";
    private static final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    public static List<String> getPrintedLines() {
        return new ArrayList<>(printed);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"PRINT".equals(intent.getStringExtra("POSCMD")) || intent.getStringExtra("DATA") == null) {
            return;
        }
        for (String line : intent.getStringExtra("DATA").split("\n", -1)) {
            printed.add(line);
            System.out.println("[PRINT vanke] " + line);
        }
    }
}
