/*
 * Stand-in for the built-in thermal printer of Sunmi terminals, reached through Sunmi's printer
 * service SDK (not served by any registry). It keeps every line it is given (getPrinted(), for
 * tests) and shows each on System.out with the prefix "[SUNMI-PRINTER] ". setPaperOut() plays a
 * person letting the paper run out or loading a new roll.
 */
package com.braletec.cashier.device.sunmi;

import java.util.ArrayList;
import java.util.List;

public class SunmiInnerPrinter {
    public static final String PREFIX = "[SUNMI-PRINTER] ";
    /** updatePrinterState(): ready */
    public static final int STATE_NORMAL = 1;
    /** updatePrinterState(): out of paper */
    public static final int STATE_OUT_OF_PAPER = 4;

    private static final SunmiInnerPrinter instance = new SunmiInnerPrinter();

    private final List<String> printed = new ArrayList<>();
    private final StringBuilder pendingText = new StringBuilder();
    private boolean paperOut;

    public static SunmiInnerPrinter getInstance() {
        return instance;
    }

    // ---- what a person does / what a test reads ----

    public synchronized void setPaperOut(boolean out) {
        paperOut = out;
        System.out.println(PREFIX + (out ? "paper ran out" : "paper loaded"));
    }

    /**
     * @return every line printed so far: text lines as printed, and "[BARCODE ...] data",
     * "[QR ...] data", "[FEED n]", "[CUT]"
     */
    public synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    public synchronized void clear() {
        printed.clear();
        pendingText.setLength(0);
    }

    // ---- printer service calls (through SunmiPrintHelper) ----

    synchronized int updatePrinterState() {
        return paperOut ? STATE_OUT_OF_PAPER : STATE_NORMAL;
    }

    synchronized void printText(String text, float size, boolean bold, boolean underline) {
        if (!hasPaper()) {
            return;
        }
        pendingText.append(text);
        int nl;
        while ((nl = pendingText.indexOf("\n")) >= 0) {
            emit(pendingText.substring(0, nl));
            pendingText.delete(0, nl + 1);
        }
    }

    synchronized void printBarCode(String data, int symbology, int height, int width, int textPosition) {
        if (!hasPaper()) {
            return;
        }
        flushText();
        emit("[BARCODE symbology=" + symbology + " height=" + height + " width=" + width + "] " + data);
    }

    synchronized void printQRCode(String data, int moduleSize, int errorLevel) {
        if (!hasPaper()) {
            return;
        }
        flushText();
        emit("[QR size=" + moduleSize + " level=" + errorLevel + "] " + data);
    }

    synchronized void lineWrap(int lines) {
        if (!hasPaper()) {
            return;
        }
        flushText();
        emit("[FEED " + lines + "]");
    }

    synchronized void cutPaper() {
        flushText();
        emit("[CUT]");
    }

    private boolean hasPaper() {
        if (paperOut) {
            System.out.println(PREFIX + "out of paper, nothing printed");
        }
        return !paperOut;
    }

    private void flushText() {
        if (pendingText.length() > 0) {
            emit(pendingText.toString());
            pendingText.setLength(0);
        }
    }

    private void emit(String line) {
        printed.add(line);
        System.out.println(PREFIX + line);
    }
}
