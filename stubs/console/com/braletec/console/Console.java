/*
 * The start's console: the person at the terminal. It boots the app on the host (Host), prints
 * each screen, and takes typed commands from standard input or a script file, one a line:
 *   tap <text|id>            tap the button, item or view showing this text (or with this id)
 *   pick <text>              pick the list item showing this text
 *   type <field> <text>      type into the field with this id, hint or text
 *   pull <text|id>           pull the view down and let go (pull to refresh)
 *   back                     press back
 *   wait <ms>                let time pass on the terminal's clock
 *   show                     print the screen again
 *   swipe <track2> [track3]  swipe a card            insert <pan> <track2> [appTlv...]  insert a chip card
 *   contactless <pan> <track2> [appTlv...]           remove   take the card away
 *   pin <digits>             type the PIN on the PIN pad ("pin" alone confirms without digits)
 *   scan <code>              show a code to the scanner
 *   mifare <track2> <key>    wave an M1 (Mifare S50) card, track 2 in sector 1 under the key
 *   poweron                  switch the terminal on (it boots: BOOT_COMPLETED)
 *   until <text>             wait (up to 60 s) until the screen shows this text
 *   mis <track2> [pin]       swipe a card on the external MIS terminal (and type the PIN there)
 *   mis cancel               press cancel on the MIS terminal
 *   misb <track2> [pin]      swipe a card on the standard PIN pad (and type the PIN there)
 *   misb chip <track2> [pin] insert a chip card there instead
 *   misb cancel              press cancel on the standard PIN pad
 *   face [cancel]            look at the face-pay app's camera (or cancel there)
 *   payer [card number]      the payer completes the order waiting at the BMP platform: the card
 *                            on its smart terminal, or on the phone (password, bill QR)
 *   slot <track2> [chipTlv]  put a card into the self-service counter's card reader (CRT-310)
 *   keypad <digits>|enter|cancel   press keys on the counter's PIN pad (XZ)
 *   # ...                    a comment
 * What the stand-in devices do (printed lines, beeps) they print themselves.
 */
package com.braletec.console;

import com.braletec.cashier.device.crt310r.Crt310Device;
import com.sunson.xz_pay.CEPP_Dri;
import com.zacloud.deviceservice.DeviceService;

import servers.invoke.InvokeProvider;
import servers.mis.MisTerminal;
import servers.misb.PinPad;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

public class Console {
    private final Host host;
    private final PrintStream out;

    public Console(Host host, PrintStream out) {
        this.host = host;
        this.out = out;
    }

    public void run(BufferedReader in) throws IOException {
        host.launch();
        host.show();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            try {
                if (!command(line)) {
                    break;
                }
            } catch (RuntimeException e) {
                out.println("[console] " + e.getMessage());
            }
            host.show();
        }
    }

    private boolean command(String line) {
        String[] w = line.split("\\s+");
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap":
            case "pick":
                host.tap(rest);
                break;
            case "type":
                host.type(w[1], rest.substring(w[1].length()).trim());
                break;
            case "pull":
                host.pull(rest);
                break;
            case "back":
                host.back();
                break;
            case "wait":
                host.waitFor(Long.parseLong(w[1]));
                break;
            case "show":
                break;
            case "swipe":
                DeviceService.presentSwipe(w[1], w.length > 2 ? w[2] : null);
                host.settle();
                break;
            case "insert":
                DeviceService.presentChipCard(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
                host.settle();
                break;
            case "contactless":
                DeviceService.presentContactless(w[1], w[2], Arrays.copyOfRange(w, 3, w.length));
                host.settle();
                break;
            case "remove":
                DeviceService.removeCard();
                host.settle();
                break;
            case "pin":
                DeviceService.typePin(rest);
                host.settle();
                break;
            case "scan":
                DeviceService.presentCode(rest);
                host.settle();
                break;
            case "mifare":
                DeviceService.presentMifare(w[1], w[2]);
                host.settle();
                break;
            case "poweron":
                host.powerOn();
                break;
            case "until":
                if (!host.until(() -> host.shows(rest), 60_000)) {
                    out.println("[console] not on the screen: " + rest);
                }
                break;
            case "mis":
                if ("cancel".equals(rest)) {
                    MisTerminal.cancel();
                } else {
                    MisTerminal.present(w[1], w.length > 2 ? w[2] : null);
                }
                host.settle();
                break;
            case "misb":
                if ("cancel".equals(rest)) {
                    PinPad.cancel();
                } else if ("chip".equals(w[1])) {
                    PinPad.insert(w[2], w.length > 3 ? w[3] : null);
                } else {
                    PinPad.present(w[1], w.length > 2 ? w[2] : null);
                }
                host.settle();
                break;
            case "face":
                InvokeProvider.answer(!"cancel".equals(rest));
                host.settle();
                break;
            case "payer":
                out.println("[bmp] " + servers.bmp.BmpPlatform.payer(rest));
                host.settle();
                break;
            case "slot":
                Crt310Device.getInstance().insertCard(w[1], null, w[1].split("=")[0], w.length > 2 ? w[2] : null);
                host.settle();
                break;
            case "keypad":
                if ("enter".equals(rest)) {
                    CEPP_Dri.pressEnter();
                } else if ("cancel".equals(rest)) {
                    CEPP_Dri.pressCancel();
                } else {
                    CEPP_Dri.typePin(rest);
                }
                host.settle();
                break;
            case "quit":
                return false;
            default:
                out.println("[console] unknown command: " + w[0]);
        }
        return true;
    }
}
