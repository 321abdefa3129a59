/*
 * Stand-in for the terminal vendor's BitmapConvertor (com.evretec.utils; no registry serves it): a bitmap saved as a monochrome BMP file, with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapConvertor {

    /** Writes bitmap to path as a 1-bit BMP (dark pixels black); returns path, null on failure. */
    public String convertBitmap(Bitmap bitmap, String path) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int row = ((w + 31) / 32) * 4;
        int size = 62 + row * h;
        byte[] out = new byte[size];
        out[0] = 'B';
        out[1] = 'M';
        le(out, 2, size);
        le(out, 10, 62);
        le(out, 14, 40);
        le(out, 18, w);
        le(out, 22, h);
        out[26] = 1;
        out[28] = 1;
        le(out, 34, row * h);
        out[58] = out[59] = out[60] = (byte) 0xFF;   // palette: 0 black, 1 white
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                int grey = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
                if (grey >= 128) {
                    out[62 + (h - 1 - y) * row + x / 8] |= 0x80 >> (x % 8);
                }
            }
        }
        try (FileOutputStream f = new FileOutputStream(path)) {
            f.write(out);
            return path;
        } catch (IOException e) {
            return null;
        }
    }

    private static void le(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
        b[at + 2] = (byte) (v >> 16);
        b[at + 3] = (byte) (v >> 24);
    }
}
