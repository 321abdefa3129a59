/*
 * Stand-in for the Posin/minipos built-in printer (com.minipos.device.Printer, no registry serves
 * it): a stream to the printer, whose bytes (GBK text lines, ESC/POS) go to the stand-in printer
 * DEVICE; its getPrintedLines() holds what it printed.
 */
package com.minipos.device;

import net.posprinter.EscPosPrinter;

import java.io.IOException;
import java.io.OutputStream;

public class Printer {
    public static final EscPosPrinter DEVICE = new EscPosPrinter("posin");

    private boolean closed;

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (closed) {
                throw new IOException("printer closed");
            }
            byte[] data = new byte[len];
            System.arraycopy(b, off, data, 0, len);
            DEVICE.write(data);
        }
    };

    public static Printer newInstance() {
        return new Printer();
    }

    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * The printer is there and has paper.
     */
    public boolean ready() throws IOException {
        return true;
    }

    /**
     * Releases the printer: its stream takes no more bytes.
     */
    public void close() {
        closed = true;
    }
}
