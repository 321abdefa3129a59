/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): IPrinter. Collects the text lines, bar codes, QR codes and images
 * of a receipt; startPrint puts them on the paper: each line goes to System.out with the prefix
 * "[printer] " and stays readable through DeviceService.getPrintedLines().
 */
package com.zacloud.deviceservice;

import android.os.Bundle;
import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.IPrinter;
import com.zacloud.deviceservice.aidl.PrinterListener;

import java.util.ArrayList;
import java.util.List;

final class Printer extends IPrinter.Stub {

    static final String PREFIX = "[printer] ";
    /** characters of the normal font on a 58 mm roll (384 dots, 12 dots a character) */
    static final int WIDTH = 32;
    static final int STATUS_OK = 0;

    /** everything printed so far, line by line */
    final List<String> paper = new ArrayList<>();
    /** lines of the receipt being put together */
    private final List<String> receipt = new ArrayList<>();
    /** text added without a line end, continued by the next text */
    private String openLine;
    private int gray;

    @Override
    public synchronized void setGray(int gray) throws RemoteException {
        this.gray = gray;
    }

    @Override
    public synchronized void addText(Bundle format, String text) throws RemoteException {
        int align = format == null ? 0 : format.getInt("align", 0);
        boolean newline = format == null || format.getBoolean("newline", true);
        String line = openLine == null ? text : openLine + text;
        openLine = null;
        if (!newline) {
            openLine = line;
            return;
        }
        for (String part : line.split("\n", -1)) {
            receipt.add(aligned(part, align));
        }
    }

    @Override
    public synchronized void addBarCode(Bundle format, String barCode) throws RemoteException {
        closeLine();
        receipt.add(aligned("[BARCODE " + barCode + "]", 1));
    }

    @Override
    public synchronized void addQrCode(Bundle format, String qrCode) throws RemoteException {
        closeLine();
        receipt.add(aligned("[QRCODE " + qrCode + "]", 1));
    }

    @Override
    public synchronized void addImage(Bundle format, byte[] imageData) throws RemoteException {
        closeLine();
        int width = format == null ? 0 : format.getInt("width");
        int height = format == null ? 0 : format.getInt("height");
        receipt.add(aligned("[IMAGE " + width + "x" + height + ", " + (imageData == null ? 0 : imageData.length)
                + " bytes]", 1));
    }

    @Override
    public synchronized void feedLine(int lines) throws RemoteException {
        closeLine();
        for (int i = 0; i < lines; i++) {
            receipt.add("");
        }
    }

    @Override
    public void startPrint(PrinterListener listener) throws RemoteException {
        final List<String> lines;
        synchronized (this) {
            closeLine();
            lines = new ArrayList<>(receipt);
            receipt.clear();
        }
        new Job("device-printer") {
            @Override
            void work() throws Exception {
                synchronized (Printer.this) {
                    for (String line : lines) {
                        System.out.println(PREFIX + line);
                        paper.add(line);
                    }
                }
                listener.onFinish();
            }
        }.startAndAwait();
    }

    @Override
    public int getStatus() throws RemoteException {
        return STATUS_OK;
    }

    private void closeLine() {
        if (openLine != null) {
            receipt.add(openLine);
            openLine = null;
        }
    }

    /** Places the text on the line: 0 left, 1 centre, 2 right (a Chinese character takes two columns). */
    private static String aligned(String text, int align) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += text.charAt(i) < 0x80 ? 1 : 2;
        }
        int space = WIDTH - width;
        if (space <= 0 || align == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < (align == 1 ? space / 2 : space); i++) {
            sb.append(' ');
        }
        return sb.append(text).toString();
    }
}
