/*
 * Stand-in for the terminal vendor's Ped (com.evretec.smartposapi.ped; no registry serves it): the PIN pad; formatting its key area resets it through the
 * bundled PedCommand.
 */
package com.evretec.smartposapi.ped;

import com.evretec.command.ped.PedCommand;
import com.evretec.exception.PINPADException;
import com.evretec.exception.SDKException;

public class Ped {
    private static final Ped INSTANCE = new Ped();

    public static Ped getInstance() {
        return INSTANCE;
    }

    public boolean formatKeyArea() throws SDKException, PINPADException {
        return PedCommand.getInstance().resetPed();
    }
}
