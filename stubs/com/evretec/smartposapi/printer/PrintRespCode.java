/*
 * Stand-in for the terminal vendor's PrintRespCode (com.evretec.smartposapi.printer; no registry serves
 * it): the printer's answers, with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

public enum PrintRespCode {
    Print_Success, Print_NO_CONTENT, Printer_Busy, Printer_Fail, Printer_PaperLack, Printer_Bitmap_TooWide,
    Printer_Vol_TooLow, Printre_TooHot, print_Unknow
}
