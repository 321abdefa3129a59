/*
 * Stand-in for the terminal vendor's SDKException (com.evretec.exception; no registry serves it):
 * a failed command to the terminal's secure processor, carrying the code as text, with the
 * members the bundled vendor sources call.
 */
package com.evretec.exception;

public class SDKException extends Exception {
    public static final String SDK_CMD_ERROR_PARAM = "SDK_CMD_ERROR_PARAM";
    public static final String SDK_CMD_TERMINAL_RESULT = "SDK_CMD_TERMINAL_RESULT";
    /** reply codes of the secure processor; [0] is the one the callers compare with */
    public static final String[] TERMINAL_CMD_RSP_CODE_OK = {"00"};
    public static final String[] TERMINAL_CMD_RSP_CODE_ERR_OTHER = {"FF"};
    public static final String TERMINAL_CMD_RSP_CODE_ERR_TIMEOUT = "TIMEOUT";

    private final String errCode;

    public SDKException(String errCode) {
        super(errCode);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
