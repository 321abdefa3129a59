package com.evretec.smartposapi.printer;

import static org.junit.Assert.assertEquals;

import com.braletec.console.FreshProcessRunner;
import com.zacloud.deviceservice.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/**
 * The bundled Printer2 lays text out as dot rows and prints them, 32 rows a block, on the
 * terminal's printer (the device service stand-in), which shows each block as an image line.
 */
@RunWith(FreshProcessRunner.class)
public class Printer2Test {

    @Test
    public void printsTextAsRasterBlocks() {
        Printer2 printer = Printer2.getInstance();
        printer.appendTextEntity2(new TextEntity("TOTAL 12.00", FontLattice.TWENTY_FOUR, true, Align.CENTER));
        printer.appendTextEntity2(new TextEntity("THANK YOU", FontLattice.TWENTY_FOUR, false, Align.LEFT));

        assertEquals(PrintRespCode.Print_Success, printer.startPrint());
        // two 24-dot lines and 5 dots of margin: 53 rows, one block of 32 and one of 21
        List<String> lines = DeviceService.getPrintedLines();
        assertEquals(2, lines.size());
        assertEquals("[IMAGE 384x32, 1536 bytes]", lines.get(0).trim());
        assertEquals("[IMAGE 384x21, 1008 bytes]", lines.get(1).trim());
    }

    @Test
    public void keepsTheTextAfterCharactersBeyondTheBasicPlane() {
        Printer2 printer = Printer2.getInstance();
        // three CJK extension B characters (two chars each), then a second line
        printer.appendTextEntity2(new TextEntity("\uD842\uDFB7\uD867\uDE3D\uD840\uDC0B\nOK", FontLattice.TWENTY_FOUR, false, Align.LEFT));

        assertEquals(PrintRespCode.Print_Success, printer.startPrint());
        // both lines are laid out: 53 rows, as for two lines of plain text
        List<String> lines = DeviceService.getPrintedLines();
        assertEquals(2, lines.size());
        assertEquals("[IMAGE 384x21, 1008 bytes]", lines.get(1).trim());
    }

    @Test
    public void refusesABarCodeWiderThanThePaper() {
        Printer2 printer = Printer2.getInstance();

        assertEquals(Printer2.APPEND_RESULT_WIDTH_OVERFLOW,
                printer.appendBarCode(384, 80, 0, 0, "ORDER-20261217-CASHIER-000123456789-ABCDEFGHIJ"));
    }
}
