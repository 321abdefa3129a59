/*
 * Stand-in for the msprint SDK's command builder (com.msprintsdk.PrintCmd, no registry serves it):
 * ESC/POS byte sequences for the calls Fpt301PrintImpl makes, and the reading of the printer's
 * real-time status bytes (DLE EOT 1 to 4).
 * Status codes: 0 ready, 1 offline, 3 cover open, 4 cutter error, 5 overheated, 6 other error,
 * 7 paper out, 8 paper near end (still prints).
 */
package com.msprintsdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class PrintCmd {

    /**
     * ESC @
     */
    public static byte[] SetClean() {
        return new byte[]{0x1B, 0x40};
    }

    /**
     * ESC a n：0 左，1 中，2 右
     */
    public static byte[] SetAlignment(int align) {
        return new byte[]{0x1B, 0x61, (byte) align};
    }

    /**
     * GS ! n：倍高、倍宽（0 为 1 倍）
     */
    public static byte[] SetSizetext(int height, int width) {
        return new byte[]{0x1D, 0x21, (byte) (((width & 0x0F) << 4) | (height & 0x0F))};
    }

    /**
     * ESC 3 n
     */
    public static byte[] SetLinespace(int space) {
        return new byte[]{0x1B, 0x33, (byte) space};
    }

    /**
     * ESC V n
     */
    public static byte[] SetRotate(int rotate) {
        return new byte[]{0x1B, 0x56, (byte) rotate};
    }

    /**
     * ESC - n
     */
    public static byte[] SetUnderline(int underline) {
        return new byte[]{0x1B, 0x2D, (byte) underline};
    }

    /**
     * GBK text; mode 0 prints the line and feeds (LF), 1 leaves it waiting for more.
     */
    public static byte[] PrintString(String text, int mode) {
        byte[] data = text.getBytes(Charset.forName("GBK"));
        if (mode != 0) {
            return data;
        }
        byte[] line = new byte[data.length + 1];
        System.arraycopy(data, 0, line, 0, data.length);
        line[data.length] = 0x0A;
        return line;
    }

    /**
     * ESC d n
     */
    public static byte[] PrintFeedline(int lines) {
        return new byte[]{0x1B, 0x64, (byte) lines};
    }

    /**
     * GS L (left margin in dots), then GS ( k model-2 QR: module size, error correction level
     * (0 to 3 for L, M, Q, H), store the data, print it.
     */
    public static byte[] PrintQrcode(String data, int leftMargin, int moduleSize, int errorLevel) {
        byte[] bytes = data.getBytes(Charset.forName("GBK"));
        int storeLen = bytes.length + 3;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x1D, 0x4C, (byte) (leftMargin & 0xFF), (byte) (leftMargin >> 8)}, 0, 4);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00}, 0, 9);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, (byte) moduleSize}, 0, 8);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, (byte) (48 + errorLevel)}, 0, 8);
        out.write(new byte[]{0x1D, 0x28, 0x6B, (byte) (storeLen & 0xFF), (byte) (storeLen >> 8), 0x31, 0x50, 0x30}, 0, 8);
        out.write(bytes, 0, bytes.length);
        out.write(new byte[]{0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30}, 0, 8);
        return out.toByteArray();
    }

    /**
     * GS V m：0 全切，1 半切
     */
    public static byte[] PrintCutpaper(int mode) {
        return new byte[]{0x1D, 0x56, (byte) mode};
    }

    /**
     * DLE EOT 1：打印机状态
     */
    public static byte[] GetStatus1() {
        return new byte[]{0x10, 0x04, 0x01};
    }

    /**
     * DLE EOT 2：脱机状态
     */
    public static byte[] GetStatus2() {
        return new byte[]{0x10, 0x04, 0x02};
    }

    /**
     * DLE EOT 3：错误状态
     */
    public static byte[] GetStatus3() {
        return new byte[]{0x10, 0x04, 0x03};
    }

    /**
     * DLE EOT 4：纸传感器状态
     */
    public static byte[] GetStatus4() {
        return new byte[]{0x10, 0x04, 0x04};
    }

    /**
     * Bit 3: offline.
     */
    public static int CheckStatus1(byte status) {
        return (status & 0x08) != 0 ? 1 : 0;
    }

    /**
     * Bit 2: cover open, bit 5: stopped for paper end, bit 6: error.
     */
    public static int CheckStatus2(byte status) {
        if ((status & 0x04) != 0) {
            return 3;
        }
        if ((status & 0x20) != 0) {
            return 7;
        }
        if ((status & 0x40) != 0) {
            return 6;
        }
        return 0;
    }

    /**
     * Bit 3: cutter error, bit 5: unrecoverable error, bit 6: auto-recoverable error (overheated).
     */
    public static int CheckStatus3(byte status) {
        if ((status & 0x08) != 0) {
            return 4;
        }
        if ((status & 0x20) != 0) {
            return 6;
        }
        if ((status & 0x40) != 0) {
            return 5;
        }
        return 0;
    }

    /**
     * Bits 5-6: paper end, bits 2-3: paper near end.
     */
    public static int CheckStatus4(byte status) {
        if ((status & 0x60) != 0) {
            return 7;
        }
        if ((status & 0x0C) != 0) {
            return 8;
        }
        return 0;
    }
}
