/*
 * Stand-in for the terminal vendor's GraphicsCodeUtils (com.evretec.smartposapi.printer; no registry serves
 * it): bar codes and QR codes drawn as bitmaps with ZXing, with the members the bundled Printer2 and DeviceMaster call.
 */
package com.evretec.smartposapi.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.verifone.zxing.BarcodeFormat;

import java.util.EnumMap;
import java.util.Map;

public class GraphicsCodeUtils {

    /** A QR code (or other 2-D format) w x h; errorCorrectionLevel 0..3 = L, M, Q, H. */
    public static Bitmap Create2DCode(String contents, BarcodeFormat format, int w, int h, int errorCorrectionLevel) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        if (format == BarcodeFormat.QR_CODE) {
            hints.put(EncodeHintType.ERROR_CORRECTION,
                    ErrorCorrectionLevel.values()[Math.max(0, Math.min(3, errorCorrectionLevel))]);
        }
        return draw(encode(contents, format, w, h, hints), 1);
    }

    public static Bitmap generateQRCode(String contents, int w, int h) {
        return Create2DCode(contents, BarcodeFormat.QR_CODE, w, h, 1);
    }

    /** A 1-D code h dots high with moduleWidth dots a module; null when it is wider than maxWidth. */
    public static Bitmap CreateOneDCodeByPixel(String contents, int maxWidth, int h, BarcodeFormat format,
                                               int moduleWidth) {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix m = encode(contents, format, 0, h, hints);
        if (m == null || m.getWidth() * moduleWidth > maxWidth) {
            return null;
        }
        return draw(m, moduleWidth);
    }

    private static BitMatrix encode(String contents, BarcodeFormat format, int w, int h,
                                    Map<EncodeHintType, Object> hints) {
        try {
            return new MultiFormatWriter().encode(contents, com.google.zxing.BarcodeFormat.valueOf(format.name()),
                    w, h, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    private static Bitmap draw(BitMatrix m, int moduleWidth) {
        if (m == null) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(m.getWidth() * moduleWidth, m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                b.setPixel(x, y, m.get(x / moduleWidth, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }
}
