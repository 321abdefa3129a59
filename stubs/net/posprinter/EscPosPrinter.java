/*
 * Stand-in for an ESC/POS receipt printer at the far end of a USB cable or device file (hardware,
 * not part of any SDK); the posprinter, msprintsdk and minipos stand-ins write to one each.
 * It takes the command bytes it is sent and shows what a printer would print: each printed line
 * (GBK text) goes to System.out as "[PRINT <name>] ..." and is kept for getPrintedLines().
 * Barcodes, QR codes, raster images and cuts print as "[BARCODE ...]", "[QR ...]",
 * "[IMAGE wxh]" (in dots), "[CUT]". It answers the real-time status request DLE EOT n with the
 * "ready, paper present" byte.
 */
package net.posprinter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EscPosPrinter {
    private static final Charset GBK = Charset.forName("GBK");
    // DLE EOT n answer: only the fixed bits (1 and 4) set, so no error, cover shut, paper present
    private static final int STATUS_READY = 0x12;

    private final String prefix;
    private final List<String> printed = new ArrayList<>();
    // text received since the last line end
    private final ByteArrayOutputStream text = new ByteArrayOutputStream();
    // the start of a command whose remaining bytes have not arrived yet
    private byte[] pending = new byte[0];
    private byte[] qrData = new byte[0];

    public EscPosPrinter(String name) {
        prefix = "[PRINT " + name + "] ";
    }

    /**
     * Takes bytes sent to the printer and returns the bytes it sends back (status answers), empty
     * when there are none.
     */
    public synchronized byte[] write(byte[] data) {
        byte[] buf = new byte[pending.length + data.length];
        System.arraycopy(pending, 0, buf, 0, pending.length);
        System.arraycopy(data, 0, buf, pending.length, data.length);
        ByteArrayOutputStream replies = new ByteArrayOutputStream();
        int i = 0;
        while (i < buf.length) {
            int used = command(buf, i, replies);
            if (used == 0) {
                break;
            }
            i += used;
        }
        pending = Arrays.copyOfRange(buf, i, buf.length);
        return replies.toByteArray();
    }

    public synchronized List<String> getPrintedLines() {
        return new ArrayList<>(printed);
    }

    /**
     * Handles the command or text byte at i and returns how many bytes it took, or 0 when the
     * command is not complete yet.
     */
    private int command(byte[] b, int i, ByteArrayOutputStream replies) {
        int c = b[i] & 0xFF;
        int left = b.length - i;
        switch (c) {
            case 0x0A: // LF
                printLine();
                return 1;
            case 0x10: // DLE EOT n
                if (left < 3) {
                    return 0;
                }
                if (b[i + 1] == 0x04) {
                    replies.write(STATUS_READY);
                }
                return 3;
            case 0x1B:
                return left < 2 ? 0 : esc(b, i, left);
            case 0x1D:
                return left < 2 ? 0 : gs(b, i, left);
            default:
                // GBK never uses bytes below 0x40 inside a character, so other control bytes
                // (CR and the like) can be dropped one by one.
                if (c >= 0x20) {
                    text.write(c);
                }
                return 1;
        }
    }

    private int esc(byte[] b, int i, int left) {
        switch (b[i + 1]) {
            case '@': // initialise: clears unprinted data
                text.reset();
                return 2;
            case '2': // default line spacing
                return 2;
            case 'd': // print and feed n lines
                if (left < 3) {
                    return 0;
                }
                int n = b[i + 2] & 0xFF;
                if (text.size() > 0) {
                    printLine();
                    n--;
                }
                for (int k = 0; k < n; k++) {
                    printLine();
                }
                return 3;
            default: // ESC a n, ESC 3 n, ESC V n, ESC - n, ESC E n, ESC ! n ...
                return left < 3 ? 0 : 3;
        }
    }

    private int gs(byte[] b, int i, int left) {
        switch (b[i + 1]) {
            case 'V': { // cut: GS V m, or GS V m n for m 65/66
                if (left < 3) {
                    return 0;
                }
                int len = (b[i + 2] == 65 || b[i + 2] == 66) ? 4 : 3;
                if (left < len) {
                    return 0;
                }
                printPart("[CUT]");
                return len;
            }
            case 'v': { // GS v 0 m xL xH yL yH d1..dk: raster image of x bytes a row, y rows
                if (left < 8) {
                    return 0;
                }
                int rowBytes = (b[i + 4] & 0xFF) + (b[i + 5] & 0xFF) * 256;
                int rows = (b[i + 6] & 0xFF) + (b[i + 7] & 0xFF) * 256;
                int len = 8 + rowBytes * rows;
                if (left < len) {
                    return 0;
                }
                printPart("[IMAGE " + rowBytes * 8 + "x" + rows + "]");
                return len;
            }
            case 'L': // left margin nL nH
            case 'W': // print area width nL nH
                return left < 4 ? 0 : 4;
            case 'k': { // barcode
                if (left < 3) {
                    return 0;
                }
                int m = b[i + 2] & 0xFF;
                int start;
                int end;
                if (m <= 6) { // data ends with NUL
                    start = i + 3;
                    end = start;
                    while (end < b.length && b[end] != 0) {
                        end++;
                    }
                    if (end == b.length) {
                        return 0;
                    }
                    printPart("[BARCODE " + new String(b, start, end - start, GBK) + "]");
                    return end + 1 - i;
                }
                if (left < 4) { // GS k m n d1..dn
                    return 0;
                }
                start = i + 4;
                end = start + (b[i + 3] & 0xFF);
                if (end > b.length) {
                    return 0;
                }
                printPart("[BARCODE " + new String(b, start, end - start, GBK) + "]");
                return end - i;
            }
            case '(': { // GS ( k pL pH cn fn ...: 2D codes
                if (left < 5) {
                    return 0;
                }
                int len = 5 + (b[i + 3] & 0xFF) + (b[i + 4] & 0xFF) * 256;
                if (left < len) {
                    return 0;
                }
                if (b[i + 2] == 'k' && len >= 7 && b[i + 5] == 49) {
                    if (b[i + 6] == 0x50 && len >= 8) { // store data (after m = 48)
                        qrData = Arrays.copyOfRange(b, i + 8, i + len);
                    } else if (b[i + 6] == 0x51) { // print stored data
                        printPart("[QR " + new String(qrData, GBK) + "]");
                    }
                }
                return len;
            }
            default: // GS ! n, GS h n, GS w n, GS H n, GS f n ...
                return left < 3 ? 0 : 3;
        }
    }

    private void printLine() {
        String line = new String(text.toByteArray(), GBK);
        text.reset();
        printed.add(line);
        System.out.println(prefix + line);
    }

    /**
     * Prints a code or a cut on a line of its own, after any text waiting before it.
     */
    private void printPart(String part) {
        if (text.size() > 0) {
            printLine();
        }
        printed.add(part);
        System.out.println(prefix + part);
    }
}
