/*
 * Builds ESC/POS-style byte commands in a static list and writes them all to a device stream when
 * a job is printed. getInstance makes the shared instance and device handle and resets the list,
 * seeding it with an empty array. The add methods append encoded text lines and QR bitmaps.
 * startPrint writes the list in order, checks readiness, reports to the listener, then clears the
 * list and swaps the device handle for a new one. Cutting, barcodes and byte or asset images
 * produce no output.
 */
package com.braletec.cashier.device.posin;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.braletec.cashier.device.Printer;
import com.braletec.cashier.interfaces.PrintListener;
import com.braletec.cashier.zxing.encoding.EncodingHandler;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.google.zxing.WriterException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PosinPrintImpl extends com.braletec.cashier.device.Printer {

    private static PosinPrintImpl instance;
    private static Context context;
    private static PrintListener listener;
    public static String TAG = "PosinPrintImpl";
    /**
     * Pending command chunks, written in list order; it is emptied after each startPrint and
     * rebuilt by getInstance.
     */
    private static List<byte[]> printList;
    private static com.minipos.device.Printer mPrinter;

    /**
     * Each call throws away commands that have not been printed yet, because it replaces
     * printList.
     */
    public static Printer getInstance(Context mContext, PrintListener mListener) {
        if (instance == null) {
            instance = new PosinPrintImpl();
        }
        if (null == mPrinter){
            try {
                mPrinter = com.minipos.device.Printer.newInstance();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        printList = new ArrayList<>();
        printList.add(new byte[]{});
        context = mContext;
        listener = mListener;
        LoggerUtils.d(TAG + ": getInstance");
        return instance;
    }

    @Override
    public int checkPrinterStatus() {
        try {
            // A null device or an IOException from ready() both report -1, the same as not ready.
            if (mPrinter != null && mPrinter.ready()){
                return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
        return -1;
    }

    @Override
    public void cutPaper() {
    }

    @Override
    public void feedLine(int lineNum) {
        // Each feed line is a two-space, left-aligned text line; a count of zero or less adds
        // nothing.
        for (int i = 0; i < lineNum; i++) {
            addLineText(true, 1, 0, "  ");
        }
    }

    @Override
    public void addImageFromAssets(Application application, String imageName) {

    }

    @Override
    public void startPrint() {
        printList.add(new byte[]{});
        try {
            for (int i = 0; i < printList.size(); i++) {
                mPrinter.getOutputStream().write(printList.get(i));
            }

            // Readiness is checked only after all bytes are written, so a device that is not ready
            // gets the data but the job is reported as an error.
            if (!mPrinter.ready()) {
                listener.
                        onPrintError(-1, "打印机未准备就绪");
                return;
            }
            listener.onPrintFinish();
        }catch (Throwable throwable){
            throwable.printStackTrace();
            listener.onPrintError(-1,""+throwable.getMessage());
        }finally {
            // Runs on success and on failure: the queue is always cleared, and the device is
            // closed and replaced by a fresh handle for the next job.
            printList.clear();
            if (mPrinter == null) return;
            mPrinter.close();
            mPrinter = com.minipos.device.Printer.newInstance();
        }
    }

    @Override
    public void addImage(byte[] bitmapData, int width, int height, int mode) {

    }

    @Override
    public void addQrCode(String qrcode) {

        try {
            // The QR code is a 250-pixel bitmap; a WriterException is only printed, and nothing is
            // added.
            Bitmap bitmap = EncodingHandler.createQRCode(qrcode, 250);
            // The third byte is set to 1 before the bitmap and a fresh copy with 0 is added after
            // it, so text that follows goes back to value 0.
            byte[] escCommand = new byte[]{0x1B, 0x61, 0};
            escCommand[2] = (byte) 1;
            printList.add(escCommand);
            printList.add(genBitmapCode(bitmap, false, false));
            escCommand = new byte[]{0x1B, 0x61, 0};
            printList.add(escCommand);
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    private byte[] genBitmapCode(Bitmap image, boolean isReverse, boolean bold) {
        int width = image.getWidth();
        int height = image.getHeight();
        if (width > 380) {
            width = 380;
        }
        // Rounds the row width up to whole bytes; for example, 250 pixels gives 256, or 32 bytes
        // per row.
        int srcWidth = (width + 7) / 8 * 8;
        int heightPixels = height;
        // The header holds the mode byte, the row width in bytes (low byte, then high) and the
        // height in rows (low byte, then high); the flags below set bits 0 and 1 of the mode byte.
        byte[] header = new byte[]{0x1D, 0x76, 0x30, 0, (byte) (srcWidth / 8), (byte) (srcWidth / 8 >> 8), (byte) heightPixels, (byte) (heightPixels >> 8)};
        byte[] data = new byte[heightPixels * srcWidth / 8];
        if (isReverse) {
            header[3] = (byte) (header[3] | 1);
        }

        if (bold) {
            header[3] = (byte) (header[3] | 2);
        }

        // Only the low 8 bits of each pixel are tested, and any value under 128 there prints as a
        // black dot. Padding columns past the image width stay 0.
        for (int h = 0; h < heightPixels; h++) {
            for (int w = 0; w < srcWidth; w++) {
                if (w < width && h < height) {
                    int pixel = image.getPixel(w, h);
                    int blue = pixel & 255;
                    if (blue < 128) {
                        // Pixels run most significant bit first; with 32 bytes per row, pixel (9,
                        // h) sets byte h*32+1 to bit 64.
                        int pos = h * srcWidth / 8 + w / 8;
                        data[pos] = (byte) (data[pos] | 128 >> w % 8);
                    }
                }
            }
        }

        ByteBuffer buf = ByteBuffer.allocate(header.length + data.length);
        buf.put(header);
        buf.put(data);
        return buf.array();
    }

    @Override
    public void addLineText(boolean feedLine, int fontSize, int align, String fmt, Object... args) {
        if(printList == null) printList = new ArrayList<>();
        String content = String.format(fmt, args);
        // Assumes 12 pixels per unit of StringUtils.length on a 360-pixel line; text wider than
        // that is left unpadded.
        int contentLen = StringUtils.length(content) * 12;
        switch (align) {
            case 0:
                break;
            case 1:
                //行宽为360像素
                if (contentLen <= 360) {
                    // Centering: 10 units is 120 pixels, so (360-120)/2/12 = 10 spaces go before
                    // it.
                    int blankNum = (360 - contentLen) / 2 / 12;
                    String blank = "";
                    for (int i = 0; i < blankNum; i++) {
                        blank += " ";
                    }
                    content = blank + content;
                }
                break;
            case 2:
                //行宽为360像素
                if (contentLen <= 360) {
                    // Right alignment: 120 pixels of text gets (360-120)/12 = 20 leading spaces.
                    int blankNum = (360 - contentLen) / 12;
                    String blank = "";
                    for (int i = 0; i < blankNum; i++) {
                        blank += " ";
                    }
                    content = blank + content;
                }
                break;
            default:
                // Any alignment other than 0 to 2 drops the text, so only an empty line is queued.
                content = "";
        }
        content += "\n";
        try {
            // Lines are queued as GBK bytes; if that charset is missing, the line is skipped and
            // the error is only printed.
            printList.add(content.getBytes("GBK"));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void addBarCode(String barcode) {

    }


}
