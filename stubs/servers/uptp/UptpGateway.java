/*
 * Stand-in for the bank's UPTP gateway (a bank's server that can't be had here), the host of the
 * pos/ screens: ISO 8583 messages behind a 5-byte TPDU, in the layout those screens give the
 * packer (PosLoginActivity and the others: fields 0, 3, 4 and 11 BCD, 41 and 42 text, 44 a text of
 * up to 64 characters, the hex of the GBK message, 48 and 60-63 bytes behind a 2-byte length, 64
 * the MAC), which reach it two ways:
 *  - the HTTPS form post of CommunicateActivity (sendPackage = base64 of a 2-byte length and the
 *    message, answered by XML with respCode and recvPackage) on the "url" setting's path
 *    /upay/UPTP.ebf of port 443 (uptp.abchina.com, and the names the pos/ screens fix,
 *    uptp.bank.example and payment.example): a context of the BMP platform's HTTPS server;
 *  - the card host's socket (hostIp:hostPort), whose stand-in passes it the scan refunds and their
 *    queries (TPDU, FF and the area code, the message) (pass).
 * Messages: 0800 with processing code 900000 the main key (field 61: algorithm flag and the key),
 * 940000 sign-in (61: flag, PIN key and MAC key under the main key; 62 voucher and batch numbers),
 * 910000 terminal parameters (63), 920000 the IC parameters' versions and the counts of AIDs and
 * CA public keys (63), 950000 and 930000 one AID or one CA public key by its number (63); 0220 a
 * scan refund (2000B0 WeChat, 2000B1 Alipay, 2000B3 UnionPay) of an order the BMP platform took
 * (48 its number; 57 back the refund's), and 0120 the query of a refund's result (48 the refund's
 * trace, voucher and batch numbers). Refunds go to the platform's order book (BmpPlatform
 * .uptpRefund), which keeps what of an order is left to refund. It checks the MAC of field 64 (the
 * ECB MAC of the UnionPay POS specification under the MAC key it gave at sign-in) and MACs its
 * answers; answer codes as the code reads them: 00, R0 (WeChat, Alipay) and 04 (UnionPay, still
 * being made).
 */
package servers.uptp;

import static servers.bmp.TlvHost.hex;
import static servers.bmp.TlvHost.unhex;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import servers.bmp.BmpPlatform;

public final class UptpGateway {
    /** the path of the "url" setting (and of the addresses the pos/ screens fix) */
    public static final String PATH = "/upay/UPTP.ebf";

    private static final Charset GBK = Charset.forName("GBK");
    /** the layout of fields 0-64 the pos/ screens give the packer: type and (maximum) length */
    private static final String[] LAYOUT = ("BCD4 BIN8 LBCD19 BCD6 BCD12 BCD12 BCD12 BCD10 ASC1 BCD8 BCD8 BCD6 BCD6"
            + " BCD4 BCD4 BCD8 ASC1 BCD4 BCD5 BCD3 BCD3 ASC7 BCD3 BCD3 ASC2 BCD2 ASC2 BCD2 BCD2 ASC8 BCD8 BCD8"
            + " LBCD11 LBCD11 LBCD28 LBCD37 LLBCD104 ASC12 ASC6 ASC2 ASC3 ASC8 ASC15 ASC40 LASC64 LASC76"
            + " LLASC999 LLASC999 LLBIN999 ASC3 ASC3 ASC3 BIN8 BCD18 LLASC99 LLBIN999 LLASC999 LLASC999"
            + " LLBIN999 LLASC999 LLBIN999 LLBIN999 LLASC512 LLBIN999 BIN8").split(" ");

    private static UptpGateway running;

    private final Map<String, String> merchants = new HashMap<>();
    private final Map<String, Terminal> terminals = new HashMap<>();
    /** the AIDs (TLV, hex) and CA public keys (field 63 records after the number) it hands out */
    private final List<String> aids = new ArrayList<>();
    private final List<String> capks = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** What the gateway knows of a terminal (merchant + terminal number). */
    private static final class Terminal {
        byte[] mainKey, pinKey, macKey;
        String invoice = "000000";
        int batch = 1;
        /** the refunds it took, by the refund message's trace number: the refund's order number */
        final Map<String, String> refunds = new HashMap<>();
    }

