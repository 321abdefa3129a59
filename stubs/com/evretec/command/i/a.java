/*
 * Stand-in for the terminal vendor's com.evretec.command.i.a (an obfuscated name; no registry
 * serves it): the terminal serial-number commands of the secure processor. No secure processor
 * answers here, so each throws SDKException.
 */
package com.evretec.command.i;

import com.evretec.exception.SDKException;

public class a {
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }

    private static SDKException noAnswer() {
        return new SDKException(SDKException.TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT);
    }

    public byte[] a(byte mode, byte mkSk) throws SDKException {
        throw noAnswer();
    }

    public boolean a(byte mode, byte mkSk, byte[] randomSignedSn) throws SDKException {
        throw noAnswer();
    }

    public boolean a(byte mkSkNum, byte algorithm, byte[] snKey, byte[] ksn, byte[] pubmk) throws SDKException {
        throw noAnswer();
    }

    public boolean a(byte algorithm, byte[] random, byte[] terminalModel) throws SDKException {
        throw noAnswer();
    }

    public byte[] a_4(byte algorithm, byte terminalModel, byte[] timestamp) throws SDKException {
        throw noAnswer();
    }

    public boolean a_5() throws SDKException {
        throw noAnswer();
    }
}
