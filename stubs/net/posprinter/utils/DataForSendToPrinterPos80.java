/*
 * Stand-in for the posprinter SDK's 80 mm command builder (net.posprinter.utils.DataForSendToPrinterPos80,
 * no registry serves it): the standard ESC/POS byte sequences for the calls HaoShunPrintImpl makes.
 */
package net.posprinter.utils;

import java.io.ByteArrayOutputStream;

public class DataForSendToPrinterPos80 {

    /**
     * ESC @
     */
    public static byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }

    /**
     * LF
     */
    public static byte[] printAndFeedLine() {
        return new byte[]{0x0A};
    }

    /**
     * ESC a n：0 左，1 中，2 右
     */
    public static byte[] selectAlignment(int n) {
        return new byte[]{0x1B, 0x61, (byte) n};
    }

    /**
     * GS ! n：高 4 位为宽倍数-1，低 4 位为高倍数-1
     */
    public static byte[] selectCharacterSize(int n) {
        return new byte[]{0x1D, 0x21, (byte) n};
    }

    /**
     * GS V m
     */
    public static byte[] selectCutPagerModerAndCutPager(int m) {
        return new byte[]{0x1D, 0x56, (byte) m};
    }

    /**
     * GS k m n d1...dn (m 65 to 73). The count byte is the content's own length; n is the count the
     * caller names.
     */
    public static byte[] printBarcode(int m, int n, String content) {
        byte[] data = StringUtils.strTobytes(content);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1D);
        out.write(0x6B);
        out.write(m);
        out.write(data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /**
     * GS ( k model-2 QR: module size, error correction level (48 to 51), store the data, print it.
     */
    public static byte[] printQRcode(int moduleSize, int errorLevel, String content) {
        byte[] data = StringUtils.strTobytes(content);
        int storeLen = data.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}, 0, 9);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize}, 0, 8);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) errorLevel}, 0, 8);
        out.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (storeLen & 0xFF), (byte) (storeLen >> 8), 0x31, 0x50, 0x30}, 0, 8);
        out.write(data, 0, data.length);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30}, 0, 8);
        return out.toByteArray();
    }

    /**
     * GS h n
     */
    public static byte[] setBarcodeHeight(int n) {
        return new byte[]{0x1D, 0x68, (byte) n};
    }

    /**
     * GS w n
     */
    public static byte[] setBarcodeWidth(int n) {
        return new byte[]{0x1D, 0x77, (byte) n};
    }

    /**
     * GS H n：0 不打印，1 上方，2 下方，3 上下
     */
    public static byte[] selectHRICharacterPrintPosition(int n) {
        return new byte[]{0x1D, 0x48, (byte) n};
    }
}
