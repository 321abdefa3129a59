/*
 * Stand-in for the external standard PIN pad (标准密码键盘) that the app's misb screens drive: on
 * the serial line (MisbSerialPortCtrlActivity; a pty made by socat whose other end is the setting
 * AppParam.Comm.MIS_PINPAD_PORT) or on USB (MisbUsbCtrlActivity; a PAX device in the UsbManager's
 * list with a UsbPeer at its far end). Frames are STX, the length as four BCD digits, the message,
 * ETX and the XOR of all but STX. A message is bean/PinPadBean's 43-byte head (version, command,
 * trace, card flags, response code, 30-byte text) and a body: an ISO 8583 message in the field
 * layout the screens declare (Isojson), or for the EMV commands F/G/H and P the TLVs themselves.
 * It reads the card and PIN the person presents (console: misb <track2> [pin] a swiped card, misb
 * chip <track2> [pin] a chip card, misb cancel), keeps the KEK, keys and EMV parameters it is
 * given, shows balances on its display (E) and prints receipts on its own printer (A).
 */
package servers.misb;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.impl.UsbPeer;
import com.zenranor.jatools.iso8583.Isojson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import servers.bank.BankHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class PinPad {
    /** The USB device it is: a PAX PIN pad. */
    public static final String USB_NAME = "/dev/bus/usb/001/002";
    private static final Charset GBK = Charset.forName("GBK");
    private static final String[] CANCEL = {};
    /** The fields of the ISO 8583 messages, F0 to F64 (type and length), as the screens lay them out. */
    private static final String LAYOUT = "BCD4 BIN8 LBCD19 BCD6 BCD12 BCD12 BCD12 BCD10 ASC1 BCD8 BCD8 BCD6 BCD6 BCD4 BCD4 "
            + "BCD8 ASC1 BCD4 BCD5 BCD3 BCD3 ASC7 BCD3 BCD3 ASC2 BCD2 ASC2 BCD2 BCD2 ASC8 BCD8 BCD8 LBCD11 LBCD11 "
            + "LBCD28 LBCD37 LLBCD104 ASC12 ASC6 ASC2 ASC3 ASC8 ASC15 ASC40 LASC64 LASC76 LLASC999 LLASC999 LLBIN999 "
            + "ASC3 ASC3 ASC3 BIN8 BCD18 LLASC99 LLBIN999 LLASC999 LLASC999 LLBIN999 LLASC999 LLBIN999 LLBIN999 "
            + "LLASC512 LLBIN999 BIN8";
    private static PinPad current;

    private final LinkedBlockingQueue<String[]> presented = new LinkedBlockingQueue<>();
    private Future<?> job;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "misb-pinpad");
        t.setDaemon(true);
        return t;
    });
    /** What it printed, line by line. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /** What its display shows. */
    public volatile String display = "";
    private String kek = "", masterKey = "", pinKey = "", macKey = "";
    private final List<String> emv = new ArrayList<>();
    private Process socat;

    private PinPad() {
        current = this;
    }

    /** A PIN pad on a serial line made at device (a link to a new pty); null: none. */
    public static PinPad start(String device) throws IOException, InterruptedException {
        PinPad p = new PinPad();
        if (device != null) {
            File link = new File(device);
            link.delete();
            p.socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link.getAbsolutePath(), "STDIO")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            for (int i = 0; i < 100 && !link.exists(); i++) {
                Thread.sleep(50);
            }
            Thread reader = new Thread(p::serial, "misb-serial");
            reader.setDaemon(true);
            reader.start();
        }
        return p;
    }

    /** Plugs it into the terminal's USB port. */
    public PinPad usb(Context context) {
        UsbDevice device = new UsbDevice.Builder(USB_NAME, UsbPeer.PAX_VENDOR_ID, 1, 0, 0, 0, "PAX", "PIN pad", "1.0",
                new UsbConfiguration[0], "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        UsbPeer.attach(USB_NAME, (peer, data) -> {
            try {
                // an answer that needs no card is there when the terminal first looks
                take(data, peer::write).get(500, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // it waits for the person
            } catch (Exception e) {
                // it was switched off
            }
        });
        return this;
    }

    /** Works on a frame from the terminal; a new one ends the job that still waits for the person. */
    private synchronized Future<?> take(byte[] data, java.util.function.Consumer<byte[]> out) {
        if (job != null) {
            job.cancel(true);
        }
        return job = worker.submit(() -> {
            byte[] msg = unframe(data);
            if (msg != null) {
                byte[] answer = answer(msg);
                if (!Thread.currentThread().isInterrupted()) {
                    out.accept(frame(answer));
                }
            }
            return null;
        });
    }

    public void stop() {
        if (socat != null) {
            socat.destroy();
        }
        worker.shutdownNow();
    }

    /** The person swipes a card on the PIN pad and, if asked, types the PIN. */
    public static void present(String track2, String pin) {
        current.presented.add(new String[]{track2, pin == null ? "" : pin, ""});
    }

    /** The person inserts a chip card (its track 2 equivalent) and, if asked, types the PIN. */
    public static void insert(String track2, String pin) {
        current.presented.add(new String[]{track2, pin == null ? "" : pin, "chip"});
    }

    /** The person presses cancel on the PIN pad. */
    public static void cancel() {
        current.presented.add(CANCEL);
    }

    private void serial() {
        try (InputStream in = socat.getInputStream(); OutputStream out = socat.getOutputStream()) {
            while (true) {
                int b;
                while ((b = in.read()) != 0x02) {
                    if (b < 0) {
                        return;
                    }
                }
                byte[] head = in.readNBytes(2);
                int len = Integer.parseInt(hex(head));
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                frame.write(0x02);
                frame.write(head);
                frame.write(in.readNBytes(len + 2));
                take(frame.toByteArray(), answer -> {
                    try {
                        out.write(answer);
                        out.flush();
                    } catch (IOException e) {
                        // the line is gone
                    }
                });
            }
        } catch (IOException | NumberFormatException e) {
            // the line is gone
        }
    }

    private static byte[] unframe(byte[] f) {
        if (f.length < 5 || f[0] != 0x02) {
            return null;
        }
        int len = Integer.parseInt(hex(Arrays.copyOfRange(f, 1, 3)));
        byte lrc = 0;
        for (int i = 1; i < len + 4 && i < f.length; i++) {
            lrc ^= f[i];
        }
        return f.length >= len + 5 && f[len + 3] == 0x03 && f[len + 4] == lrc ? Arrays.copyOfRange(f, 3, 3 + len) : null;
    }

    private static byte[] frame(byte[] msg) {
        byte[] f = new byte[msg.length + 5];
        f[0] = 0x02;
        System.arraycopy(bytes(String.format("%04d", msg.length)), 0, f, 1, 2);
        System.arraycopy(msg, 0, f, 3, msg.length);
        f[f.length - 2] = 0x03;
        for (int i = 1; i < f.length - 1; i++) {
            f[f.length - 1] ^= f[i];
        }
        return f;
    }

    /** The answer to one message of the terminal. */
    byte[] answer(byte[] msg) throws InterruptedException {
        try {
            return work(msg);
        } catch (RuntimeException e) {
            return reply(msg, "FE", "报文错误", null);
        }
    }

    private byte[] work(byte[] msg) throws InterruptedException {
        char cmd = (char) msg[2];
        byte[] body = Arrays.copyOfRange(msg, 43, msg.length);
        if ("FGH".indexOf(cmd) >= 0) {
            emv.add(cmd + hex(body));
            show((cmd == 'G' ? "公钥" : cmd == 'H' ? "AID" : "IC参数") + "已存, 共 " + emv.size() + " 条EMV参数");
            return reply(msg, "00", "", null);
        }
        if (cmd == 'P') {
            // the EMV completion: the card takes the issuer's answer (8A) from the host's reply
            String arc = tlv(hex(body), "8A");
            show("3030".equals(arc) ? "交易完成" : "交易拒绝 " + (arc == null ? "" : new String(bytes(arc))));
            return reply(msg, "00", "", null);
        }
        JSONObject q = iso(body);
        if (q == null) {
            return reply(msg, "FE", "报文错误", null);
        }
        JSONObject a = new JSONObject();
        for (int f : new int[]{3, 4, 11, 25, 41, 42}) {
            copy(q, a, f);
        }
        set(a, 0, Isojson.getBit(q, 0).substring(0, 3) + "0");
        switch (cmd) {
            case 'Q':
                kek = new String(bytes(Isojson.getBit(q, 48)));
                show("KEK下载成功");
                break;
            case 'K':
                String keys = new String(bytes(Isojson.getBit(q, 61).substring(2)));
                pinKey = keys.substring(0, keys.length() / 2);
                macKey = keys.substring(keys.length() / 2);
                masterKey = String.valueOf(Isojson.getBit(q, 63));
                show("参数下载成功");
                break;
            case 'L':
                keys = Isojson.getBit(q, 61).substring(2);
                pinKey = keys.substring(0, keys.length() / 2);
                macKey = keys.substring(keys.length() / 2);
                show("签到成功");
                break;
            case 'E':
                show("余额: " + Isojson.getBit(q, 54));
                break;
            case 'A':
                print(q);
                return reply(msg, "00", "", null);
            case '0':
            case '7':
            case '5':
            case '4':
                String amount = Isojson.getBit(q, 4);
                show((amount != null ? "金额 " + yuan(amount) + " " : "") + "请刷卡" + ("07".indexOf(cmd) >= 0 ? "并输入密码" : ""));
                // it gives up before the terminal does (PinPadBean's 60 s)
                String[] card = presented.poll(50, TimeUnit.SECONDS);
                if (card == null || card == CANCEL) {
                    show(card == null ? "超时" : "交易取消");
                    return card == null ? reply(msg, "98", "刷卡超时", null) : reply(msg, "FF", "交易取消", null);
                }
                String pan = card[0].split("=")[0];
                Date now = new Date();
                set(a, 2, pan);
                set(a, 12, new SimpleDateFormat("HHmmss").format(now));
                set(a, 13, new SimpleDateFormat("MMdd").format(now));
                if (card[0].contains("=")) {
                    set(a, 14, card[0].split("=")[1].substring(0, 4));
                }
                set(a, 22, (card[2].isEmpty() ? "02" : "05") + (card[1].isEmpty() ? "2" : "1"));
                set(a, 35, card[0].replace('=', 'D'));
                if (!card[2].isEmpty()) {
                    // the card's application cryptogram and what it was made over
                    set(a, 23, "001");
                    set(a, 55, "9F2608" + String.format("%016X", new java.util.Random().nextLong()) + "9F2701809F3602000195050000000000"
                            + "9A03" + new SimpleDateFormat("yyMMdd").format(now) + "9C01009F0206" + (amount == null ? "000000000000" : amount)
                            + "5F2A0201568407A0000003330101");
                }
                if (!card[1].isEmpty()) {
                    set(a, 52, BankHost.pinBlock(pan, card[1]));
                }
                show("处理中");
                break;
            default:
                return reply(msg, "FE", "不支持的指令", null);
        }
        set(a, 39, "00");
        return reply(msg, "00", "", Isojson.json2IsoData(a));
    }

    private static JSONObject iso(byte[] body) {
        setLayout();
        return body.length == 0 ? null : Isojson.isoData3Json(hex(body));
    }

    private static void setLayout() {
        JSONArray fields = new JSONArray();
        String[] types = LAYOUT.split(" ");
        try {
            for (int i = 0; i < types.length; i++) {
                fields.put(new JSONObject().put("name", String.format(i < 10 ? "F0%d" : "F%d", i).replace("F00", "F0"))
                        .put("type", types[i].replaceAll("\\d", "")).put("len", Integer.parseInt(types[i].replaceAll("\\D", ""))));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Isojson.setBitFormat(fields.toString());
    }

    private static void copy(JSONObject from, JSONObject to, int field) {
        set(to, field, Isojson.getBit(from, field));
    }

    private static void set(JSONObject json, int field, String value) {
        Isojson.setBit(json, field, value);
    }

    /** Prints the transaction the terminal sends, as a receipt. */
    private void print(JSONObject q) {
        String code = Isojson.getBit(q, 3), name;
        switch (String.valueOf(code)) {
            case "00A000": name = "消费"; break;
            case "02A000": name = "撤销"; break;
            case "2000B0": name = "退货"; break;
            case "980000": name = "结算"; break;
            default: name = code;
        }
        String pan = String.valueOf(Isojson.getBit(q, 2)), f62 = String.valueOf(Isojson.getBit(q, 62));
        String shop = Isojson.getBit(q, 63) == null ? "" : new String(bytes(Isojson.getBit(q, 63)), GBK);
        String[] lines = {"中国农业银行", "商户名称: " + shop, "商户编号: " + Isojson.getBit(q, 42),
                "终端编号: " + Isojson.getBit(q, 41), "卡    号: " + (pan.length() > 10 ? pan.substring(0, 6) + "******" + pan.substring(pan.length() - 4) : pan),
                "交易类型: " + name, "凭 证 号: " + (f62.length() >= 6 ? f62.substring(0, 6) : f62),
                "批 次 号: " + (f62.length() > 6 ? f62.substring(6) : ""), "参 考 号: " + Isojson.getBit(q, 37),
                "授 权 码: " + Isojson.getBit(q, 38), "日期时间: " + Isojson.getBit(q, 13) + " " + Isojson.getBit(q, 12),
                "金    额: RMB " + (Isojson.getBit(q, 4) == null ? "" : yuan(Isojson.getBit(q, 4))), "持卡人签名", "-----"};
        for (String line : lines) {
            printed.add(line);
            System.out.println("[misb printer] " + line);
        }
    }

    private void show(String text) {
        display = text;
        System.out.println("[misb] " + text);
    }

    /** The answer: the terminal's head with its code and text, then the ISO message (hex) if any. */
    private static byte[] reply(byte[] msg, String code, String text, String iso) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(msg, 0, 9);
        out.write('0');
        out.write('0');
        out.writeBytes(code.getBytes());
        byte[] t = Arrays.copyOf(text.getBytes(GBK), 30);
        for (int i = text.getBytes(GBK).length; i < 30; i++) {
            t[i] = ' ';
        }
        out.writeBytes(t);
        if (iso != null) {
            out.writeBytes(bytes(iso));
        }
        return out.toByteArray();
    }

    /** The value of a one-byte tag in TLVs (hex), or null. */
    private static String tlv(String data, String tag) {
        int p = 0;
        while (p + 4 <= data.length()) {
            boolean twoBytes = (Integer.parseInt(data.substring(p, p + 2), 16) & 0x1f) == 0x1f;
            String t = data.substring(p, p + (twoBytes ? 4 : 2));
            p += t.length();
            int len = Integer.parseInt(data.substring(p, p + 2), 16);
            p += 2;
            if (t.equals(tag)) {
                return data.substring(p, Math.min(data.length(), p + 2 * len));
            }
            p += 2 * len;
        }
        return null;
    }

    private static String yuan(String fen12) {
        long fen = Long.parseLong(fen12);
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
