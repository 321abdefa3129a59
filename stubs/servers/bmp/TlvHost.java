/*
 * Part of the stand-in for the BMP payment platform (BmpPlatform): its BmpTlv door, frames of
 * TPDU (5 bytes) + message type + TLVs (3-byte tag, 2-byte length, value):
 *  - 001 "A" key download: a new main key for the terminal (042 merchant, 041 terminal) in 048;
 *  - 001 "B" sign-on: a PIN key and a MAC key under the main key in 061;
 *  - 001 "D" pay / "E" query / "F" refund of the Hebei barcode payments (message type 50 WeChat,
 *    52 Alipay, 72 UnionPay), followed by an 8-byte MAC: DES with the MAC key over the TLVs
 *    folded by XOR; answers carry one too;
 *  - TPDU 61...: an uploaded transaction record (TLVs only), answered with TLVs only.
 */
package servers.bmp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import servers.bmp.BmpPlatform.Answer;
import servers.bmp.BmpPlatform.Order;

public final class TlvHost {
    /** merchant + terminal -> {main key, MAC key} (hex) */
    private static final Map<String, String[]> keys = new HashMap<>();
    /** the records terminals uploaded */
    static final List<Map<String, String>> uploaded = new ArrayList<>();

    private TlvHost() {
    }

    static synchronized byte[] answer(byte[] frame) throws Exception {
        byte[] tpdu = {frame[0], frame[3], frame[4], frame[1], frame[2]};
        Map<String, String> rsp = new LinkedHashMap<>();
        if ((frame[0] & 0xFF) == 0x61) {
            upload(parse(frame, 5, frame.length), rsp);
            return pack(rsp);
        }
        int type = frame[5] & 0xFF;
        String op = parse(frame, 6, 11 + ((frame[9] & 0xFF) << 8 | frame[10] & 0xFF)).get("001");
        boolean macked = !"A".equals(op) && !"B".equals(op);
        int end = macked ? frame.length - 8 : frame.length;
        Map<String, String> req = parse(frame, 6, end);
        String terminal = req.get("042") + req.get("041");
        String[] key = keys.get(terminal);
        BmpPlatform p = BmpPlatform.get();
        if (macked && (key == null || key[1] == null)) {
            rsp.put("039", "81");
            rsp.put("044", "终端未签到");
        } else if (macked && !hex(mac(sub(frame, 6, end), key[1])).equals(hex(sub(frame, end, frame.length)))) {
            rsp.put("039", "A0");
            rsp.put("044", "MAC校验错");
        } else if ("A".equals(op)) {
            keys.put(terminal, new String[]{random(), null});
            rsp.put("039", "00");
            rsp.put("048", keys.get(terminal)[0]);
        } else if ("B".equals(op)) {
            if (key == null) {
                rsp.put("039", "A7");
                rsp.put("044", "请先下载主密钥");
            } else {
                key[1] = random();
                rsp.put("039", "00");
                rsp.put("061", des3(random(), key[0]) + des3(key[1], key[0]));
            }
        } else if ("D".equals(op)) {
            hb(p.pay(type == 50 ? 1 : type == 52 ? 2 : type == 72 ? 4 : -1, req.get("076"), num(req.get("004")),
                    req.get("011"), null, req.get("042"), req.get("041")), rsp);
        } else if ("E".equals(op)) {
            hb(p.state(p.byId(req.get("801"))), rsp);
        } else if ("F".equals(op)) {
            // the Hebei host answers a refund once the wallet has made it
            Answer a = p.refund(p.byId(req.get("801")), num(req.get("004")), req.get("011"), null);
            hb("RB".equals(a.code) ? p.refundState(a.order) : a, rsp);
        } else {
            rsp.put("039", "12");
            rsp.put("044", "不支持的交易");
        }
        byte[] body = pack(rsp);
        byte[] out = BmpPlatform.concat(tpdu, body);
        if (!macked) {
            return out;
        }
        return BmpPlatform.concat(out, key != null && key[1] != null ? mac(body, key[1]) : new byte[8]);
    }

    private static void hb(Answer a, Map<String, String> rsp) {
        boolean waiting = "NP".equals(a.code);
        rsp.put("039", waiting ? "05" : a.code);
        rsp.put("044", waiting ? "05" + a.text : a.text);
        Order o = a.order;
        if (o != null) {
            Order sale = o.orig != null ? o.orig : o;
            rsp.put("801", sale.id);
            rsp.put("072", String.valueOf(o.amount));
            rsp.put("803", "42" + sale.id);
            if (o.orig != null) {
                rsp.put("804", o.id);
            }
            if (!o.date.isEmpty()) {
                rsp.put("075", o.date + o.time);
            }
        }
    }

    private static void upload(Map<String, String> rec, Map<String, String> rsp) {
        if (rec.get("042") == null || rec.get("041") == null) {
            rsp.put("039", "03");
            rsp.put("040", "无效商户");
            return;
        }
        for (Map<String, String> r : uploaded) {
            if (r.get("042").equals(rec.get("042")) && r.get("041").equals(rec.get("041"))
                    && String.valueOf(r.get("067")).equals(rec.get("067")) && String.valueOf(r.get("060")).equals(rec.get("060"))) {
                rsp.put("039", "94");
                rsp.put("040", "重复上送");
                return;
            }
        }
        uploaded.add(rec);
        rsp.put("039", "00");
        rsp.put("040", "上送成功");
    }

    private static Map<String, String> parse(byte[] b, int from, int to) throws Exception {
        Map<String, String> m = new HashMap<>();
        for (int i = from; i + 5 <= to; ) {
            int len = (b[i + 3] & 0xFF) << 8 | b[i + 4] & 0xFF;
            m.put(new String(b, i, 3, "GBK"), new String(b, i + 5, len, "GBK"));
            i += 5 + len;
        }
        return m;
    }

    private static byte[] pack(Map<String, String> fields) throws Exception {
        byte[] out = new byte[0];
        for (Map.Entry<String, String> f : fields.entrySet()) {
            byte[] v = f.getValue().getBytes("GBK");
            out = BmpPlatform.concat(out, BmpPlatform.concat(f.getKey().getBytes("GBK"),
                    BmpPlatform.concat(new byte[]{(byte) (v.length >> 8), (byte) v.length}, v)));
        }
        return out;
    }

    /** The app's BmpTlv MAC: the body folded into 8 bytes by XOR, DES under the MAC key's first half. */
    static byte[] mac(byte[] body, String keyHex) throws Exception {
        byte[] mac = new byte[8];
        for (int i = 0; i < body.length; i++) {
            mac[i % 8] ^= body[i];
        }
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(unhex(keyHex.substring(0, 16)), "DES"));
        return c.doFinal(mac);
    }

    /** A double-length key (hex) encrypted under another with triple DES. */
    private static String des3(String keyHex, String underHex) throws Exception {
        byte[] k = unhex(underHex);
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BmpPlatform.concat(k, sub(k, 0, 8)), "DESede"));
        return hex(c.doFinal(unhex(keyHex)));
    }

    private static String random() {
        byte[] k = new byte[16];
        new SecureRandom().nextBytes(k);
        return hex(k);
    }

    private static long num(String s) {
        return s == null ? 0 : Long.parseLong(s.trim());
    }

    private static byte[] sub(byte[] b, int from, int to) {
        byte[] r = new byte[to - from];
        System.arraycopy(b, from, r, 0, r.length);
        return r;
    }

    public static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }

    public static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
