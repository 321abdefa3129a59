/*
 * Stand-in for the terminal vendor's QrCodeEntity (com.evretec.smartposapi.printer; no registry serves
 * it): a QR code to lay out beside text, with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

public class QrCodeEntity {
    public String barcode;
    public int width;
    public int height;
    public int leftOffset;
    public int errorCorrectionLevel;
}