    private UptpGateway() throws Exception {
        merchants.put("103130154419999", "惠农通便民店");
        // the UnionPay debit and credit applications
        for (String aid : new String[]{"A000000333010101", "A000000333010102"}) {
            aids.add(tlv("9F06", aid) + tlv("DF01", "00") + tlv("9F09", "0020") + tlv("DF11", "D84000A800")
                    + tlv("DF12", "D84004F800") + tlv("DF13", "0010000000") + tlv("9F1B", "00000000")
                    + tlv("DF15", "00000000") + tlv("DF16", "99") + tlv("DF17", "99") + tlv("DF14", "9F3704")
                    + tlv("DF18", "01") + tlv("9F7B", "000000100000") + tlv("DF19", "000000100000")
                    + tlv("DF20", "000000100000") + tlv("DF21", "000000100000"));
        }
        // two CA public keys of the RID A000000333: RSA, exponent 3, with the SHA-1 check sum over
        // RID, index, modulus and exponent
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(3)), random);
        for (String index : new String[]{"08", "09"}) {
            byte[] modulus = unsigned(((RSAPublicKey) gen.generateKeyPair().getPublic()).getModulus());
            String rid = "A000000333";
            byte[] sum = MessageDigest.getInstance("SHA-1").digest(unhex(rid + index + hex(modulus) + "03"));
            capks.add(rid + index + "01" + "01" + String.format("%02X", modulus.length) + hex(modulus) + "000003"
                    + hex(sum) + "301231");
        }
    }

    /** Starts the gateway (once a process) on the BMP platform's HTTPS server, which it starts too. */
    public static synchronized UptpGateway start() throws Exception {
        if (running == null) {
            BmpPlatform.start();
            UptpGateway g = new UptpGateway();
            BmpPlatform.serve(PATH, g::post);
            running = g;
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            BmpPlatform.unserve(PATH);
            running = null;
        }
    }

    /**
     * A message the card host passes on (TPDU, optionally FF and the area code, an ISO 8583
     * message of the gateway's): the answer, or null when it is not one or the gateway does not run.
     */
    public static byte[] pass(byte[] msg) {
        UptpGateway g = running;
        if (g == null || msg.length < 9 || (msg[0] & 0xFF) != 0x60) {
            return null;
        }
        int at = (msg[5] & 0xFF) == 0xFF ? 7 : 5;
        Map<Integer, String> req = unpack(msg, at);
        if (req == null || !req.get(0).matches("0800|0220|0120")) {
            return null;
        }
        return g.answer(msg, at, req);
    }

    /** The HTTPS door: CommunicateActivity's form post. */
    private void post(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String xml;
        byte[] sent = form.get("sendPackage") == null ? new byte[0] : Base64.getDecoder().decode(form.get("sendPackage"));
        byte[] msg = sent.length < 2 ? new byte[0] : sub(sent, 2, Math.min(sent.length, 2 + ((sent[0] & 0xFF) << 8 | sent[1] & 0xFF)));
        int at = msg.length > 5 && (msg[5] & 0xFF) == 0xFF ? 7 : 5;
        Map<Integer, String> req = msg.length < 9 ? null : unpack(msg, at);
        if (!String.valueOf(form.get("sysId")).matches("bcac|mbas|qrcp")) {
            xml = "<respCode>0001</respCode><respExplain>未知的接入系统</respExplain><recvPackage></recvPackage>";
        } else if (req == null) {
            xml = "<respCode>0002</respCode><respExplain>报文格式错</respExplain><recvPackage></recvPackage>";
        } else {
            byte[] reply = answer(msg, at, req);
            byte[] withLen = concat(new byte[]{(byte) (reply.length >> 8), (byte) reply.length}, reply);
            xml = "<respCode>0000</respCode><respExplain>成功</respExplain><recvPackage>"
                    + Base64.getEncoder().encodeToString(withLen) + "</recvPackage>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + xml + "</root>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    // ---------------------------------------------------------------- the rules

    /** The answer to a message: the TPDU back the other way and the answer message (no area code). */
    private synchronized byte[] answer(byte[] msg, int at, Map<Integer, String> req) {
        String type = req.get(0), code = req.getOrDefault(3, "");
        String pos = req.getOrDefault(41, ""), shop = req.getOrDefault(42, "");
        Map<Integer, String> rsp = new TreeMap<>();
        rsp.put(0, type.substring(0, 2) + (char) (type.charAt(2) + 1) + type.substring(3));
        for (int no : new int[]{3, 4, 11, 25, 41, 42, 49}) {
            if (req.containsKey(no)) {
                rsp.put(no, req.get(no));
            }
        }
        Date now = new Date();
        rsp.put(12, new SimpleDateFormat("HHmmss").format(now));
        rsp.put(13, new SimpleDateFormat("MMdd").format(now));
        String job = "0800".equals(type) ? jobName(code) : refundName(code) + ("0120".equals(type) ? "查询" : "");
        Terminal t = terminals.get(shop + pos);
        byte[] iso = sub(msg, at, msg.length);
        String merchant = merchants.get(shop);
        boolean macked = !"900000".equals(code) && !"940000".equals(code);
        if (merchant == null) {
            refuse(rsp, "03", "无效商户");
        } else if (macked && (t == null || t.macKey == null)) {
            refuse(rsp, "81", "终端未签到");
        } else if (macked && !hex(mac(t.macKey, iso)).equals(req.get(64))) {
            refuse(rsp, "A0", "MAC校验错");
        } else if ("0800".equals(type)) {
            manage(code, req, rsp, shop + pos, merchant);
            t = terminals.get(shop + pos);
        } else if (job.startsWith("?")) {
            refuse(rsp, "12", "不支持的交易");
        } else if ("0220".equals(type)) {
            refund(t, code, req, rsp);
        } else {
            refundResult(t, code, req, rsp);
        }
        System.out.println("[uptp] " + pos + " " + job + ("0220".equals(type) ? " " + req.get(48) : "")
                + ("950000".equals(code) || "930000".equals(code) ? " " + req.get(63) : "")
                + (req.containsKey(4) ? " " + yuan(Long.parseLong(req.get(4))) : "") + " -> " + rsp.get(39)
                + (rsp.containsKey(44) ? " " + new String(unhex(rsp.get(44)), GBK) : "")
                + (rsp.containsKey(57) ? " " + rsp.get(57) : ""));
        if (t != null && t.macKey != null && macked) {
            rsp.put(64, "0000000000000000");
        }
        byte[] out = pack(rsp);
        if (rsp.containsKey(64)) {
            System.arraycopy(mac(t.macKey, out), 0, out, out.length - 8, 8);
        }
        byte[] tpdu = {msg[0], msg[3], msg[4], msg[1], msg[2]};
        return concat(tpdu, out);
    }

    /** Key download, sign-in and the downloads of parameters, AIDs and CA public keys. */
    private void manage(String code, Map<Integer, String> req, Map<Integer, String> rsp, String id, String merchant) {
        Terminal t = terminals.get(id);
        int n = req.containsKey(63) ? Integer.parseInt(req.get(63)) : 0;
        switch (code) {
            case "900000":
                if (t == null) {
                    t = new Terminal();
                    terminals.put(id, t);
                }
                t.mainKey = key();
                rsp.put(61, "01" + hex(t.mainKey));
                break;
            case "940000":
                if (t == null || t.mainKey == null) {
                    refuse(rsp, "A7", "请先下载主密钥");
                    return;
                }
                t.pinKey = key();
                t.macKey = key();
                rsp.put(61, "01" + hex(des3(true, t.mainKey, t.pinKey)) + hex(des3(true, t.mainKey, t.macKey)));
                rsp.put(62, t.invoice + String.format("%06d", t.batch));
                break;
            case "910000":
                rsp.put(63, parameters(merchant));
                break;
            case "920000":
                rsp.put(63, "020101000000" + "020101000000" + "02010101" + String.format("%02d%02d", capks.size(), aids.size()));
                break;
            case "950000":
                if (n < 1 || n > aids.size()) {
                    refuse(rsp, "25", "无此AID");
                    return;
                }
                rsp.put(63, String.format("%02d", n) + aids.get(n - 1));
                break;
            case "930000":
                if (n < 1 || n > capks.size()) {
                    refuse(rsp, "25", "无此公钥");
                    return;
                }
                rsp.put(63, String.format("%02d", n) + capks.get(n - 1));
                break;
            default:
                refuse(rsp, "12", "不支持的交易");
                return;
        }
        rsp.put(39, "00");
    }

    /**
     * Terminal parameters as field 63 (the layout PosLoginActivity.savePrm and DownloadParams
     * read): software and parameter versions, update address, merchant name (GBK), MCC,
     * capabilities, limits, flags (sensitive data encrypted 01, contactless on).
     */
    private static String parameters(String merchant) {
        byte[] name = new byte[40];
        Arrays.fill(name, (byte) ' ');
        byte[] gbk = merchant.getBytes(GBK);
        System.arraycopy(gbk, 0, name, 0, Math.min(gbk.length, name.length));
        return "00000000000000000001" + "00000000002026121601" + "0".repeat(80) + hex(name) + "00005812"
                + "F".repeat(48) + "0000" + "03" + "03" + "03" + "03" + "000010000000" + "000010000000"
                + "00" + "01" + "01" + "00" + "01" + "00" + "01" + "00";
    }

    /** A refund of an order the BMP platform took: the platform's order book answers it. */
    private void refund(Terminal t, String code, Map<Integer, String> req, Map<Integer, String> rsp) {
        String order = req.get(48);
        if (order == null || !req.containsKey(4)) {
            refuse(rsp, "30", "报文格式错");
            return;
        }
        String[] a = BmpPlatform.uptpRefund(order, channel(code), Long.parseLong(req.get(4)), req.get(41) + req.get(11));
        if (req.containsKey(62) && req.get(62).length() >= 12 && req.get(62).substring(0, 6).compareTo(t.invoice) > 0) {
            t.invoice = req.get(62).substring(0, 6);
        }
        answered(t, code, req, rsp, a);
    }

    /** The result of a refund the gateway took, by the refund message's trace number (48: trace + 62). */
    private void refundResult(Terminal t, String code, Map<Integer, String> req, Map<Integer, String> rsp) {
        String trace = req.getOrDefault(48, "").length() >= 6 ? req.get(48).substring(0, 6) : "";
        String refundId = t.refunds.get(trace);
        if (refundId == null) {
            refuse(rsp, "25", "原交易不存在");
            return;
        }
        answered(t, code, req, rsp, BmpPlatform.uptpRefundState(refundId));
    }

    /** The platform's answer {code, text, refund order number, rrn} in the codes the screens read. */
    private void answered(Terminal t, String code, Map<Integer, String> req, Map<Integer, String> rsp, String[] a) {
        boolean union = "2000B3".equals(code);
        if ("00".equals(a[0]) || "RB".equals(a[0])) {
            // made ("00") or being made by the wallet ("RB"): WeChat and Alipay answer R0 either
            // way, UnionPay 00 or 04 (ask again)
            rsp.put(39, union ? ("00".equals(a[0]) ? "00" : "04") : "R0");
            rsp.put(44, hex(a[1].getBytes(GBK)));
            rsp.put(57, a[2]);
            rsp.put(37, a[3]);
            if ("0220".equals(req.get(0))) {
                t.refunds.put(req.get(11), a[2]);
            }
        } else {
            refuse(rsp, a[0], a[1]);
        }
    }

    private static void refuse(Map<Integer, String> rsp, String code, String text) {
        rsp.put(39, code);
        byte[] gbk = text.getBytes(GBK);
        rsp.put(44, hex(sub(gbk, 0, Math.min(gbk.length, 32))));
    }

    private static String jobName(String code) {
        switch (code) {
            case "900000":
                return "主密钥下载";
            case "940000":
                return "签到";
            case "910000":
                return "参数下载";
            case "920000":
                return "IC卡参数下载";
            case "950000":
                return "AID下载";
            case "930000":
                return "公钥下载";
            default:
                return "?" + code;
        }
    }

    private static String refundName(String code) {
        int channel = channel(code);
        return channel == 1 ? "微信退款" : channel == 2 ? "支付宝退款" : channel == 4 ? "银联二维码退款" : "?" + code;
    }

    /** The wallet a refund's processing code names (the platform's channel numbers). */
    private static int channel(String code) {
        return "2000B0".equals(code) ? 1 : "2000B1".equals(code) ? 2 : "2000B3".equals(code) ? 4 : -1;
    }

    // ---------------------------------------------------------------- ISO 8583, keys, MAC

    /** The fields of the message at data[at..] (digits, hex or text by type), or null when it does not fit the layout. */
    static Map<Integer, String> unpack(byte[] data, int at) {
        try {
            Map<Integer, String> m = new TreeMap<>();
            int[] pos = {at};
            m.put(0, read(data, pos, 0));
            if (pos[0] + 8 > data.length || (data[pos[0]] & 0x80) != 0) {
                return null;
            }
            byte[] bitmap = sub(data, pos[0], pos[0] + 8);
            pos[0] += 8;
            for (int no = 2; no <= 64; no++) {
                if ((bitmap[(no - 1) / 8] & (0x80 >> ((no - 1) % 8))) != 0) {
                    m.put(no, read(data, pos, no));
                }
            }
            return pos[0] == data.length && m.get(0).matches("\\d{4}") ? m : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String read(byte[] data, int[] pos, int no) {
        String type = LAYOUT[no].replaceAll("\\d", "");
        String base = type.replace("L", "");
        int prefix = type.length() - base.length();
        int count = Integer.parseInt(LAYOUT[no].replaceAll("\\D", ""));
        if (prefix > 0) {
            count = Integer.parseInt(hex(sub(data, pos[0], pos[0] + prefix)));
            pos[0] += prefix;
        }
        int bytes = "BCD".equals(base) ? (count + 1) / 2 : count;
        if (pos[0] + bytes > data.length) {
            throw new IndexOutOfBoundsException();
        }
        byte[] body = sub(data, pos[0], pos[0] + bytes);
        pos[0] += bytes;
        if ("BCD".equals(base)) {
            String digits = hex(body);
            return digits.length() == count ? digits : prefix == 0 ? digits.substring(1) : digits.substring(0, count);
        }
        if ("BIN".equals(base)) {
            return hex(body);
        }
        String text = new String(body, GBK);
        return prefix == 0 ? text.replaceAll(" +$", "") : text;
    }

    /** The message of these fields (field 0, the bitmap, the fields), as the pos/ screens' packer lays it. */
    static byte[] pack(Map<Integer, String> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] bitmap = new byte[8];
        for (int no : fields.keySet()) {
            if (no >= 2 && fields.get(no) != null) {
                bitmap[(no - 1) / 8] |= 0x80 >> ((no - 1) % 8);
            }
        }
        write(out, 0, fields.get(0));
        out.writeBytes(bitmap);
        for (Map.Entry<Integer, String> f : fields.entrySet()) {
            if (f.getKey() >= 2 && f.getValue() != null) {
                write(out, f.getKey(), f.getValue());
            }
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, int no, String value) {
        String type = LAYOUT[no].replaceAll("\\d", "");
        String base = type.replace("L", "");
        int prefix = type.length() - base.length();
        int len = Integer.parseInt(LAYOUT[no].replaceAll("\\D", ""));
        byte[] body;
        int count;
        if ("BCD".equals(base)) {
            String digits = prefix == 0 ? "0".repeat(Math.max(0, len - value.length())) + value : value;
            count = digits.length();
            body = unhex(digits.length() % 2 == 0 ? digits : prefix == 0 ? "0" + digits : digits + "0");
        } else {
            body = "BIN".equals(base) ? unhex(value) : value.getBytes(GBK);
            if (prefix == 0) {
                byte[] fixed = new byte[len];
                Arrays.fill(fixed, "ASC".equals(base) ? (byte) ' ' : 0);
                System.arraycopy(body, 0, fixed, 0, Math.min(body.length, len));
                body = fixed;
            }
            count = body.length;
        }
        if (prefix > 0) {
            out.writeBytes(unhex(String.format(prefix == 1 ? "%02d" : "%04d", count)));
        }
        out.writeBytes(body);
    }

    /**
     * The ECB MAC of the UnionPay POS specification over the message without its last 8 bytes
     * (field 64): folded by XOR into 8 bytes, written as 16 hex characters, the first 8 encrypted,
     * XORed with the last 8 and encrypted again; the first 8 hex characters of that, as ASCII.
     */
    static byte[] mac(byte[] key, byte[] message) {
        byte[] block = new byte[8];
        for (int i = 0; i < message.length - 8; i++) {
            block[i % 8] ^= message[i];
        }
        byte[] text = hex(block).getBytes(StandardCharsets.US_ASCII);
        byte[] left = des3(true, key, sub(text, 0, 8));
        for (int i = 0; i < 8; i++) {
            left[i] ^= text[8 + i];
        }
        return hex(des3(true, key, left)).substring(0, 8).getBytes(StandardCharsets.US_ASCII);
    }

    /** Triple DES (a double-length key), ECB. */
    private static byte[] des3(boolean encrypt, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(concat(key, sub(key, 0, 8)), "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private byte[] key() {
        byte[] k = new byte[16];
        random.nextBytes(k);
        return k;
    }

    private static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        return b[0] == 0 ? sub(b, 1, b.length) : b;
    }

    private static String yuan(long fen) {
        return String.format("%d.%02d", fen / 100, fen % 100);
    }

    static byte[] sub(byte[] b, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(b, from, r, 0, r.length);
        return r;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
