/*
 * Stand-in for the terminal vendor's com.verifone.zxing.BarcodeFormat (its own copy of ZXing's
 * enum; no registry serves it), with the formats the bundled Printer2 names. The names match
 * ZXing's (com.google.zxing.BarcodeFormat), which draws them.
 */
package com.verifone.zxing;

public enum BarcodeFormat { CODE_128, QR_CODE }
