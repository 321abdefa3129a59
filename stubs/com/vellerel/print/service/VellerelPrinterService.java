/*
 * Stand-in for the printer behind the Vellerel (landi) print service (the "com.vellerel.print.service"
 * app's landiprinterservice; no registry serves it). Added lines wait until startPrint, which prints
 * them to System.out as "[PRINT vellerel] ..." (kept for getPrintedLines()) and calls onFinish.
 * Barcodes, QR codes and images print as "[BARCODE ...]", "[QR ...]", "[IMAGE n bytes]"; text
 * formats and alignment do not change the text kept.
 * The start/tests register it for MyApplication.bindCSM30Service's intent (package
 * "com.vellerel.print.service", action "com.vellerel.print.service.landiprinterservice").
 */
package com.vellerel.print.service;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public class VellerelPrinterService extends VellerelPrinter.Stub {
    private static final String PREFIX = "[PRINT vellerel] ";

    private final List<String> printed = new ArrayList<>();
    private final List<String> job = new ArrayList<>();

    @Override
    public void setAscFormat(int height, int width) {
    }

    @Override
    public void setHzFormat(int height, int width) {
    }

    @Override
    public void setSpace(int charSpace, int lineSpace) {
    }

    @Override
    public synchronized void addText(String text, int align) {
        // Each text is a line of its own; a line end at its close adds no blank line.
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        for (String line : text.split("\n", -1)) {
            job.add(line);
        }
    }

    @Override
    public synchronized void addBarCode(String content, Bundle format) {
        job.add("[BARCODE " + content + "]");
    }

    @Override
    public synchronized void addQrCode(String content, Bundle format) {
        job.add("[QR " + content + "]");
    }

    @Override
    public synchronized void addImageData(byte[] image, int offset) {
        job.add("[IMAGE " + (image == null ? 0 : image.length - offset) + " bytes]");
    }

    @Override
    public void startPrint(OnPrintResultListener listener) throws RemoteException {
        synchronized (this) {
            for (String line : job) {
                printed.add(line);
                System.out.println(PREFIX + line);
            }
            job.clear();
        }
        if (listener != null) {
            listener.onFinish();
        }
    }

    @Override
    public int getStatus() {
        return 0;
    }

    public synchronized List<String> getPrintedLines() {
        return new ArrayList<>(printed);
    }
}
