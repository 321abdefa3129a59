/*
 * Stand-in for the terminal vendor's CommandSender (com.evretec.command.j; no registry serves
 * it): the secure processor's main-mode commands, sent through Transfer (timeouts in seconds).
 * A message the secure processor sends on its own opens with its type byte.
 */
package com.evretec.command.j;

import com.evretec.command.Transfer;
import com.evretec.command.TransferResult;
import com.evretec.exception.SDKException;

import java.util.Arrays;

public class CommandSender {
    private static final int MODE_RECEIVE = 2;
    private static CommandSender instance;

    public static synchronized CommandSender getInstance() {
        if (instance == null) {
            instance = new CommandSender();
        }
        return instance;
    }

    public CommandResponse execute(byte[] cmd, byte[] data, int timeoutSeconds) throws SDKException {
        TransferResult r = Transfer.getInstance().translate(cmd, data, timeoutSeconds * 1000, 0);
        return new CommandResponse(r.getRspCode(), (byte) 0, r.getData());
    }

    public CommandResponse readResponse(int timeoutSeconds) throws SDKException {
        TransferResult r = Transfer.getInstance().translate(null, null, timeoutSeconds * 1000, MODE_RECEIVE);
        byte[] d = r.getData();
        if (d == null || d.length == 0) {
            return new CommandResponse(r.getRspCode(), (byte) 0, d);
        }
        return new CommandResponse(r.getRspCode(), d[0], Arrays.copyOfRange(d, 1, d.length));
    }

    public boolean sendRaw(Object unused, byte[] block) throws SDKException {
        return Transfer.getInstance().write(block);
    }

    /** Writes block as it is and returns the data of the next reply. */
    public byte[] executeRaw(byte[] block, int timeoutSeconds) throws SDKException {
        if (!Transfer.getInstance().write(block)) {
            throw new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_OTHER[0]);
        }
        return Transfer.getInstance().translate(null, null, timeoutSeconds * 1000, MODE_RECEIVE).getData();
    }
}
