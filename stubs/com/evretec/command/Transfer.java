/*
 * Stand-in for the terminal vendor's Transfer (com.evretec.command; no registry serves it): the
 * command channel to the terminal's secure processor, carried by the bundled
 * SerialCommandTransfer on its serial line. Where no such line exists (this machine) every
 * command gets a non-OK reply code.
 */
package com.evretec.command;

import android.content.Context;

import java.io.IOException;

public class Transfer {
    private static Transfer instance;
    private Context mContext;

    public static synchronized Transfer getInstance() {
        if (instance == null) {
            instance = new Transfer();
        }
        return instance;
    }

    public void bindService(Context context) {
        mContext = context;
        SerialCommandTransfer.getInstance().setContext(context);
    }

    public Context getmContext() {
        return mContext;
    }

    /** Sends cmd (2 bytes) with data and waits up to timeout ms for the reply; mode as sendCommand. */
    public TransferResult translate(byte[] cmd, byte[] data, int timeout, int mode) {
        com.evretec.aidl.command.TransferResult r =
                SerialCommandTransfer.getInstance().sendCommand(cmd, data, timeout, mode);
        if (r.getExecuteId() != 0) {
            return new TransferResult(String.valueOf(r.getExecuteId()), null);
        }
        byte[] reply = r.getData() == null ? new byte[0] : r.getData();
        if (reply.length == 0) {
            return new TransferResult("00", reply);
        }
        // the reply data open with the secure processor's 2-digit reply code
        return new TransferResult(String.format("%02X", reply[0]),
                java.util.Arrays.copyOfRange(reply, 1, reply.length));
    }

    public boolean connect(int baudrate) {
        return SerialCommandTransfer.getInstance().openPort(baudrate);
    }

    public boolean write(byte[] data) {
        try {
            SerialCommandTransfer.getInstance().write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** the line keeps the rate set by connect (the secure processor's upgrade mode) */
    public void setCustomBaudrateModel() {
        SerialCommandTransfer.getInstance().setReopenOnly();
    }

    public void setNormalBaudrateModel() {
        SerialCommandTransfer.getInstance().clearReopenOnly();
    }
}
