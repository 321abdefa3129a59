/*
 * Stand-in for the printer behind the Hisense/elrero smart service (IPrinterService, no registry
 * serves it). A job is collected between beginTranscation and endTranscation and printed by commit:
 * each printed line goes to System.out as "[PRINT hisense] ..." and is kept for getPrintedLines().
 * Barcodes, QR codes, images and cuts print as "[BARCODE ...]", "[QR ...]", "[IMAGE wxh]", "[CUT]";
 * text size and alignment do not change the text kept.
 */
package com.elrero.psdk;

import android.graphics.Bitmap;

import com.elrero.npsdk.printer.IPrinterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmartPrinterService extends IPrinterService.Stub {
    private static final String PREFIX = "[PRINT hisense] ";

    private final List<String> printed = new ArrayList<>();
    private final Map<Integer, List<String>> endedJobs = new HashMap<>();
    private List<String> job = new ArrayList<>();
    // text added without a line end yet
    private StringBuilder pending = new StringBuilder();
    private int lastTransaction;

    @Override
    public synchronized void beginTranscation() {
        job = new ArrayList<>();
        pending = new StringBuilder();
    }

    @Override
    public void setAlign(int align) {
    }

    @Override
    public synchronized void addText(String text, int align) {
        for (char c : text.toCharArray()) {
            if (c == '\n') {
                job.add(pending.toString());
                pending = new StringBuilder();
            } else {
                pending.append(c);
            }
        }
    }

    @Override
    public void addTextSizeNormal() {
    }

    @Override
    public void addTextSizeDouble() {
    }

    @Override
    public synchronized void addBarcode(String content) {
        endLine();
        job.add("[BARCODE " + content + "]");
    }

    @Override
    public synchronized void addQRCode(String content, int size) {
        endLine();
        job.add("[QR " + content + "]");
    }

    @Override
    public synchronized void addImage(Bitmap bitmap) {
        endLine();
        job.add(bitmap == null ? "[IMAGE]" : "[IMAGE " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }

    @Override
    public synchronized void addFeedLine(int lines) {
        endLine();
        for (int i = 0; i < lines; i++) {
            job.add("");
        }
    }

    @Override
    public synchronized void addCut() {
        endLine();
        job.add("[CUT]");
    }

    @Override
    public synchronized int endTranscation() {
        endLine();
        endedJobs.put(++lastTransaction, job);
        job = new ArrayList<>();
        return lastTransaction;
    }

    @Override
    public synchronized void commit(int transaction) {
        List<String> lines = endedJobs.remove(transaction);
        if (lines == null) {
            return;
        }
        for (String line : lines) {
            printed.add(line);
            System.out.println(PREFIX + line);
        }
    }

    @Override
    public int checkStatus() {
        return 0;
    }

    public synchronized List<String> getPrintedLines() {
        return new ArrayList<>(printed);
    }

    private void endLine() {
        if (pending.length() > 0) {
            job.add(pending.toString());
            pending = new StringBuilder();
        }
    }
}
