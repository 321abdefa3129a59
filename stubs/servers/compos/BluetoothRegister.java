/*
 * Stand-in for the cash register that drives the app through CommPosService (service/): one
 * request at a time, the JSON "transId" text the person keys in at the register (console:
 * register bt|rs232 <transId> [json]), over the terminal's Bluetooth server (COMPOS_MODE 1, BlueToothServer:
 * a 4-digit length and the JSON) or through the RS232-to-Bluetooth adapter on its serial port
 * (COMPOS_MODE 3, SerialToBlueToothServer: STX, 4-digit length, JSON, ETX, XOR of all before it).
 * It prints and keeps the answers.
 */
package servers.compos;

import com.braletec.console.Host;
import com.braletec.console.Rfcomm;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BluetoothRegister {
    public static final String ADDRESS = "00:1B:10:C4:50:01";
    /** The answers the register got, in order. */
    public static final List<String> answers = Collections.synchronizedList(new ArrayList<>());

    /** The register sends the request over its link (bt, rs232) and waits for the answer in the background. */
    public static void send(String link, String json) {
        Thread t = new Thread(() -> {
            String answer;
            try {
                answer = "rs232".equals(link) ? serial(json) : bluetooth(json);
            } catch (IOException e) {
                answer = "no answer: " + e.getMessage();
            }
            answers.add(answer);
            System.out.println("[register] " + answer);
        }, "cash-register");
        t.setDaemon(true);
        t.start();
    }

    private static String bluetooth(String json) throws IOException {
        try (Socket s = page()) {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write((String.format("%04d", body.length) + json).getBytes(StandardCharsets.UTF_8));
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] answer = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII))];
            in.readFully(answer);
            return new String(answer, StandardCharsets.UTF_8);
        }
    }

    /** Pages the terminal for up to 10 s, as a Bluetooth connect does, until its server listens. */
    private static Socket page() throws IOException {
        for (int i = 0; ; i++) {
            try {
                return Rfcomm.connect(ADDRESS, Host.Bluetooth.ADDRESS);
            } catch (IOException e) {
                if (i == 20) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException x) {
                    throw e;
                }
            }
        }
    }

    static String serial(String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[body.length + 7];
        frame[0] = 0x02;
        System.arraycopy(String.format("%04d", body.length).getBytes(StandardCharsets.US_ASCII), 0, frame, 1, 4);
        System.arraycopy(body, 0, frame, 5, body.length);
        frame[frame.length - 2] = 0x03;
        frame[frame.length - 1] = lrc(frame, frame.length - 1);
        OutputStream out = SerialAdapter.serialOut();
        out.write(frame);
        out.flush();
        DataInputStream in = new DataInputStream(SerialAdapter.serialIn());
        byte[] head = new byte[5];
        in.readFully(head);
        byte[] rest = new byte[Integer.parseInt(new String(head, 1, 4, StandardCharsets.US_ASCII)) + 2];
        in.readFully(rest);
        byte[] got = new byte[5 + rest.length];
        System.arraycopy(head, 0, got, 0, 5);
        System.arraycopy(rest, 0, got, 5, rest.length);
        if (head[0] != 0x02 || got[got.length - 2] != 0x03 || got[got.length - 1] != lrc(got, got.length - 1)) {
            throw new IOException("bad frame");
        }
        return new String(got, 5, got.length - 7, StandardCharsets.UTF_8);
    }

    private static byte lrc(byte[] b, int len) {
        byte x = 0;
        for (int i = 0; i < len; i++) {
            x ^= b[i];
        }
        return x;
    }
}
