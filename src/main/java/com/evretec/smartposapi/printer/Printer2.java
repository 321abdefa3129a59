/*
 * Turns text, images, barcodes and QR codes into raster blocks for a 384-dot printer, queues them
 * in buffs, and sends them one block per CmdPrinter.printData call. Text entities wait in
 * textEntities until the next image or barcode append, getPrintBuffer or startPrint, which first
 * calls parstTextToBitmap to lay them out (parseTextEntities), draw them (getDrawBitmap) and
 * append the result as image blocks, so output keeps call order. Images are thresholded by
 * BitmapUtils.drawPxPonit into blocks of up to 32 rows, each with a 6-byte BCD header from
 * getPrintTitle. startPrint drains the queue and, on paper lack, keeps the unsent tail plus up to
 * two earlier blocks in nopaperPrintBuffs so that a later startPrint with an empty queue resumes.
 * The isBusy flag makes overlapping print, init and status calls return Printer_Busy, and
 * getInstance hands out one lazily created shared instance.
 */
package com.evretec.smartposapi.printer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;

import com.evretec.command.magcard.CmdMagcard;
import com.evretec.command.printer.CmdPrinter;
import com.evretec.command.terminal.CmdTerminal;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.card.CardReader;
import com.evretec.smartposapi.device.usagerecord.UsageRecordManager;
import com.evretec.smartposapi.terminal.TerminalManager;
import com.evretec.utils.BCDDecode;
import com.evretec.utils.FileUtils;
import com.evretec.utils.HardWareInfoUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.verifone.zxing.BarcodeFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Printer2 {

    /**
     * Log tag for this class.
     */
    private final String TAG = Printer2.class.getSimpleName();
    /**
     * Shared instance created by the first getInstance call; the constructor is public, so other
     * instances with their own queues can also exist.
     */
    private static Printer2 self;
    /**
     * Blocks in append order; drained by startPrint and getPrintBuffer, and cleared by
     * initPrinter.
     */
    private List<PrintBuff> buffs = new ArrayList<PrintBuff>();
    /**
     * Extra pixels added to every text row height, read when text is rendered rather than when it
     * is appended, so a change affects all text still waiting in textEntities.
     */
    private int lineSpaceing = 0;
    /**
     * Pixels added after every character while measuring line width in parseTextEntities; it
     * counts toward the wrap limit but is not added to the x advance when drawing.
     */
    private int wordSpacing = 0;
    /**
     * Passed to drawPxPonit when an image is converted, so it affects only blocks appended after
     * it is set.
     */
    private boolean reverse = false;
    /**
     * Set for the duration of startPrint and startPrintBuffer; initPrinter, getPrinterStatus and
     * both print paths return Printer_Busy while it is true.
     */
    private boolean isBusy = false;
    /**
     * When true, getDrawBitmap rotates each rendered text bitmap by 180 degrees.
     */
    private boolean isInversion = false;

    /**
     * Same number of dots as BITMAP_MAX_WIDTH.
     */
    private static final int MAX_PX = 384;
    public static final int DETECT_BLACK_MARK = 0;

    /**
     * One laid-out row produced by parseTextEntities and consumed by getDrawBitmap.
     */
    private class PrintLine {
        int lineNumber;
        int fontSize;
        List<Integer> codePoints = new ArrayList<Integer>();
        /**
         * Running sum of character widths plus wordSpacing, used to place CENTER and RIGHT lines.
         */
        float lineWidth = 0;
        Align align = Align.LEFT;
        float extraWidth = 0;
        /**
         * Starting x for lines that are neither centred nor right-aligned.
         */
        int offset = 0;
        StringBuffer text = new StringBuffer();
        List<String> strings = new ArrayList<>();
        List<Paint> paints = new ArrayList<Paint>();
        List<Float> charWidths = new ArrayList<Float>();
        List<Integer> lineThroughs = new ArrayList<>();
        /**
         * False means the line shares the previous row: getDrawBitmap keeps the same baseline and
         * grows that row's height instead of adding a new one.
         */
        boolean lineBreak = true;
    }

    /**
     * One unit of output sent in a single printData call: prnMsg is the 6-byte header, prn the
     * raster or blank bytes.
     */
    public class PrintBuff {
        byte prnMsg[] = new byte[6];
        byte prn[] = new byte[0];
        int resCode = 0;

        public PrintBuff(byte[] prnMsg, byte[] prn) {
            this.prn = prn;
            this.prnMsg = prnMsg;
        }
    }


    /**
     * Reads the config file as decimal text and returns it; -1 when the file is missing or
     * unreadable, -2 when the text does not parse, for example "5\n", since Integer.valueOf
     * rejects the trailing newline.
     */
    public int getSystemPrintGrayLevel() {
        String FilePath = "data/Socsiconfig/print_greyscale.cfg";
        int PrintGrayLevelint = -1;
        if (FileUtils.isFileExists(FilePath)) {
            byte[] data = FileUtils.readFile2Bytes(FilePath);
            if (data != null) {
                try {
                    PrintGrayLevelint = Integer.valueOf(new String(data));
                    return PrintGrayLevelint;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -2;
                }

            }
        }
        return PrintGrayLevelint;
    }

    /**
     * Only overwrites a file that already exists and returns false otherwise; level 5 is written
     * as the single byte of the text "5".
     */
    public boolean setSystemPrintGrayLevel(int level) {
        String FilePath = "data/Socsiconfig/print_greyscale.cfg";
        String levelstr = level + "";

        if (FileUtils.isFileExists(FilePath)) {
            byte[] data = levelstr.getBytes();
            return FileUtils.writeFileFromIS(FilePath, new ByteArrayInputStream(data), false);
        }
        return false;
    }

    /**
     * 获取打印灰阶
     */
    public int getPrintGrayLevel() {
        // Returned unchanged when the query throws.
        int PrintGrayLevel = 7;
        PrinterParameter printerParameter = new PrinterParameter();
        // Type 7 is the same parameter setPrintConcentration writes.
        printerParameter.parameterType = 7;// gray level
        try {
            CmdPrinter.getInstance().getPrinterParameter(printerParameter);
        } catch (SDKException e) {
            e.printStackTrace();
            return PrintGrayLevel;
        }
        // Filled in by getPrinterParameter on success.
        PrintGrayLevel = printerParameter.parameterNumber;
        return PrintGrayLevel;
    }

    /**
     * 设置打印灰阶
     */
    public void setPrintGrayLevel(int level) {
        try {
            // An out-of-range level makes setPrintConcentration throw, which is only logged here,
            // so the caller gets no signal.
            setPrintConcentration(level);
        } catch (SDKException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cached after the first successful hardware-info parse; while it stays empty, isHighVol
     * queries the terminal again on every call.
     */
    private String motherboardModel = null;

    /**
     * 判断当前机器是否为大电流机器
     *
     * @return
     */
    private boolean isHighVol() {
        boolean isHighVol = false;
        try {
            if (StringUtil.isEmpty(motherboardModel)) {
                byte[] data = TerminalManager.getInstance().getHardwareInfo();
                if (HardWareInfoUtil.getInstance().init(data)) {
                    motherboardModel = (String) HardWareInfoUtil.getInstance().parse().get("M_B");
                }
            }
            // Only a model string containing "GY" selects the high-current behaviour.
            if (!StringUtil.isEmpty(motherboardModel) && motherboardModel.contains("GY")
                    ) {
                isHighVol = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isHighVol;
    }

    /**
     * Paper width in dots: image offset plus width is checked against it, and getPrintTitle writes
     * it into every image block header.
     */
    private final int BITMAP_MAX_WIDTH = 384;
    /**
     * Text waiting to be rendered by parstTextToBitmap.
     */
    private List<TextEntity> textEntities = new ArrayList<>();

    public Printer2() {

    }

    /**
     * Not synchronized; concurrent first calls can each create an instance.
     */
    public static Printer2 getInstance() {
        if (self == null) {
            self = new Printer2();
        }
        return self;
    }

    /**
     * 初始化打印机
     *
     * @return
     * @throws SDKException
     */
    public PrintRespCode initPrinter() throws SDKException {
        // Leaves nopaperPrintBuffs and printerNoPaper untouched, so a pending paper-out resume
        // survives initialisation.
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        if (buffs != null) {
            buffs.clear();
        }
        if (textEntities != null) {
            textEntities.clear();
        }
        boolean initialized = CmdPrinter.getInstance().initPrinter();
        if (initialized) {
            return PrintRespCode.Print_Success;
        } else {
            return PrintRespCode.Printer_Fail;
        }
    }

    /**
     * 打印机是否可用
     *
     * @return
     * @throws SDKException
     */
    public boolean havePrinter() throws SDKException {
        // Any printer type other than 6 counts as present.
        return CmdTerminal.getInstance().getHardwareConfig().getPrinterType() != 6;
    }

    /**
     * 获取打印机的状态
     *
     * @return
     * @throws SDKException
     */
    public PrintRespCode getPrinterStatus() throws SDKException {
        // The busy check only covers this object's own printing; the hardware's busy state is
        // handled by the retry loop below.
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }
        // The magnetic card reader is closed while the status is read, and the finally block
        // reopens it only if CardReader reports it as open.
        CmdMagcard.getInstance().colsedMagCardReader();
        PrintRespCode result;
        try {
        result = CmdPrinter.getInstance().getPrinterStatus();
        // A busy reply is re-queried up to ten more times with 100 ms pauses, about one second in
        // total, and the last reply is returned even if still busy.
        if (result == PrintRespCode.Printer_Busy) {
            for (int i = 0; i < 10; i++) {
                result = CmdPrinter.getInstance().getPrinterStatus();
                if (result == PrintRespCode.Printer_Busy) {
                    try {
                        // An interrupted sleep is only logged; the loop keeps polling.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                } else {
                    break;
                }
            }
        }
        } finally {
        if (CardReader.getInstance().isMagOpen()) {
            CmdMagcard.getInstance().openMagCardReader();
        }
        }
        return result;
    }

    /**
     * Flushes pending text first so the feed lands after it. FEEDING_PAPER queues b units of 24
     * rows: b=3 gives header digits 0001 and 0072 with 72 zero bytes. FEEDING_PAPER_DOT_MATRIX
     * gives header digits 0008 and b with 8*b zero bytes.
     */
    public PrintRespCode appendTakePaper(int type, int b) {
        parstTextToBitmap();
        PrintBuff buff = null;
        if (type == FEEDING_PAPER) {
            // Caps the feed at 50 units, so 24*b stays within the four BCD digits of the header.
            if (b > 50) {
                return PrintRespCode.Printer_Fail;
            }
            byte data[] = new byte[1 * b * 24];
            buff = getPrintBuff(1, 24 * b, data);
        } else if (type == FEEDING_PAPER_DOT_MATRIX) {
            byte data[] = new byte[8 * b];
            buff = getPrintBuff(8, b, data);
        }
        buffs.add(buff);
        return PrintRespCode.Print_Success;
    }

    /**
     * Builds the same feed block as appendTakePaper but sends it at once, outside the queue and
     * without checking isBusy, and records the length under "takePaper".
     */
    public PrintRespCode takePaper(int type, int b) {
        byte data[] = null;
        int widthPoint = 0;
        PrintBuff buff = null;
        if (type == FEEDING_PAPER) {
            if (b > 50) {
                return PrintRespCode.Printer_Fail;
            }
            data = new byte[1 * b * 24];
            widthPoint = 24 * b;
            buff = getPrintBuff(1, widthPoint, data);
        } else if (type == FEEDING_PAPER_DOT_MATRIX) {
            data = new byte[8 * b];
            widthPoint = b;
            buff = getPrintBuff(8, b, data);
        }
        // Eight 0xff bytes, the same page argument every printData call in this class passes.
        byte cPage[] = new byte[8];
        Arrays.fill(cPage, (byte) 0xff);
        try {
            final PrintRespCode result = CmdPrinter.getInstance().printData((byte) 0x4d, (byte) 0xff,
                    (byte) 0x00, buff.prnMsg, cPage, buff.prn);
            // Usage is recorded only when printData returns without throwing, whatever its result
            // code.
            recordPrintLen("takePaper", widthPoint);
            return result;
        } catch (SDKException e) {
            e.printStackTrace();
        }
        // Reached only when printData throws.
        return PrintRespCode.print_Unknow;
    }

    // header: type and width as 4-digit BCD, followed by two zero bytes
    private PrintBuff getPrintBuff(int type, int b, byte[] data) {
        PrintBuff buff = null;
        byte prnMsg[] = new byte[6];
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", type)), 0, prnMsg, 0, 2);
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", b)), 0, prnMsg, 0 + 2, 2);
        System.arraycopy(new byte[]{0x00, 0x00}, 0, prnMsg, 0 + 2 + 2, 2);

        buff = new PrintBuff(prnMsg, data);
        return buff;
    }

    /**
     * The count is narrowed to a byte, so values above 127 wrap: 200 becomes -56.
     */
    public boolean takePaperLine(int b) throws SDKException {
        return CmdPrinter.getInstance().movePaper((byte) 0x4c, (byte) b);
    }

    /**
     * Same as takePaperLine but with command byte 0x42 instead of 0x4c.
     */
    public boolean takeBackPaperLine(int b) throws SDKException {
        return CmdPrinter.getInstance().movePaper((byte) 0x42, (byte) b);
    }

    /**
     * No range check is made.
     */
    public void setLineSpace(int space) {
        lineSpaceing = space;
    }


    /**
     * Accepts 0 to 336 inclusive and keeps the old value otherwise.
     */
    public boolean setWordSpacing(int wordSpacing) {
        if ((wordSpacing >= 0) && (wordSpacing <= 336)) {
            this.wordSpacing = wordSpacing;
            return true;
        }
        return false;
    }

    /**
     * Levels 8 to 15 are accepted but clamped to 7: 12 becomes 7, and on a "GY" board with the
     * battery at 85 it becomes 2. The parameter is sent twice; a failure of the first send is only
     * logged, and the second send decides the return value or exception.
     */
    public boolean setPrintConcentration(int concentration) throws SDKException {
        if (concentration < 0 || concentration > 15) {
            throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
        }
        if (concentration > 7)
            concentration = 7;
        PrinterParameter printerParameter = new PrinterParameter();
        printerParameter.parameterType = 7;// gray level
        printerParameter.parameterNumber = concentration;
        // high-current devices are limited to level 2 while the battery is at 80% or more
        if (isHighVol()) {
            // If the capacity text does not parse, the exception is logged and the requested level
            // stays in place.
            String capache = FileUtils.readFile2String("/sys/class/power_supply/battery/capacity", "UTF-8");
            try {
                if (!StringUtil.isEmpty(capache) && Integer.valueOf(capache) >= 80 && printerParameter.parameterNumber > 2) {
                    printerParameter.parameterNumber = 2;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            CmdPrinter.getInstance().setPrinterParameter(printerParameter);
        } catch (SDKException e1) {
            e1.printStackTrace();
        }
        return CmdPrinter.getInstance().setPrinterParameter(printerParameter);
    }

    /**
     * Read when an image is converted, so queued blocks are unaffected; queued text uses the value
     * in force when it is flushed.
     */
    public void setReverse(boolean isReverse) {
        reverse = isReverse;
    }

    /**
     * Read in getDrawBitmap at flush time, not when text is appended.
     */
    public void setInversion(boolean isReverse) {
        isInversion = isReverse;
    }

    /**
     * Result codes returned by the append methods.
     */
    public static final int APPEND_RESULT_SUCCESS = 0;
    public static final int APPEND_RESULT_IMAGE_DATA_NULL = -1;
    public static final int APPEND_RESULT_WIDTH_OVERFLOW = -2;

    /**
     * Wider bitmaps are scaled to 384 dots by BitmapUtils.ratio and then placed at x 0 with
     * threshold 200. Pending text is flushed by the overload this delegates to.
     */
    public int appendImage(Bitmap bit) {
        if (bit == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        Bitmap scaled = bit;
        if (bit.getWidth() > BITMAP_MAX_WIDTH) {
            scaled = com.evretec.smartposapi.printer.BitmapUtils.ratio(bit, BITMAP_MAX_WIDTH, 0);
        }
        return appendImage(0, scaled.getWidth(), scaled.getHeight(), scaled);
    }

    /**
     * Flushes pending text, then converts with threshold 200. Each array returned by drawPxPonit
     * becomes one block with the full paper width in its header. The last block's height is h %
     * 32, or 32 when h divides evenly: h=100 gives blocks of 32, 32, 32 and 4 rows.
     */
    public int appendImage(int pixelPoint, final int w, final int h, final Bitmap bit) {
        parstTextToBitmap();
        if (bit == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        // Example: a 300-dot image at offset 100 needs 400 dots and is rejected.
        if ((w + pixelPoint) > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        final int printLimit = 32; // rows per print block
        // The listener does nothing; only the returned arrays are used.
        byte[][] datas = com.evretec.smartposapi.printer.BitmapUtils.drawPxPonit(bit, w, h, pixelPoint, reverse, 200, new BitmapUtils.DrawPxListener() {

            @Override
            public void getPxData(byte[] data, int width) {
            }
        });
        int line = h % printLimit; // rows in the last block
        for (int i = 0; i < datas.length; i++) {
            // Only the last block can be shorter than 32 rows.
            if (i == (datas.length - 1)) {
                if (line > 0) {
                    buffs.add(new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, line), datas[i]));
                    continue;
                }
                buffs.add(new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, printLimit), datas[i]));
                continue;
            }
            buffs.add(new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, printLimit), datas[i]));
        }

        return APPEND_RESULT_SUCCESS;
    }

    /**
     * The list is cleared before appendImage because appendImage calls back into this method; with
     * the list still filled, it would render the same text again without end.
     */
    private void parstTextToBitmap() {
        if (textEntities != null && textEntities.size() > 0) {
            // All queued entities become one bitmap, and getDrawBitmap returns null if rotation
            // runs out of memory, which appendImage reports as IMAGE_DATA_NULL.
            Bitmap bitmap = getDrawBitmap(parseTextEntities(textEntities));
            textEntities.clear();
            appendImage(bitmap);
        }
    }

    /**
     * Same as the four-argument overload, except that the caller chooses the threshold level
     * passed to drawPxPonit.
     */
    public int appendImage(int pixelPoint, final int w, final int h, final Bitmap bit, int level) {
        Log.d(TAG, "width =" + w + " height = " + h);
        parstTextToBitmap();
        if (bit == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        if ((w + pixelPoint) > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }

        final int printLimit = 32; // rows per print block
        byte[][] datas = com.evretec.smartposapi.printer.BitmapUtils.drawPxPonit(bit, w, h, pixelPoint, reverse, level, new BitmapUtils.DrawPxListener() {

            @Override
            public void getPxData(byte[] data, int width) {
            }
        });
        int line = h % printLimit; // rows in the last block

        //打印数据处理
        for (int i = 0; i < datas.length; i++) {
            // Header heights follow the same rule as the four-argument overload.
            if (i == (datas.length - 1)) {
                if (line > 0) {
                    buffs.add(new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, line), datas[i]));
                    continue;
                }
                buffs.add(new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, printLimit), datas[i]));
                continue;
            }
            buffs.add(new PrintBuff(getPrintTitle(BITMAP_MAX_WIDTH, printLimit), datas[i]));
        }

        return APPEND_RESULT_SUCCESS;
    }

    // header: full paper width and block height as 4-digit BCD, followed by two zero bytes
    private byte[] getPrintTitle(int width, int height) {
        byte prnMsg[] = new byte[6];
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", BITMAP_MAX_WIDTH)), 0, prnMsg, 0, 2);
        System.arraycopy(BCDDecode.str2Bcd(String.format(Locale.US, "%04d", height)), 0, prnMsg, 0 + 2, 2);
        System.arraycopy(new byte[]{0x00, 0x00}, 0, prnMsg, 0 + 2 + 2, 2);
        return prnMsg;
    }

    /**
     * Wider bitmaps are first scaled to 384 dots. LEFT gives offset 0, CENTER half the free space,
     * and any other value the whole free space, which puts the image against the right edge; a
     * 200-dot image centred starts at (384-200)/2 = 92. Conversion uses imageGreyVal.
     */
    public int appendImage(Bitmap bit, Align align) {
        if (bit == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        if (bit.getWidth() > BITMAP_MAX_WIDTH) {
            bit = com.evretec.smartposapi.printer.BitmapUtils.ratio(bit, BITMAP_MAX_WIDTH, 0);
        }
        int pixelPointAlign = BITMAP_MAX_WIDTH - bit.getWidth();
        if (align == Align.CENTER) {
            pixelPointAlign = pixelPointAlign / 2;
        }
        if (align == Align.LEFT) {
            pixelPointAlign = 0;
        }
        return appendImage(pixelPointAlign, bit.getWidth(), bit.getHeight(), bit, imageGreyVal);
    }

    /**
     * Sent straight to the printer without touching the queue; the length is LLVAR-encoded and the
     * content GBK-encoded.
     */
    public PrintRespCode printDimensionalBarCode(int version, int ecPoint, int pixPoint, int lengthPoint, String barcode) throws SDKException {
        return CmdPrinter.getInstance().printDimensionalBarCode(version, ecPoint, LengthUtil.len2LLVAR(pixPoint), lengthPoint, StringUtil.str2bytesGBK(barcode));
    }

    /**
     * Renders CODE_128 at module width 1, then widens it if the requested width allows a whole
     * multiple. The result is appended at pixelPoint and everything queued is printed, earlier
     * content included. errorDectLeve is not read.
     */
    public PrintRespCode printBarCode(int w, int h, int pixelPoint, int errorDectLeve, String barcode) {
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, w, h, barcodeFormat, 1);
        if (bitmap == null) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        // Integer division: requested width 300 and natural width 130 give 2, so the code is
        // regenerated at twice the module width; 250 would give 1 and keep it.
        int crlevel = w / bitmap.getWidth();
        if (crlevel > 1) {
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, w, h, barcodeFormat, crlevel);
        }

        int resultCode = appendImage(pixelPoint, bitmap.getWidth(), bitmap.getHeight(), bitmap);
        if (resultCode == APPEND_RESULT_SUCCESS) {
            // Sends the whole queue, not just this barcode.
            return startPrint();
        }
        if (resultCode == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        if (resultCode == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        return PrintRespCode.print_Unknow;
    }

    /**
     * Appends the generated QR bitmap at pixelPoint with threshold 200 and then prints the whole
     * queue.
     */
    public PrintRespCode printQrCode(int w, int h, int pixelPoint, String barcode) {
        Bitmap bitmap = GraphicsCodeUtils.generateQRCode(barcode, w, h);
        int resultCode = appendImage(pixelPoint, bitmap.getWidth(), bitmap.getHeight(), bitmap);
        if (resultCode == APPEND_RESULT_SUCCESS) {
            return startPrint();
        }
        if (resultCode == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        if (resultCode == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        return PrintRespCode.print_Unknow;
    }

    /**
     * Same sizing as printBarCode, but queued with threshold 128 instead of printed.
     */
    public int appendBarCode(int w, int h, int pixelPoint, int errorDectLeve, String barcode) {
        parstTextToBitmap();
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, w, h, BarcodeFormat.CODE_128, 1);
        if (bitmap == null) {
            // A failed first render is reported as width overflow.
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int crlevel = w / bitmap.getWidth();
        if (crlevel > 1) {
            bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(barcode, w, h, BarcodeFormat.CODE_128, crlevel);
        }
        if (bitmap == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        return appendImage(pixelPoint, bitmap.getWidth(), bitmap.getHeight(), bitmap, 128);
    }


    /**
     * errorLevel is not read; the call delegates with CODE_128.
     */
    public int appendBarCodeByPixel(int pixelPoint, int height, int offset, int errorLevel, String contents) {
        return appendBarCodeByPixel(pixelPoint, height, offset, BarcodeFormat.CODE_128, contents);
    }


    /**
     * pixelPoint is used as the module width, and the bar may use the 384 dots left after offset;
     * a null bitmap is reported as width overflow. Threshold 128.
     */
    public int appendBarCodeByPixel(int pixelPoint, int height, int offset, BarcodeFormat format, String contents) {
        parstTextToBitmap();
        Bitmap bitmap = GraphicsCodeUtils.CreateOneDCodeByPixel(contents, BITMAP_MAX_WIDTH - offset, height, format, pixelPoint);
        if (bitmap == null) {
            Log.e("width out of bounds");
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        return appendImage(offset, bitmap.getWidth(), bitmap.getHeight(), bitmap, 128);
    }

    /**
     * Adds the human readable text above (1), below (2) or on both sides (3) of the barcode.
     */
    private Bitmap addHri(int hri_Pos, String contents, Bitmap b) {
        int w = b.getWidth();
        int h = b.getHeight();
        int hri_size = (w - 30) / contents.length() * 2;
        if (hri_size >= 24) {
            hri_size = 24;
        }
        if (hri_Pos > 3 || hri_Pos < 1) {
            return b;
        }
        int barY = 0;
        // The bar keeps its own height, plus text size plus a 7-pixel gap; position 3 adds a
        // second text band and gap. With h 80 and size 24, positions 1 and 2 give 111 rows and
        // position 3 gives 142.
        int textH = h + hri_size + 7;
        if (hri_Pos == 3) {
            textH = textH + hri_size;
            textH += 7;
        }
        Bitmap bit = Bitmap.createBitmap(w, textH, Bitmap.Config.RGB_565);
        // RGB_565 has no alpha, so the canvas starts fully white.
        bit.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(bit);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(hri_size);
        paint.setStyle(Paint.Style.FILL);
        float textW = paint.measureText(contents);
        // The text is centred horizontally; text wider than the bar gets a negative x and is
        // clipped on both sides.
        float pos = (w - textW) / 2;
        switch (hri_Pos) {
            case 2: {
                // Below the bar: the bar stays at the top and the baseline sits one text size
                // under its bottom edge.
                canvas.drawText(contents, pos, h + hri_size, paint);
                barY = 0;
                break;
            }
            case 1: {
                // Above the bar: the bar moves down by the text band, and the text baseline is 7
                // pixels above the bar's top.
                barY = hri_size + 7;
                canvas.drawText(contents, pos, barY - 7, paint);
                break;
            }
            case 3: {
                barY = hri_size + 7;
                canvas.drawText(contents, pos, hri_size, paint);
                // Both sides: one baseline at the top band, the other one text size below the bar,
                // which spans size+7 to h+size+7.
                canvas.drawText(contents, pos, h + 2 * hri_size + 7, paint);
                break;
            }
            default:
                break;
        }
        Paint paintb = new Paint();
        paintb.setColor(Color.BLACK);
        // The bar is drawn last, at the offset chosen for the position.
        canvas.drawBitmap(b, 0, barY, paintb);
        return bit;
    }

    /**
     * Same widening rule as printBarCode, then HRI text, then appended at pixelPoint with
     * threshold 200. The first render is not null-checked, so a failed render throws when its
     * width is read.
     */
    public int appendBarCode(int pixPoint, int h, int pixelPoint, int errorDectLeve, int hri_Pos,
                             String info) {
        parstTextToBitmap();
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, pixPoint, h, barcodeFormat, 1);
        int crlevel = pixPoint / b.getWidth();
        if (crlevel > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, pixPoint, h, barcodeFormat, crlevel);
        }
        b = addHri(hri_Pos, info, b);
        return appendImage(pixelPoint, b.getWidth(), b.getHeight(), b);
    }

    /**
     * Same as the previous overload, but the caller chooses the threshold.
     */
    public int appendBarCode(int pixPoint, int h, int pixelPoint, int errorDectLeve, int hri_Pos, String info, int level) {
        parstTextToBitmap();
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, pixPoint, h, barcodeFormat, 1);
        int crlevel = pixPoint / b.getWidth();
        if (crlevel > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, pixPoint, h, barcodeFormat, crlevel);
        }
        b = addHri(hri_Pos, info, b);
        return appendImage(pixelPoint, b.getWidth(), b.getHeight(), b, level);
    }

    /**
     * pixelPoint is the module width and the bar may use the full 384 dots; HRI text is added, the
     * result is placed by align, and the whole queue is printed.
     */
    public PrintRespCode printBarCodeWithContentByPixel(int pixelPoint, int barcodeHeight, Align align, int errorDectLeve, int hri_Pos, String info) {
        parstTextToBitmap();

        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, BITMAP_MAX_WIDTH, barcodeHeight,
                BarcodeFormat.CODE_128, pixelPoint);

        if (b == null) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }

        b = addHri(hri_Pos, info, b);

        int resultCode = appendImage(b, align);

        if (resultCode == APPEND_RESULT_SUCCESS) {
            return startPrint();
        }
        if (resultCode == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        if (resultCode == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        return PrintRespCode.print_Unknow;
    }

    /**
     * Same sizing and HRI steps as appendBarCode, placed by align and then printed along with
     * everything already queued.
     */
    public PrintRespCode printBarCodeWithContent(int pixPoint, int h, Align align, int errorDectLeve, int hri_Pos, String info) {
        parstTextToBitmap();
        BarcodeFormat barcodeFormat = BarcodeFormat.CODE_128;
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, pixPoint, h, barcodeFormat, 1);
        if (b == null) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        int crlevel = pixPoint / b.getWidth();
        if (crlevel > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, pixPoint, h, barcodeFormat, crlevel);
        }
        b = addHri(hri_Pos, info, b);
        int resultCode = appendImage(b, align);
        if (resultCode == APPEND_RESULT_SUCCESS) {
            return startPrint();
        }
        if (resultCode == APPEND_RESULT_WIDTH_OVERFLOW) {
            return PrintRespCode.Printer_Bitmap_TooWide;
        }
        if (resultCode == APPEND_RESULT_IMAGE_DATA_NULL) {
            return PrintRespCode.Print_NO_CONTENT;
        }
        return PrintRespCode.print_Unknow;
    }

    /**
     * Same steps as printBarCodeWithContent but for any format, queued rather than printed; a
     * failed first render is reported as IMAGE_DATA_NULL.
     */
    public int appendBarCodeWithContent(int pixPoint, int h, Align align, BarcodeFormat format, int hri_Pos, String info) {
        parstTextToBitmap();
        Bitmap b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, pixPoint, h, format, 1);
        if (b == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        int crlevel = pixPoint / b.getWidth();
        if (crlevel > 1) {
            b = GraphicsCodeUtils.CreateOneDCodeByPixel(info, pixPoint, h, format, crlevel);
        }
        b = addHri(hri_Pos, info, b);
        return appendImage(b, align);
    }

    /**
     * Generated through Create2DCode with CODE_128 and 3 as its last argument. When the requested
     * width is at least twice the result, ratio2 stretches only the width to the whole multiple,
     * keeping the height.
     */
    public int appendBarCode(int w, int h, Align align, int errorCorrectionLevel, String barcode) {
        Bitmap bitmap = GraphicsCodeUtils.Create2DCode(barcode, BarcodeFormat.CODE_128,
                w, h, 3);
        if (bitmap == null) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int crlevel = w / bitmap.getWidth();
        if (crlevel > 1) {
            bitmap = BitmapUtils.ratio2(bitmap, crlevel * bitmap.getWidth(), bitmap.getHeight());
        }
        return appendImage(bitmap, align);
    }

    /**
     * Encodes as PNG; for this lossless format Android ignores the quality value.
     */
    private static byte[] Bitmap2Bytes(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public int appendBarCodeByPixel(int pixelPoint, int height, Align align, int errorLevel, String contents) {
        return appendBarCodeByPixel(pixelPoint, height, align, BarcodeFormat.CODE_128, contents);
    }

    /**
     * Draws at the module width pixelPoint within 384 dots and places the result by align; a null
     * render comes back as IMAGE_DATA_NULL.
     */
    public int appendBarCodeByPixel(int pixelPoint, int height, Align align, BarcodeFormat format, String contents) {
        Log.d("tag", "pixelPoint:" + pixelPoint + "  barcode:" + contents);
        return appendImage(GraphicsCodeUtils.CreateOneDCodeByPixel(contents, BITMAP_MAX_WIDTH, height, format, pixelPoint), align);
    }

    /**
     * Uses error correction level 2 by default.
     */
    public int appendQrCode(int w, int h, int pixelPoint, String barcode) {
        return appendQrCode(w, h, pixelPoint, barcode, 2);
    }

    /**
     * Flushes pending text, then appends the QR bitmap at pixelPoint with threshold 200; the
     * bitmap is not null-checked.
     */
    public int appendQrCode(int w, int h, int pixelPoint, String barcode, int errorCorrectionLevel) {
        parstTextToBitmap();
        Bitmap bitmap = GraphicsCodeUtils.Create2DCode(barcode, BarcodeFormat.QR_CODE,
                w, h, errorCorrectionLevel);
        return appendImage(pixelPoint, bitmap.getWidth(), bitmap.getHeight(), bitmap);
    }

    /**
     * These values match the HRI positions in addHri: 1 above, 2 below, 3 both, 0 none.
     */
    public static final int CONTENT_TYPR_NONE = 0;
    public static final int CONTENT_TYPR_UP = 1;
    public static final int CONTENT_TYPR_DOWN = 2;
    public static final int CONTENT_TYPR_UP_DOWM = 3;

    /**
     * Lays out one 384-dot row: a left text column as wide as leftOffset, the QR code, and a right
     * text column taking the rest. leftColumns and rightColumn act as pixel padding. Text taller
     * than the QR code is rejected with the width-overflow code. The composite goes through
     * appendImage(Bitmap), which flushes earlier queued text before it.
     */
    public int appendQrCodeWithText(QrCodeEntity qrCodeEntity, TextEntity leftTextEntity, int leftColumns, TextEntity rightTextEntity, int rightColumn, Align align) {
        if (qrCodeEntity == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        if (qrCodeEntity.leftOffset + qrCodeEntity.width > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        int leftColumnWidth = qrCodeEntity.leftOffset;
        // Example: offset 150 and QR width 150 leave 384-150-150 = 84 dots for the right column.
        int rightColumnWidth = BITMAP_MAX_WIDTH - leftColumnWidth - qrCodeEntity.width;

        Bitmap leftBitmap = null;
        Bitmap qerBitmap = null;
        Bitmap rightBitmap = null;
        List<TextEntity> entities = new ArrayList<TextEntity>();

        // A null result is simply not drawn at the QR position.
        qerBitmap = GraphicsCodeUtils.Create2DCode(qrCodeEntity.barcode, BarcodeFormat.QR_CODE,
                qrCodeEntity.width, qrCodeEntity.height, qrCodeEntity.errorCorrectionLevel);

        if (leftTextEntity != null && leftColumnWidth > 0) {
            // Padding wider than the column is rejected.
            if (leftColumns > leftColumnWidth) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
            entities.add(leftTextEntity);
            int textW = 0;
            if (leftTextEntity.getAlign() == Align.CENTER) {
                // Centred text is padded on both sides: column 150 with padding 10 leaves 130
                // dots.
                textW = leftColumnWidth - leftColumns * 2;
                if (textW < 0) {
                    return APPEND_RESULT_WIDTH_OVERFLOW;
                }
            } else {
                textW = leftColumnWidth - leftColumns;
            }
            // Rendered with the current wordSpacing, lineSpaceing and isInversion, just like
            // queued text.
            List<PrintLine> lines = parseTextEntities(entities, textW);
            leftBitmap = getDrawBitmap(lines, textW);
            entities.clear();
            if (leftBitmap.getHeight() > qrCodeEntity.height) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
        }

        if (rightTextEntity != null && rightColumnWidth > 0) {
            if (rightColumn > rightColumnWidth) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
            entities.add(rightTextEntity);
            int textW = 0;
            if (rightTextEntity.getAlign() == Align.CENTER) {
                textW = rightColumnWidth - rightColumn * 2;
                if (textW < 0) {
                    return APPEND_RESULT_WIDTH_OVERFLOW;
                }
            } else {
                textW = rightColumnWidth - rightColumn;
            }
            List<PrintLine> lines = parseTextEntities(entities, textW);
            rightBitmap = getDrawBitmap(lines, textW);
            entities.clear();
            if (rightBitmap.getHeight() > qrCodeEntity.height) {
                return APPEND_RESULT_WIDTH_OVERFLOW;
            }
        }

        // Same height as the QR code, cleared to white before drawing.
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_MAX_WIDTH, qrCodeEntity.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);
        if (leftBitmap != null) {
            float top = 0;
            // align places the text vertically: TOP at 0, BOTTOM flush with the QR bottom,
            // anything else centred.
            if (align == Align.TOP) {
                top = 0;
                // LEFT and CENTER text is shifted right by the padding; other alignments start at
                // the column edge.
                if (leftTextEntity.getAlign() == Align.LEFT
                        || leftTextEntity.getAlign() == Align.CENTER) {
                    canvas.drawBitmap(leftBitmap, leftColumns, top, null);
                } else {
                    canvas.drawBitmap(leftBitmap, 0, top, null);
                }
            } else if (align == Align.BOTTOM) {
                top = qrCodeEntity.height - leftBitmap.getHeight();
                if (leftTextEntity.getAlign() == Align.LEFT
                        || leftTextEntity.getAlign() == Align.CENTER) {
                    canvas.drawBitmap(leftBitmap, leftColumns, top, null);
                } else {
                    canvas.drawBitmap(leftBitmap, 0, top, null);
                }
            } else {
                top = (qrCodeEntity.height - leftBitmap.getHeight()) / 2;
                if (leftTextEntity.getAlign() == Align.LEFT
                        || leftTextEntity.getAlign() == Align.CENTER) {
                    canvas.drawBitmap(leftBitmap, leftColumns, top, null);
                } else {
                    canvas.drawBitmap(leftBitmap, 0, top, null);
                }
            }
        }

        if (qerBitmap != null) {
            canvas.drawBitmap(qerBitmap, leftColumnWidth, 0, null);
        }

        if (rightBitmap != null) {
            float top = 0;
            if (align == Align.TOP) {
                top = 0;
                if (rightTextEntity.getAlign() == Align.LEFT
                        || rightTextEntity.getAlign() == Align.CENTER) {
                    // The right column starts just past the QR code, plus the padding for LEFT and
                    // CENTER text.
                    canvas.drawBitmap(rightBitmap, leftColumnWidth + qrCodeEntity.width + rightColumn, top, null);
                } else {
                    canvas.drawBitmap(rightBitmap, leftColumnWidth + qrCodeEntity.width, top, null);
                }
            } else if (align == Align.BOTTOM) {
                top = qrCodeEntity.height - rightBitmap.getHeight();
                if (rightTextEntity.getAlign() == Align.LEFT
                        || rightTextEntity.getAlign() == Align.CENTER) {
                    canvas.drawBitmap(rightBitmap, leftColumnWidth + qrCodeEntity.width + rightColumn, top, null);
                } else {
                    canvas.drawBitmap(rightBitmap, leftColumnWidth + qrCodeEntity.width, top, null);
                }
            } else {
                top = (qrCodeEntity.height - rightBitmap.getHeight()) / 2;
                if (rightTextEntity.getAlign() == Align.LEFT
                        || rightTextEntity.getAlign() == Align.CENTER) {
                    canvas.drawBitmap(rightBitmap, leftColumnWidth + qrCodeEntity.width + rightColumn, top, null);
                } else {
                    canvas.drawBitmap(rightBitmap, leftColumnWidth + qrCodeEntity.width, top, null);
                }
            }
        }
        // Threshold 200, full width, offset 0.
        return appendImage(bitmap);
    }

    /**
     * Places the codes left to right: each starts after the previous one plus its own leftOffset.
     * Two codes with offset 10 and width 150 need 320 dots and land at x 10 and 170. The row is as
     * tall as the tallest code, and align sets the vertical position within it.
     */
    public int appendQrCodes(List<QrCodeEntity> qrbeans, Align align) {
        if (qrbeans == null || qrbeans.size() == 0) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        Bitmap barcodeBitmap = null;
        List<Bitmap> barcodeBitmaps = new ArrayList<Bitmap>();
        int bw = 0;
        int bh = 0;
        for (QrCodeEntity qrCodeEntity : qrbeans) {
            barcodeBitmap = GraphicsCodeUtils.Create2DCode(qrCodeEntity.barcode, BarcodeFormat.QR_CODE,
                    qrCodeEntity.width, qrCodeEntity.height, qrCodeEntity.errorCorrectionLevel);
            barcodeBitmaps.add(barcodeBitmap);
            if (qrCodeEntity.height > bh) {
                bh = qrCodeEntity.height;
            }
            bw = bw + qrCodeEntity.leftOffset + qrCodeEntity.width;
        }
        // Checked only after every code has been generated.
        if (bw > BITMAP_MAX_WIDTH) {
            return APPEND_RESULT_WIDTH_OVERFLOW;
        }
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_MAX_WIDTH, bh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawRGB(255, 255, 255);

        if (align == Align.TOP) {
            float left = 0;
            for (int i = 0; i < qrbeans.size(); i++) {
                QrCodeEntity qrCodeEntity = qrbeans.get(i);
                barcodeBitmap = barcodeBitmaps.get(i);
                canvas.drawBitmap(barcodeBitmap, qrCodeEntity.leftOffset + left, 0, null);
                left = left + qrCodeEntity.leftOffset + qrCodeEntity.width;
            }
        } else if (align == Align.BOTTOM) {
            float left = 0;
            for (int i = 0; i < qrbeans.size(); i++) {
                QrCodeEntity qrCodeEntity = qrbeans.get(i);
                barcodeBitmap = barcodeBitmaps.get(i);
                float top = bh - qrCodeEntity.height;
                canvas.drawBitmap(barcodeBitmap, qrCodeEntity.leftOffset + left, top, null);
                left = left + qrCodeEntity.leftOffset + qrCodeEntity.width;
            }
        } else {
            float left = 0;
            for (int i = 0; i < qrbeans.size(); i++) {
                QrCodeEntity qrCodeEntity = qrbeans.get(i);
                barcodeBitmap = barcodeBitmaps.get(i);
                // The centring offset uses integer division, so an odd difference rounds down.
                float top = (bh - qrCodeEntity.height) / 2;
                canvas.drawBitmap(barcodeBitmap, qrCodeEntity.leftOffset + left, top, null);
                left = left + qrCodeEntity.leftOffset + qrCodeEntity.width;
            }
        }

        return appendImage(bitmap);
    }

    /**
     * Drops the resume blocks but leaves printerNoPaper set, so a following startPrint with an
     * empty queue returns Print_NO_CONTENT.
     */
    public void clearPaperLackPrintBuffer() {
        if (nopaperPrintBuffs != null) {
            nopaperPrintBuffs.clear();
        }
    }

    /**
     * Flushes pending text, then hands back the queued blocks and empties the queue, for later use
     * with startPrintBuffer.
     */
    public List<PrintBuff> getPrintBuffer() {
        parstTextToBitmap();
        List<PrintBuff> printBuffer = new ArrayList<>();
        if (buffs != null) {
            printBuffer.addAll(buffs);
            buffs.clear();
        }
        return printBuffer;
    }

    /**
     * Each round appends a centred counter without a newline, prints it with startPrint (whose
     * result is ignored), then sends buffer. The loop stops at the first failure of buffer and
     * otherwise repeats while elapsed time is within limitTime. It runs at least once, even for a
     * limit of 0, and the counter restarts at 1 on every call.
     */
    public PrintRespCode limitTimePrint(long limitTime, List<PrintBuff> buffer) {
        long time = System.currentTimeMillis();
        limitPrintNumber = 1;
        PrintRespCode code = null;
        do {
            TextEntity textEntity = new TextEntity("" + limitPrintNumber, FontLattice.SIXTEEN,
                    false, Align.CENTER);
            textEntity.setNewline(false);
            appendTextEntity2(textEntity);
            startPrint();
            code = startPrintBuffer(buffer);
            if (code != PrintRespCode.Print_Success) {
                return code;
            }
            limitPrintNumber++;
        } while ((System.currentTimeMillis() - time) <= limitTime);
        return code;
    }

    /**
     * Counter printed before each round of limitTimePrint.
     */
    private int limitPrintNumber = 0;
    /**
     * Set when startPrint hits paper lack; together with nopaperPrintBuffs it lets a later
     * empty-queue startPrint resume.
     */
    private boolean printerNoPaper = false;
    private List<PrintBuff> nopaperPrintBuffs = null;

    /**
     * Sends buffer as given without touching the queue or the paper-out state, and stops at the
     * first non-success code. An empty list returns null, and SDKException gives print_Unknow.
     */
    public PrintRespCode startPrintBuffer(List<PrintBuff> buffer) {
        PrintRespCode result = null;
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }

        if (buffer == null) {
            // Checked after the busy test, so a busy printer reports Printer_Busy even for null.
            throw new IllegalArgumentException("buffer is not null");
        }

        isBusy = true;

        byte cPage[] = new byte[8];
        Arrays.fill(cPage, (byte) 0xff);

        try {
            for (int i = 0; i < buffer.size(); i++) {
                result = CmdPrinter.getInstance().printData((byte) 0x4d, (byte) 0xff,
                        (byte) 0x00, buffer.get(i).prnMsg, cPage, buffer.get(i).prn);

                if (result != PrintRespCode.Print_Success) {
                    return result;
                }
            }

        } catch (SDKException e) {
            e.printStackTrace();
            result = PrintRespCode.print_Unknow;
        } finally {
            // Also runs on the early return inside the loop, so the flag is always released.
            isBusy = false;
        }

        return result;
    }

    /**
     * Writes a JPEG at quality 90 to the root of external storage under the given name, deleting
     * any existing file first. An IOException from the final close propagates to the caller.
     */
    public static void saveBitmap(Bitmap bitmap, String prntFileName) throws IOException {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dcmFile = new File(path + "/" + prntFileName);
        Log.i("123", dcmFile.getAbsolutePath());

        if (dcmFile.exists()) {
            dcmFile.delete();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(dcmFile);
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos)) {
                fos.flush();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }


    /**
     * Flushes text, refuses when busy, then takes a snapshot of the queue and empties it. With
     * nothing queued, only blocks left by an earlier paper-out are sent. Any other failure loses
     * the snapshot.
     */
    public PrintRespCode startPrint() {
        parstTextToBitmap();
        PrintRespCode code = null;
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }

        if (!isBusy) {
            isBusy = true;
        }
        List<PrintBuff> printBuffs = new ArrayList<PrintBuff>();
        // Queue contents are moved into a local list so the queue is empty from here on, whatever
        // the outcome.
        printBuffs.addAll(buffs);
        buffs.clear();
        byte cPage[] = new byte[8];
        Arrays.fill(cPage, (byte) 0xff);
        try {
            if (printBuffs.size() <= 0) {
                // With an empty queue, only pending paper-out blocks can be printed; without them
                // there is nothing to do.
                if (printerNoPaper) {
                    if (nopaperPrintBuffs != null && nopaperPrintBuffs.size() > 0) {
                        // resume the content left over after running out of paper
                        printBuffs = nopaperPrintBuffs;
                    } else {
                        return PrintRespCode.Print_NO_CONTENT;
                    }
                } else {
                    return PrintRespCode.Print_NO_CONTENT;
                }
            } else {
                // New content replaces any pending resume data.
                printerNoPaper = false;
                if (nopaperPrintBuffs != null) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                }
            }
            int i = 0;
            for (i = 0; i < printBuffs.size(); i++) {
                // Each block goes out in its own command, in queue order.
                code = CmdPrinter.getInstance().printData((byte) 0x4d, (byte) 0xff,
                        (byte) 0x00, printBuffs.get(i).prnMsg, cPage, printBuffs.get(i).prn);
                if (code != PrintRespCode.Print_Success) {
                    if (code != PrintRespCode.Printer_PaperLack) {
                        i = 0;
                    }
                    break;
                }
            }
            // After a successful resume the pending state is cleared; printBuffs may be the same
            // list, and the finally block clears it anyway.
            if (code == PrintRespCode.Print_Success) {
                if (printerNoPaper) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                    printerNoPaper = false;
                }
            }
            if (code == PrintRespCode.Printer_PaperLack) {
                printerNoPaper = true;
                // A fresh list is needed because printBuffs may be the old nopaperPrintBuffs,
                // which the finally block clears.
                nopaperPrintBuffs = new ArrayList<>();
                // keep the last blocks sent before the paper ran out so they are printed again
                if (i > 1) {
                    // Example: paper lack at index 5 keeps blocks 3 to the end; lack at index 1
                    // keeps from 0, and at index 0 keeps everything.
                    i--;
                }
                if (i > 0) {
                    i--;
                }
                for (int j = i; j < printBuffs.size(); j++) {
                    nopaperPrintBuffs.add(printBuffs.get(j));
                }
            }
            // Codes other than success and paper lack return with the blocks discarded.
            return code;
        } catch (SDKException e) {
            e.printStackTrace();
            return PrintRespCode.print_Unknow;
        } finally {
            // The queue is cleared again here, so blocks appended by the methods called above
            // during sending are discarded too.
            printBuffs.clear();
            buffs.clear();
            isBusy = false;
        }
    }

    /**
     * Same flow as startPrint, plus a row count for usage records. For each successful block,
     * header bytes 2 and 3 are turned into hex digits and read as decimal: bytes 0x00 0x32 give
     * "0032", which is 32. The sum is recorded under tag even when printing stopped early.
     */
    public PrintRespCode startPrint(String tag) {

        parstTextToBitmap();
        PrintRespCode code = null;
        if (isBusy) {
            return PrintRespCode.Printer_Busy;
        }

        if (!isBusy) {
            isBusy = true;
        }
        List<PrintBuff> printBuffs = new ArrayList<PrintBuff>();
        printBuffs.addAll(buffs);
        buffs.clear();
        byte cPage[] = new byte[8];
        Arrays.fill(cPage, (byte) 0xff);
        try {
            if (printBuffs.size() <= 0) {
                if (printerNoPaper) {
                    if (nopaperPrintBuffs != null && nopaperPrintBuffs.size() > 0) {
                        printBuffs = nopaperPrintBuffs;
                    } else {
                        return PrintRespCode.Print_NO_CONTENT;
                    }
                } else {
                    return PrintRespCode.Print_NO_CONTENT;
                }
            } else {
                printerNoPaper = false;
                if (nopaperPrintBuffs != null) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                }
            }
            int i = 0;
            int printLen = 0;
            for (i = 0; i < printBuffs.size(); i++) {
                code = CmdPrinter.getInstance().printData((byte) 0x4d, (byte) 0xff,
                        (byte) 0x00, printBuffs.get(i).prnMsg, cPage, printBuffs.get(i).prn);
                if (code != PrintRespCode.Print_Success) {
                    if (code != PrintRespCode.Printer_PaperLack) {
                        i = 0;
                    }
                    break;
                } else {
                    Log.e("prnMsg =" + StringUtil.byte2HexStr(printBuffs.get(i).prnMsg));
                    // BCD bytes printed as hex show their decimal digits, which is why
                    // Integer.valueOf can read them.
                    printLen += Integer.valueOf(StringUtil.byte2HexStr(new byte[]{printBuffs.get(i).prnMsg[2], printBuffs.get(i).prnMsg[3]}));
                }

            }

            Log.e("printLen =" + printLen);
            // Recorded before the paper-out handling, counting only blocks that printed
            // successfully.
            recordPrintLen(tag, printLen);
            if (code == PrintRespCode.Print_Success) {
                if (printerNoPaper) {
                    nopaperPrintBuffs.clear();
                    nopaperPrintBuffs = null;
                    printerNoPaper = false;
                }
            }
            if (code == PrintRespCode.Printer_PaperLack) {
                printerNoPaper = true;
                nopaperPrintBuffs = new ArrayList<>();
                if (i > 1) {
                    i--;
                }
                if (i > 0) {
                    i--;
                }
                for (int j = i; j < printBuffs.size(); j++) {
                    nopaperPrintBuffs.add(printBuffs.get(j));
                }
            }
            return code;
        } catch (SDKException e) {
            e.printStackTrace();
            return PrintRespCode.print_Unknow;
        } finally {
            printBuffs.clear();
            buffs.clear();
            isBusy = false;
        }
    }

    /**
     * Nothing is recorded for an empty tag or a non-positive length; otherwise both the tag and
     * the running total "allPrintLen" grow by printLen.
     */
    private void recordPrintLen(String tag, int printLen) {
        if (TextUtils.isEmpty(tag) || printLen <= 0) {
            return;
        }
        UsageRecordManager.getInstance().addCount(tag, printLen);
        UsageRecordManager.getInstance().addCount("allPrintLen", printLen);
    }

    /**
     * Lays out at the full paper width.
     */
    private List<PrintLine> parseTextEntities(List<TextEntity> textEntities) {
        return parseTextEntities(textEntities, BITMAP_MAX_WIDTH);
    }

    /**
     * Splits entities into lines no wider than maxWidth. Each PrintLine's text, strings, codePoints,
     * paints, charWidths and lineThroughs are parallel, one entry per code point. The result always
     * holds at least one line, even for an empty list.
     */
    private List<PrintLine> parseTextEntities(List<TextEntity> textEntities, int maxWidth) {
        List<PrintLine> list = new ArrayList<>();
        PrintLine printLine = new PrintLine();
        list.add(printLine);
        int lineNumber = 0;
        float w = 0;
        for (int i = 0; i < textEntities.size(); i++) {
            TextEntity textEntity = textEntities.get(i);

            // Each entity overwrites the offset and lineBreak of the line it starts on, so when
            // several entities share a line the last one wins.
            list.get(lineNumber).offset = textEntity.getOffset();
            list.get(lineNumber).lineBreak = textEntity.isLineBreak();

            // The newline flag only adds a line between entities; after the last one it is
            // ignored.
            boolean lineFeed = textEntity.isNewline();
            final String text = textEntity.getText();
            float mhieght = textEntity.getMultipleHeight();
            float mweight = textEntity.getMultipleWidth();
            float emweight = textEntity.getEngMultipeWidth();
            float mehieght = textEntity.getEngMultipeHeight();

            int size = parseTextSize(textEntity.getFontsize());
            int sizee = parseTextSize(textEntity.getEngfontsize());

            // Non-Latin glyphs use font size times height multiple, with horizontal scale
            // width/height multiple: size 24, height 2, width 1 gives 48 px at scale 0.5.
            int px = (int) (size * mhieght);
            float zscale = (float) (1.0 / mhieght * mweight);

            int codePoint;
            // Steps by code point so surrogate pairs are measured as one glyph.
            for (int index = 0; index < text.length(); index += Character.charCount(codePoint)) {
                // A new Paint per character because getDrawBitmap restyles from each stored paint.
                Paint paint = new Paint();
                paint.setFakeBoldText(textEntity.isBoldFont());
                paint.setUnderlineText(textEntity.isUnderLined());
                paint.setTextSkewX(textEntity.isItalic() ? (float) (-0.25) : paint.getTextSkewX());
                codePoint = text.codePointAt(index);
                char c = text.charAt(index);
                int persize = px;
                float scale = zscale;

                // Code points below 255 use the English typeface, size and multiples; all others
                // use the Chinese ones.
                if (codePoint < 255) {
                    if (textEntity.getEngFontTypeface() == null) {
                        paint.setTypeface(getFontTypeFace(textEntity.getEngFontType(), true));
                    } else {
                        paint.setTypeface(textEntity.getEngFontTypeface());
                    }

                    // A dot is drawn in the default typeface and its width is widened by two
                    // getCode2Eoffset amounts below.
                    if (codePoint == '.') {
                        paint.setTypeface(Typeface.DEFAULT);
                    }

                    float escale = (float) (1.0 / mehieght * emweight);
                    persize = (int) (sizee * mehieght);
                    paint.setTextSize(persize);
                    paint.setTextScaleX(escale);
                } else {
                    if (textEntity.getChnFontTypeface() == null) {
                        paint.setTypeface(getFontTypeFace(textEntity.getChnFontType(), false));
                    } else {
                        paint.setTypeface(textEntity.getChnFontTypeface());
                    }
                    paint.setTextSize(persize);
                    paint.setTextScaleX(scale);
                }

                float width = paint.measureText(new String(Character.toChars(codePoint)));

                if (codePoint == '.') {
                    float width2 = getCode2Eoffset(paint);
                    width = width + width2 + width2;
                }

                // A line feed starts a new line and is not stored.
                if (codePoint == 10) {
                    list.add(new PrintLine());
                    lineNumber++;
                    w = 0;
                } else {
                    // a carriage return is measured as a space
                    if (codePoint == 13) {
                        codePoint = 20;
                        width = paint.measureText(String.valueOf(" "));
                    }

                    // Set per character, so the last entity placed on a line decides its
                    // alignment.
                    list.get(lineNumber).align = textEntity.getAlign();
                    list.get(lineNumber).text.append(c);
                    list.get(lineNumber).strings.add(new String(Character.toChars(text.codePointAt(index))));
                    list.get(lineNumber).codePoints.add(codePoint);
                    // wordSpacing is counted after every character, including the last.
                    w = w + wordSpacing + width;
                    list.get(lineNumber).lineWidth = w;
                    list.get(lineNumber).fontSize = persize;
                    list.get(lineNumber).charWidths.add(width);
                    list.get(lineNumber).paints.add(paint);
                    list.get(lineNumber).lineThroughs.add(textEntity.getLineThrough());

                    // Example at 384 dots, 24-dot glyphs and no word spacing: 16 characters fill
                    // exactly 384, which is not more, so the 17th wraps. With autoTrunc the rest
                    // of this entity is dropped and the next entity continues on the same line.
                    if (w > maxWidth) {
                        // the character does not fit: move it to a new line or truncate
                        list.get(lineNumber).text.deleteCharAt(list.get(lineNumber).text.length() - 1);
                        list.get(lineNumber).paints.remove(list.get(lineNumber).paints.size() - 1);
                        list.get(lineNumber).codePoints.remove(list.get(lineNumber).codePoints.size() - 1);
                        list.get(lineNumber).charWidths.remove(list.get(lineNumber).charWidths.size() - 1);
                        list.get(lineNumber).lineWidth = list.get(lineNumber).lineWidth - width;
                        if (textEntity.isAutoTrunc()) {
                            break;
                        }
                        list.add(new PrintLine());
                        lineNumber++;
                        // The moved character opens the new line, so w restarts from its width.
                        w = width + wordSpacing;
                        list.get(lineNumber).lineWidth = w;
                        list.get(lineNumber).align = textEntity.getAlign();
                        list.get(lineNumber).text.append(c);
                        list.get(lineNumber).strings.add(new String(Character.toChars(text.codePointAt(index))));
                        list.get(lineNumber).codePoints.add(codePoint);
                        list.get(lineNumber).fontSize = persize;
                        list.get(lineNumber).charWidths.add(width);
                        list.get(lineNumber).paints.add(paint);
                        list.get(lineNumber).lineThroughs.add(textEntity.getLineThrough());
                    }
                }
            }

            // Skipped for the last entity so no empty trailing line is added.
            if (lineFeed && i < textEntities.size() - 1) {
                list.add(new PrintLine());
                lineNumber++;
                w = 0;
                continue;
            }
        }
        return list;
    }

    /**
     * True for the Arabic block U+0600–06FF, the supplement U+0750–077F and extended-A
     * U+08A0–08FF.
     */
    private boolean isArabic(final int codePoint) {
        int arabic_start = new String(("\u0600")).codePointAt(0),
                arabic_end = new String(("\u06FF")).codePointAt(0),
                arabic_support_start = new String("\u0750").codePointAt(0),
                arabic_support_end = new String("\u077F").codePointAt(0),
                arabic_exts_start = new String(("\u08A0")).codePointAt(0),
                arabic_exts_end = new String(("\u08FF")).codePointAt(0);
        return codePoint >= arabic_start && codePoint <= arabic_end
                || codePoint >= arabic_support_start && codePoint <= arabic_support_end
                || codePoint >= arabic_exts_start && codePoint <= arabic_exts_end;
    }

    /**
     * Draws at the full paper width.
     */
    private Bitmap getDrawBitmap(List<PrintLine> lines) {
        return getDrawBitmap(lines, BITMAP_MAX_WIDTH);
    }

    /**
     * The first pass finds each row's height as its largest text size. An empty line reuses the
     * previous height, or 24 at the start, and a line with lineBreak false raises the previous row
     * instead of adding one. The bitmap height is the sum of height plus lineSpaceing per row,
     * plus 5: rows of 24 and 48 with spacing 4 give 28+52+5 = 85.
     */
    private Bitmap getDrawBitmap(List<PrintLine> lines, int maxWidth) {
        int bitmapHeight = 0;
        List<Float> lineHeights = new ArrayList<Float>();
        float maxFontSize = 0f;
        int line = 0;
        // line heights: the largest font size of each line
        for (line = 0; line < lines.size(); line++) {
            PrintLine printLine = lines.get(line);
            if (printLine.text.length() == 0) {
                if (maxFontSize == 0) {
                    maxFontSize = 24;
                }
                lineHeights.add(maxFontSize);
                continue;
            }
            maxFontSize = printLine.lineBreak || lineHeights.isEmpty() ? 0 : lineHeights
                    .get(lineHeights.size() - 1);
            for (int i = 0; i < printLine.text.length(); i++) {
                maxFontSize = maxFontSize < printLine.paints.get(i).getTextSize() ? printLine.paints
                        .get(i).getTextSize() : maxFontSize;
            }
            if (!printLine.lineBreak && !lineHeights.isEmpty()) {
                lineHeights.set(lineHeights.size() - 1, maxFontSize);
                continue;
            }
            lineHeights.add(maxFontSize);
        }
        for (float floatHeight : lineHeights) {
            bitmapHeight = (int) (bitmapHeight + (floatHeight + lineSpaceing));
        }
        bitmapHeight += 5;
        Bitmap bit = Bitmap.createBitmap(maxWidth, bitmapHeight, Bitmap.Config.RGB_565);
        bit.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(bit);
        Paint paint = new Paint();
        float x = 0;
        float y = 0;
        int row = -1;
        // Sized for the first row so the space drawn for an empty line has a size.
        paint.setTextSize(lineHeights.get(0));
        for (line = 0; line < lines.size(); line++) {
            PrintLine printLine = lines.get(line);
            // The offset only matters for lines that are neither centred nor right-aligned.
            x = printLine.offset;
            if (printLine.align == Align.CENTER) {
                x = (maxWidth - printLine.lineWidth) / 2;
            }
            if (printLine.align == Align.RIGHT) {
                x = maxWidth - printLine.lineWidth;
            }
            // The row index moves for new rows, empty lines and the first line, matching how the
            // first pass added heights.
            if (printLine.lineBreak || printLine.text.length() == 0 || row < 0) {
                row++;
            }
            float lineHeight = lineHeights.get(row);
            // Baselines sit at the bottom of each row; continuation lines keep the previous
            // baseline.
            y += printLine.lineBreak || line == 0 ? lineHeight + lineSpaceing : 0;
            if (printLine.text.length() == 0) {
                Log.d(TAG, "000000000000000");
                canvas.drawText(" ", x, y, paint);
                continue;
            }
            boolean isArabic = false;
            for (int codePoint : printLine.codePoints) {
                if (isArabic(codePoint)) {
                    isArabic = true;
                    break;
                }
            }
            // Arabic text is drawn as a whole string
            if (isArabic) {
                // Drawn as one string so the glyphs can join, using the shared paint's current
                // typeface and size rather than per-character paints.
                float startEdge = printLine.offset;
                paint.setTextAlign(Paint.Align.LEFT);
                if (printLine.align == Align.CENTER) {
                    startEdge = (maxWidth - printLine.offset) / 2;
                    paint.setTextAlign(Paint.Align.CENTER);
                }
                if (printLine.align == Align.RIGHT) {
                    startEdge = maxWidth - printLine.offset;
                    paint.setTextAlign(Paint.Align.RIGHT);
                }
                canvas.drawText(printLine.text.toString(), startEdge, y, paint);
                continue;
            }
            for (int index = 0; index < printLine.text.length(); index++) {
                int lineTrough = printLine.lineThroughs.get(index);
                Paint textPaint = printLine.paints.get(index);

                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTypeface(textPaint.getTypeface());
                paint.setTextSize(textPaint.getTextSize());
                paint.setTextScaleX(textPaint.getTextScaleX());
                paint.setFakeBoldText(textPaint.isFakeBoldText());
                paint.setUnderlineText(textPaint.isUnderlineText());
                paint.setTextSkewX(textPaint.getTextSkewX());
                // A dot is shifted right by one offset, and the next character still starts at the
                // old x plus the dot's widened width.
                if (printLine.codePoints.get(index) < 255) {
                    if (printLine.codePoints.get(index) == '.') {
                        x += getCode2Eoffset(textPaint);
                    }
                }

                canvas.drawText(printLine.strings.get(index), x, y, paint);

                // The strike-through sits a third of the text size above the baseline and spans
                // the character's measured width.
                float baseY = y - textPaint.getTextSize() / 3;
                float startX = x;
                float stopX = 0;
                if (printLine.codePoints.get(index) == '.') {
                    stopX = (float) printLine.charWidths.get(index) - getCode2Eoffset(textPaint) + x;
                } else {
                    stopX = (float) printLine.charWidths.get(index) + x;
                }

                // 1: solid strike-through, 2: dashed strike-through
                if (lineTrough > 0) {
                    Paint lineTroughPaint = new Paint();
                    lineTroughPaint.setStyle(Paint.Style.FILL);
                    lineTroughPaint.setColor(Color.BLACK);
                    lineTroughPaint.setStrokeWidth(2);
                    if (lineTrough == 2) {
                        // Dashes of 4 pixels on and 2 off.
                        lineTroughPaint.setPathEffect(new DashPathEffect(new float[]{4, 2, 4, 2}, 0));
                    }
                    lineTroughPaint.setAntiAlias(true);
                    canvas.drawLine(startX, baseY, stopX, baseY, lineTroughPaint);
                }

                // The next character starts where this one's width ends.
                x = stopX;
            }
        }
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        // getDrawBitmap returns the result of adjustPhotoRotation, including its null on memory
        // failure.
        return adjustPhotoRotation(bit,
                isInversion == true ? 180 : 0);
    }

    /**
     * Rotates about the centre, which keeps the size for 0 and 180 degrees; returns null when
     * memory runs out.
     */
    private Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {

        Matrix m = new Matrix();
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2,
                (float) bm.getHeight() / 2);
        try {
            Bitmap bm1 = Bitmap
                    .createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m,
                            true);
            return bm1;

        } catch (OutOfMemoryError ex) {
            return null;

        }
    }

    // half the width difference of '.' between the default font and SimSun
    private float getCode2Eoffset(Paint textPaint) {
        // Side effect: the passed paint is switched to the default typeface; both callers pass a
        // dot's paint, which already uses it.
        textPaint.setTypeface(Typeface.DEFAULT);
        float w = textPaint.measureText(String.valueOf('.'));
        Paint tp = new Paint();
        tp.setTextSize(textPaint.getTextSize());
        tp.setTextScaleX(textPaint.getTextScaleX());
        tp.setTypeface(getFontTypeFace(FontType.SIMSUM, true));
        float ww = tp.measureText(String.valueOf('.'));
        return (ww - w) / 2;
    }

    /**
     * A null or unlisted size gives 24.
     */
    private int parseTextSize(FontLattice fontLattice) {
        int size = 24;
        if (fontLattice != null) {
            switch (fontLattice) {
                case FORTY_EIGHT:
                    size = 48;
                    break;
                case THIRTY_TWO:
                    size = 32;
                    break;
                case TWENTY_FOUR:
                    size = 24;
                    break;
                case SIXTEEN:
                    size = 16;
                    break;
                case EIGHT:
                    size = 8;
                default:
                    break;
            }
        }
        return size;
    }


    /**
     * Used only when an entity asks for APP_SELF_DEFINE; each stays null until loaded.
     */
    private Typeface appSelfDefineChnTypeface = null;
    private Typeface appSelfDefineEngTypeface = null;

    /**
     * With an AssetManager the paths are asset names, otherwise file paths. A null path or a
     * failed load leaves that typeface unchanged.
     */
    public void setFontsDefineByApp(AssetManager mgr, String chnFontPath, String engFontPath) {
        Log.d(TAG, "setFontsDefineByApp: " + chnFontPath + ", " + engFontPath);
        if (chnFontPath != null) {
            try {
                if (mgr == null) {
                    appSelfDefineChnTypeface = Typeface.createFromFile(chnFontPath);
                } else {
                    appSelfDefineChnTypeface = Typeface.createFromAsset(mgr, chnFontPath);
                }
                Log.d(TAG, "setFontsDefineByApp: chn=" + chnFontPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (engFontPath != null) {
            try {
                if (mgr == null) {
                    appSelfDefineEngTypeface = Typeface.createFromFile(engFontPath);
                } else {
                    appSelfDefineEngTypeface = Typeface.createFromAsset(mgr, engFontPath);
                }
                Log.d(TAG, "setFontsDefineByApp: eng=" + engFontPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Feed types for appendTakePaper and takePaper: 24-row units or single dot rows.
     */
    public static final int FEEDING_PAPER = 0;
    public static final int FEEDING_PAPER_DOT_MATRIX = 1;
    public static final String boldTTFPath = "system/fonts/fzzdxct.ttf";
    public static final String SYSTEM_FONT_FZZDX_TTF = "system/fonts/fzzdx.ttf";
    /**
     * Loaded once on first use and kept for the life of the instance.
     */
    private Typeface simsunTypeface = null;
    private Typeface simkaiTypeface = null;
    private Typeface fzzdxTypeface = null;
    private Typeface msgothicTypeface = null;
    private Typeface msyhTypeface = null;
    private Typeface impactRegularTypeface = null;
    private Typeface avenirNextCondensedBlodTypeface = null;
    public static final String SYSTEM_FONTS_SIMKAI_TTF = "system/fonts/SIMKAI.TTF";
    public static final String SYSTEM_FONTS_SIMSUN_TTC = "system/fonts/simsun.ttc";
    public static final String SYSTEM_FONTS_MSGOTHIC_TTC = "system/fonts/MSGOTHIC.TTC";
    public static final String SYSTEM_FONTS_MSYH_TTF = "system/fonts/MSYH.TTF";
    public static final String SYSTEM_FONTS_IMPACT_REGULAR_TTF = "system/fonts/IMPACT_REGULAR.TTF";
    public static final String SYSTEM_FONTS_AVENIR_NEXT_CONDENSED_BLOD_TTF = "system/fonts/AVENIR_NEXT_CONDENSED_BLOD.TTF";

    /**
     * The fallback for English is the cached simsun typeface if loaded, else the fzzdx one, which
     * may still be null; for Chinese it is the default. MSGOTHIC, IMPACT_REGULAR and
     * AVENIR_NEXT_CONDENSED_BLOD apply only to English. A null font type or a failed load is
     * caught and keeps the fallback.
     */
    private Typeface getFontTypeFace(FontType fontType, boolean isEng) {
        Typeface typeface = Typeface.DEFAULT;
        if (isEng) {
            if (simsunTypeface == null)
                typeface = fzzdxTypeface;
            else
                typeface = simsunTypeface;
        } else {
            typeface = Typeface.DEFAULT;
        }
        try {
            switch (fontType) {
                case SIMSUM:
                    if (simsunTypeface == null) {
                        simsunTypeface = Typeface.createFromFile("system/fonts/simsun.ttc");
                    }
                    typeface = simsunTypeface;
                    break;
                case SIMKAI:
                    if (simkaiTypeface == null) {
                        simkaiTypeface = Typeface.createFromFile("system/fonts/SIMKAI.TTF");
                    }
                    typeface = simkaiTypeface;
                    break;
                case DEFAULT:
                    typeface = Typeface.DEFAULT;
                    break;
                case FZZDX:
                    if (fzzdxTypeface == null) {
                        fzzdxTypeface = Typeface.createFromFile("system/fonts/fzzdx.ttf");
                    }
                    typeface = fzzdxTypeface;
                    break;
                case MSYH:
                    if (msyhTypeface == null) {
                        msyhTypeface = Typeface.createFromFile("system/fonts/MSYH.TTF");
                    }
                    typeface = msyhTypeface;
                    break;
                case MSGOTHIC:
                    if (msgothicTypeface == null) {
                        msgothicTypeface = Typeface.createFromFile("system/fonts/MSGOTHIC.TTC");
                    }
                    // Loaded even for Chinese text, but used only for English.
                    if (isEng) {
                        typeface = msgothicTypeface;
                    }
                    break;
                case IMPACT_REGULAR:
                    if (impactRegularTypeface == null) {
                        impactRegularTypeface = Typeface.createFromFile("system/fonts/IMPACT_REGULAR.TTF");
                    }
                    if (isEng) {
                        typeface = impactRegularTypeface;
                    }
                    break;
                case AVENIR_NEXT_CONDENSED_BLOD:
                    if (avenirNextCondensedBlodTypeface == null) {
                        avenirNextCondensedBlodTypeface = Typeface.createFromFile("system/fonts/AVENIR_NEXT_CONDENSED_BLOD.TTF");
                    }
                    if (isEng) {
                        typeface = avenirNextCondensedBlodTypeface;
                    }
                    break;
                case APP_SELF_DEFINE:
                    // An app font that was never loaded keeps the fallback.
                    if (isEng) {
                        if (appSelfDefineEngTypeface != null) {
                            typeface = appSelfDefineEngTypeface;
                        }
                    } else {
                        if (appSelfDefineChnTypeface != null) {
                            typeface = appSelfDefineChnTypeface;
                        }
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return typeface;
    }

    /**
     * Queues the clone for rendering at the next flush; nothing is drawn yet.
     */
    public int appendTextEntity2(TextEntity entity) {
        entity = (TextEntity) entity.clone();
        if (textEntities == null) {
            return APPEND_RESULT_IMAGE_DATA_NULL;
        }
        textEntities.add(entity);
        return APPEND_RESULT_SUCCESS;
    }

    /**
     * Sends one fixed header and 19*96 bytes of 0xff straight to the printer, outside the queue
     * and without checking isBusy.
     */
    public PrintRespCode printBlack() throws SDKException {
        PrintRespCode code = null;
        byte cPage[] = new byte[8];
        Arrays.fill(cPage, (byte) 0xff);
        byte prn[] = new byte[19 * 96];
        Arrays.fill(prn, (byte) -1);
        byte prnMsg[] = StringUtil.hexStr2Bytes("038400380000");

        code = CmdPrinter.getInstance().printData((byte) 0x4d, (byte) 0xff,
                (byte) 0x00, prnMsg, cPage, prn);
        return code;
    }

    /**
     * The id is narrowed to a byte before sending.
     */
    public boolean setFont(int fontID) throws SDKException {
        return CmdPrinter.getInstance().setFont((byte) fontID);

    }

    /**
     * Same path as the literal in getSystemPrintGrayLevel and setSystemPrintGrayLevel.
     */
    private final String GRAY_LEVEL_PATH = "data/Socsiconfig/print_greyscale.cfg";
    /**
     * Threshold used by appendImage(Bitmap, Align).
     */
    private int imageGreyVal = 128;

    public void setImageGreyVal(int imageGreyVal) {
        this.imageGreyVal = imageGreyVal;
    }

    /**
     * Returns 32 dashes at size 24, centred; it still has to be appended to print.
     */
    public TextEntity getSeparatorLinetEntity() {
        return new TextEntity("--------------------------------", FontLattice.TWENTY_FOUR, false, Align.CENTER);
    }

    /**
     * Renders the entity now as a single-line image; appendImage flushes earlier queued text
     * before adding it, so order is kept.
     */
    public void addTextInLine(TextEntity textEntity) {
        Bitmap bitmap = getDrawBitmapInLine((TextEntity) textEntity.clone());
        appendImage(bitmap);
    }

    /**
     * Draws one line with no wrapping, only the Chinese typeface and the size multiples. Height is
     * text size plus lineSpaceing: size 24, height multiple 1 and no spacing give 24 rows. Colour
     * inversion draws white text on a black box as wide as the text.
     */
    private Bitmap getDrawBitmapInLine(TextEntity textEntity) {
        float mhieght = textEntity.getMultipleHeight();
        float mweight = textEntity.getMultipleWidth();

        int size = parseTextSize(textEntity.getFontsize());
        float px = mhieght * size;
        float zscale = (float) (1.0 / mhieght * mweight);

        Paint paint = new Paint();
        paint.setTypeface(textEntity.getChnFontTypeface());
        paint.setTextSize(px);
        paint.setTextScaleX(zscale);
        paint.setFakeBoldText(textEntity.isBoldFont());

        float x = 0;
        int height = (int) (0 + (px + lineSpaceing));
        paint.setUnderlineText(textEntity.isUnderLined());
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_MAX_WIDTH, height, Bitmap.Config.RGB_565);
        bitmap.eraseColor(0xFFFFFFFF);
        Paint paint1 = new Paint();
        if (textEntity.isColorInvert()) {
            paint.setColor(Color.WHITE);
            paint1.setColor(Color.BLACK);
        } else {
            paint.setColor(Color.BLACK);
            paint1.setColor(Color.WHITE);
        }

        Canvas canvas = new Canvas(bitmap);

        Paint.FontMetricsInt fontMetrics = null;
        fontMetrics = paint.getFontMetricsInt();

        // baseline that centres the text vertically
        int y = (height - fontMetrics.ascent - fontMetrics.descent) / 2;

        float printLen = 0;
        printLen = paint.measureText(textEntity.getText());
        if (textEntity.getAlign() == Align.CENTER) {
            x = (BITMAP_MAX_WIDTH - printLen) / 2;
        }
        if (textEntity.getAlign() == Align.RIGHT) {
            x = BITMAP_MAX_WIDTH - printLen;
        }

        // The box behind the text spans the measured text width and the full height, white
        // normally and black when inverted.
        canvas.drawRect(x, 0, x + paint.measureText(textEntity.getText()), height, paint1);
        canvas.drawText(textEntity.getText(), x, y, paint);

        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        // Shape inversion mirrors the line vertically.
        if (textEntity.isShapeInvert()) {
            return createBitmapForWatermark(bitmap);
        } else {
            return bitmap;
        }
    }

    // flips the bitmap vertically
    public Bitmap createBitmapForWatermark(Bitmap orign) {
        // Mirrors top to bottom with a scale of (1, -1); null input returns null.
        if (orign == null)
            return null;
        int width = orign.getWidth();
        int height = orign.getHeight();
        Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);

        Bitmap dstbmp = Bitmap.createBitmap(orign, 0, 0, width, height, matrix, true);
        return dstbmp;
    }

    /**
     * Polls black-mark status up to 100 times with no delay until it reads 8, then waits 500 ms,
     * feeds 8 lines and waits 100 ms. Returns -2 when the mark was seen and paper status then
     * reads 8, 0 in all other completed cases, and -1 on SDKException.
     */
    public int checkBlackmark() {
        int i = 1;
        byte status = -1;
        try {
            while (i <= 100) {
                status = CmdPrinter.getInstance().getBlackMarkStatus();
                if (status == (byte)8) {
                	break;
                }
                i++;
            }
            Log.d(TAG, "第" + i + "行检测缺纸，返回值:" + status);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            takePaperLine(8);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // i above 100 means the polling never saw status 8.
            if (i > 100) {
                Log.d(TAG, "----------未检测到黑标");
                return 0;
            } else {
                byte code = CmdPrinter.getInstance().getPaperStatus();
                if (code == (byte)8) {
                    Log.d(TAG, "确实没纸返回值:" + code);
                    return -2;
                } else if (code == 0) {
                    Log.d(TAG, "刚才为黑标返回值:" + code);
                    return 0;
                }
                Log.d(TAG, "刚才为黑标返回值:" + code);
                return 0;
            }
        } catch (SDKException e) {
            e.printStackTrace();
            Log.d(TAG, "打印失败: " + e.getMessage());
        }
        return -1;
    }
}
