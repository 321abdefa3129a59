/*
 * Stand-in for the terminal vendor's BitmapUtils (com.evretec.smartposapi.printer; no registry serves
 * it): scaling bitmaps and turning them into the printer's dot rows, with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapUtils {
    private static final int DOTS = 384;
    private static final int ROWS_PER_BLOCK = 32;

    public interface DrawPxListener {
        void getPxData(byte[] data, int width);
    }

    /** Scales to width w; a height of 0 keeps the aspect ratio. */
    public static Bitmap ratio(Bitmap bitmap, int w, int h) {
        if (h == 0) {
            h = Math.max(1, bitmap.getHeight() * w / bitmap.getWidth());
        }
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    public static Bitmap ratio2(Bitmap bitmap, int w, int h) {
        return Bitmap.createScaledBitmap(bitmap, w, h, false);
    }

    /**
     * The w x h top-left part of the bitmap placed pixelPoint dots from the left edge of a 384-dot
     * line, as blocks of 32 rows of 48 bytes (the last block holds the remaining rows); a dot is
     * black where the pixel's grey is below level, or not below it when reverse.
     */
    public static byte[][] drawPxPonit(Bitmap bitmap, int w, int h, int pixelPoint, boolean reverse, int level,
                                       DrawPxListener listener) {
        int blocks = (h + ROWS_PER_BLOCK - 1) / ROWS_PER_BLOCK;
        byte[][] out = new byte[blocks][];
        for (int b = 0; b < blocks; b++) {
            int rows = Math.min(ROWS_PER_BLOCK, h - b * ROWS_PER_BLOCK);
            byte[] data = new byte[rows * DOTS / 8];
            for (int r = 0; r < rows; r++) {
                int y = b * ROWS_PER_BLOCK + r;
                for (int x = 0; x < w && x < bitmap.getWidth() && x + pixelPoint < DOTS; x++) {
                    int c = y < bitmap.getHeight() ? bitmap.getPixel(x, y) : Color.WHITE;
                    int grey = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
                    boolean dark = Color.alpha(c) != 0 && grey < level;
                    if (dark != reverse) {
                        int dot = x + pixelPoint;
                        data[r * DOTS / 8 + dot / 8] |= 0x80 >> (dot % 8);
                    }
                }
            }
            out[b] = data;
            listener.getPxData(data, DOTS);
        }
        return out;
    }
}
