/*
 * Stand-in for the terminal vendor's PrinterParameter (com.evretec.smartposapi.printer; no registry serves
 * it): one printer setting (type 7 = grey level) and its value, with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

public class PrinterParameter {
    public int parameterType;
    public int parameterNumber;
}
