/*
 * Stand-in for the terminal vendor's com.evretec.command.TransferResult (no registry serves it):
 * the reply Transfer.translate hands back, read as a TerminalResoponse or through getRspCode.
 */
package com.evretec.command;

public class TransferResult extends TerminalResoponse {

    public TransferResult(String code, byte[] data) {
        super(code, data);
    }

    public String getRspCode() {
        return getCode();
    }
}
