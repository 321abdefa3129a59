/*
 * Stand-in for the external MIS terminal (惠农通 MIS PIN pad) on the app's serial line, the device
 * that activity/trans/mis/MisSerialPortCtrlActivity talks to: a pty (made by socat) whose other end
 * is the setting AppParam.Comm.MIS_PINPAD_PORT. Frames are STX, a 2-byte length, the message, ETX
 * and the XOR of all but STX; a message is path, type, 6 session bytes, download flag and 2-byte
 * response code (the app's path-1 hello leaves out the last three), then TLVs (bean/MisBean).
 * The terminal takes the card and PIN the person presents (console: mis <track2> [pin], mis cancel),
 * packs the bank host's BMP packet (servers.bank.BmpRecord) for the app to forward (path 3), reads
 * the host's answer (path 0x83), keeps its own transaction log, and answers by path 0x82 TLVs:
 * 8A result, FF80 message, 5A card, 9F02 amount, FF45 reference, FF42 trace, FF43 voucher...
 */
package servers.mis;

import servers.bank.BankHost;
import servers.bank.BmpRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MisTerminal {
    private static final Charset GBK = Charset.forName("GBK");
    private static final String[] CANCEL = {};
    private static MisTerminal current;

    private final Process socat;
    private final InputStream in;
    private final OutputStream out;
    private final LinkedBlockingQueue<String[]> presented = new LinkedBlockingQueue<>();
    private final Map<String, byte[]> log = new HashMap<>();
    private final String mrchId = "103130154419999", termId = "12306097";
    private String mrchName = "";
    private int trace, voucher;
    /** The job waiting for the host's answer: its FF50 code, card and request TLVs. */
    private String job;
    private String[] card;
    private Map<String, byte[]> request;

    private MisTerminal(Process socat) {
        this.socat = socat;
        in = socat.getInputStream();
        out = socat.getOutputStream();
    }

    /** Makes the serial line at device (a link to a new pty) and answers on it. */
    public static MisTerminal start(String device) throws IOException, InterruptedException {
        File link = new File(device);
        link.delete();
        Process p = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + link.getAbsolutePath(), "STDIO")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 100 && !link.exists(); i++) {
            Thread.sleep(50);
        }
        MisTerminal t = new MisTerminal(p);
        Thread reader = new Thread(t::run, "mis-terminal");
        reader.setDaemon(true);
        reader.start();
        current = t;
        return t;
    }

    public void stop() {
        socat.destroy();
    }

    /** The person swipes a card on the terminal and, if asked, types the PIN. */
    public static void present(String track2, String pin) {
        current.presented.add(new String[]{track2, pin == null ? "" : pin});
    }

    /** The person presses cancel on the terminal. */
    public static void cancel() {
        current.presented.add(CANCEL);
    }

    private void run() {
        try {
            while (true) {
                byte[] msg = readFrame();
                if (msg != null) {
                    handle(msg);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the line is gone
        }
    }

    private byte[] readFrame() throws IOException {
        int b;
        while ((b = in.read()) != 0x02) {
            if (b < 0) {
                throw new IOException("closed");
            }
        }
        byte[] head = in.readNBytes(2);
        int len = ((head[0] & 0xff) << 8) | (head[1] & 0xff);
        byte[] rest = in.readNBytes(len + 2);
        byte lrc = (byte) (head[0] ^ head[1]);
        for (int i = 0; i < len + 1; i++) {
            lrc ^= rest[i];
        }
        return rest.length == len + 2 && rest[len] == 0x03 && rest[len + 1] == lrc ? Arrays.copyOf(rest, len) : null;
    }

    private void send(byte[] msg, int path, String rsp, byte[] body) throws IOException {
        ByteArrayOutputStream m = new ByteArrayOutputStream();
        m.write(path);
        m.write(msg, 1, 7); // type and session, as the app sent them
        m.write(0);
        m.write(rsp.getBytes());
        m.write(body);
        byte[] data = m.toByteArray();
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x02;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        frame[data.length + 3] = 0x03;
        byte lrc = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            lrc ^= frame[i];
        }
        frame[frame.length - 1] = lrc;
        out.write(frame);
        out.flush();
    }

    private void handle(byte[] msg) throws IOException, InterruptedException {
        int path = msg[0] & 0xff;
        if (path == 0x01) {
            job = null;
            send(msg, 0x81, "00", new byte[0]);
            return;
        }
        Map<String, byte[]> tlv = parse(Arrays.copyOfRange(msg, 11, msg.length));
        if (path == 0x83 && job != null) {
            BmpRecord answer = BmpRecord.unzip(Arrays.copyOfRange(msg, 11, msg.length), false);
            send(msg, 0x82, "00", answer == null ? result("96", "系统故障") : finish(answer));
            job = null;
            return;
        }
        if (path != 0x02 || tlv.get("FF50") == null) {
            send(msg, 0x82, "00", result("FE", "报文错误"));
            return;
        }
        String code = new String(tlv.get("FF50"), GBK);
        String type;
        switch (code) {
            case "0083130": type = "L"; break;
            case "0183151": type = "Q"; break;
            case "0183150": type = "K"; break;
            case "0183120": type = "I"; break;
            case "0153110": type = "9"; break;
            case "0113110": type = "7"; break;
            case "0121110": type = "0"; break;
            case "0132110": type = "5"; break;
            case "0132111": type = "4"; break;
            case "0180120": {
                byte[] logged = tlv.get("FF43") == null ? null : log.get(hex(tlv.get("FF43")));
                send(msg, 0x82, "00", logged != null ? logged : result("25", "无此交易"));
                return;
            }
            default:
                send(msg, 0x82, "00", result("FE", "不支持的交易"));
                return;
        }
        BmpRecord q = new BmpRecord().set("TransType", type).set("MrchId", mrchId).set("TermId", termId)
                .set("TraceNo", String.format("%06d", ++trace));
        card = null;
        if ("7054".contains(type)) {
            long fen = tlv.get("9F02") == null ? 0 : Long.parseLong(hex(tlv.get("9F02")));
            System.out.println("[mis] " + (fen > 0 ? "金额 " + yuan(fen) + " " : "") + "请刷卡" + ("70".contains(type) ? "并输入密码" : ""));
            card = presented.poll(170, TimeUnit.SECONDS);
            if (card == null || card == CANCEL) {
                System.out.println("[mis] " + (card == null ? "超时" : "交易取消"));
                send(msg, 0x82, "00", card == null ? result("98", "刷卡超时") : result("FF", "交易取消"));
                return;
            }
            String pan = card[0].split("=")[0];
            q.set("Pan", pan).set("Track2", card[0]).set("ExpiryDate", card[0].contains("=") ? card[0].split("=")[1].substring(0, 4) : "");
            if (!card[1].isEmpty()) {
                q.set("PIN", BankHost.pinBlock(pan, card[1]));
            }
            if (fen > 0) {
                q.set("szAmount", yuan(fen));
            }
            if ("04".contains(type)) {
                q.set("VoucherNo", String.format("%06d", voucher + 1));
            } else if ("5".equals(type)) {
                q.set("VoucherNo", tlv.get("FF58") == null ? "" : String.format("%06d", Long.parseLong(hex(tlv.get("FF58")))));
            }
            if (tlv.get("FF5A") != null) {
                q.set("Rrn", hex(tlv.get("FF5A")));
            }
        }
        job = type;
        request = tlv;
        send(msg, 0x03, "00", q.zip(true));
    }

    /** The answer to the app once the host has answered; a financial job goes in the log. */
    private byte[] finish(BmpRecord a) {
        String rsp = a.get("RespCode");
        if (!"00".equals(rsp)) {
            System.out.println("[mis] 交易失败 " + rsp + " " + a.get("Result"));
            return result(rsp, a.get("Result"));
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        tlv(b, "8A", "00".getBytes());
        switch (job) {
            case "L":
            case "K":
                mrchName = a.get("SignInMrchName");
                tlv(b, "FF80", ("L".equals(job) ? "签到成功" : "参数下载成功").getBytes(GBK));
                break;
            case "Q":
                tlv(b, "FF80", "密钥下载成功".getBytes(GBK));
                break;
            case "I":
                tlv(b, "FF80", "AID下载成功".getBytes(GBK));
                break;
            case "9":
                tlv(b, "FF80", ("结算成功 " + a.get("Result")).getBytes(GBK));
                break;
            case "7":
                tlv(b, "FF80", ("余额 " + a.get("Balance")).getBytes(GBK));
                tlv(b, "9F02", bcd(String.format("%012d", Math.round(Double.parseDouble(a.get("Balance")) * 100))));
                break;
            default:
                tlv(b, "FF80", "交易成功".getBytes(GBK));
                tlv(b, "9F02", bcd(String.format("%012d", Math.round(Double.parseDouble(a.get("szAmount")) * 100))));
                tlv(b, "89", a.get("AuthNo").getBytes());
                tlv(b, "FF45", a.get("Rrn").getBytes());
                tlv(b, "FF43", bcd(String.format("%06d", ++voucher)));
                tlv(b, "FF41", a.get("CardName").getBytes(GBK));
                if ("5".equals(job)) {
                    tlv(b, "FF58", bcd(a.get("VoucherNo")));
                }
                if (request.get("FF5A") != null) {
                    tlv(b, "FF5A", request.get("FF5A"));
                }
        }
        tlv(b, "9F16", mrchId.getBytes());
        tlv(b, "9F1C", termId.getBytes());
        if (!mrchName.isEmpty()) {
            tlv(b, "9F4E", mrchName.getBytes(GBK));
        }
        tlv(b, "FF44", bcd(a.get("BatchNo")));
        tlv(b, "FF42", bcd(a.get("TraceNo")));
        tlv(b, "9A", bcd(a.get("TransDate").substring(2)));
        tlv(b, "9F21", bcd(a.get("TransTime")));
        if (card != null) {
            String pan = card[0].split("=")[0];
            tlv(b, "5A", bcd(pan.length() % 2 == 0 ? pan : pan + "F"));
            if (!a.get("ExpiryDate").isEmpty()) {
                tlv(b, "5F24", bcd(a.get("ExpiryDate")));
            }
        }
        byte[] body = b.toByteArray();
        if ("054".contains(job)) {
            log.put(String.format("%06d", voucher), body);
        }
        System.out.println("[mis] " + new String(parse(body).get("FF80"), GBK));
        return body;
    }

    private static byte[] result(String rsp, String message) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        tlv(b, "8A", rsp.getBytes());
        tlv(b, "FF80", message.getBytes(GBK));
        return b.toByteArray();
    }

    private static void tlv(ByteArrayOutputStream b, String tag, byte[] value) {
        b.writeBytes(bcd(tag));
        if (value.length > 0x7f) {
            b.write(0x81);
        }
        b.write(value.length);
        b.writeBytes(value);
    }

    private static Map<String, byte[]> parse(byte[] data) {
        Map<String, byte[]> m = new HashMap<>();
        int p = 0;
        while (p + 2 <= data.length) {
            int tagLen = (data[p] & 0x1f) == 0x1f ? 2 : 1;
            String tag = hex(Arrays.copyOfRange(data, p, p + tagLen));
            p += tagLen;
            int len = data[p++] & 0xff;
            if (len == 0x81) {
                len = data[p++] & 0xff;
            }
            m.put(tag, Arrays.copyOfRange(data, p, Math.min(p + len, data.length)));
            p += len;
        }
        return m;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static byte[] bcd(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }
}
