/*
 * Stand-in for the terminal vendor's PrinterCommand (com.evretec.command.printer; no registry
 * serves it): the printer's state, as CmdPrinter reads it.
 */
package com.evretec.command.printer;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.printer.PrintRespCode;

public class PrinterCommand {
    private static final PrinterCommand INSTANCE = new PrinterCommand();

    public static PrinterCommand getInstance() {
        return INSTANCE;
    }

    public PrintRespCode checkPrinterStatus() throws SDKException {
        return CmdPrinter.getInstance().getPrinterStatus();
    }
}
