/*
 * The bank host's part for terminals with a standard PIN pad (the app's misb screens: BMP packets
 * with szPinpadType "21"): working keys in the sign-in and parameter answers (AbcPinKey and
 * AbcMacKey, the master key under the KEK in the raw field), the EMV parameters as records of
 * their own (TransType H an AID, G a CA public key, the TLVs in the raw field; on the socket they
 * follow the answer to the first request, which gives their number in TransCount; over HTTPS each
 * is asked for by its number), the settlement totals as the 30 numbers MisbSettleActivity prints,
 * the issuer's answer to a chip card in the raw field (8A, 91), and the online reprint of a
 * transaction by its reference (8) or of the terminal's last one (D).
 */
package servers.bank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PinPadTerminals {
    /** The bank's EMV parameters: an AID (UnionPay debit) and a CA public key. */
    private static final String[][] EMV = {
            {"H", "9F0608A000000333010101DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000DF150400000000DF160199DF170199DF14039F3704DF180101"},
            {"G", "9F0605A0000003339F220180DF050832303330313233319F0601019F070101DF0210B4A1C3D5E7F90213A5B7C9D1E3F50719DF040103"}};

    private final BankHost bank;
    private final Map<String, BmpRecord> byRrn = new HashMap<>();
    private final Map<String, BmpRecord> last = new HashMap<>();
    private final Random random = new Random();

    PinPadTerminals(BankHost bank) {
        this.bank = bank;
    }

    synchronized BmpRecord handle(BmpRecord q) {
        String type = q.get("TransType");
        if (!"21".equals(q.get("szPinpadType"))) {
            return bank.handle(q);
        }
        if ("8".equals(type) || "D".equals(type)) {
            return reprint(q, type);
        }
        BmpRecord r = bank.handle(q);
        if (type.length() == 1 && "0754".contains(type) && q.get("EntryMode").startsWith("05")) {
            // to a chip card the issuer answers in the raw field: 8A its code and, approving, 91 its data
            String code = String.format("%02X%02X", (int) r.get("RespCode").charAt(0), (int) r.get("RespCode").charAt(1));
            r.raw(hex("8A02" + code + ("3030".equals(code) ? String.format("910A%016X", random.nextLong()) + code : "")));
        }
        if (!"00".equals(r.get("RespCode"))) {
            return r;
        }
        switch (type) {
            case "L":
                keys(r);
                break;
            case "K":
                keys(r).raw(hex(String.format("%016X%016X", random.nextLong(), random.nextLong())));
                break;
            case "I":
                if (q.count() > 0 && q.count() <= EMV.length) {
                    emv(r, q.count());
                } else {
                    r.count(EMV.length);
                }
                break;
            case "9": {
                StringBuilder totals = new StringBuilder();
                Matcher m = Pattern.compile("(\\d+)笔([\\d.]+)元").matcher(r.get("Result"));
                while (m.find()) {
                    totals.append(m.group(1)).append(' ').append(m.group(2)).append(' ');
                }
                // 微信, 支付宝, QQ and 银联 code payments do not go through the card host
                for (int i = 0; i < 12; i++) {
                    totals.append("0 0.00 ");
                }
                r.raw(totals.toString().trim().getBytes());
                break;
            }
            case "0":
            case "5":
            case "4": {
                BmpRecord kept = copy(r);
                byRrn.put(r.get("Rrn"), kept);
                last.put(r.get("TermId"), kept);
                break;
            }
            default:
        }
        return r;
    }

    /** What follows the answer on the socket: the EMV records, after the first answer of a download. */
    List<byte[]> following(byte[] msg, byte[] reply) {
        BmpRecord q = BmpRecord.unzip(msg, true), a = BmpRecord.unzip(reply, false);
        if (q == null || a == null || !"21".equals(q.get("szPinpadType")) || !"I".equals(q.get("TransType"))
                || q.count() > 0 || !"00".equals(a.get("RespCode"))) {
            return Collections.emptyList();
        }
        List<byte[]> records = new ArrayList<>();
        for (int n = 1; n <= EMV.length; n++) {
            records.add(emv(copy(a), n).zip(false));
        }
        return records;
    }

    private BmpRecord emv(BmpRecord r, int n) {
        return r.set("TransType", EMV[n - 1][0]).raw(hex(EMV[n - 1][1])).count(n);
    }

    private BmpRecord keys(BmpRecord r) {
        return r.set("AbcPinKey", String.format("%016X%016X", random.nextLong(), random.nextLong()))
                .set("AbcMacKey", String.format("%016X%016X", random.nextLong(), random.nextLong()));
    }

    private BmpRecord reprint(BmpRecord q, String type) {
        BmpRecord orig = "8".equals(type) ? byRrn.get(q.get("Rrn")) : last.get(q.get("TermId"));
        if (orig == null || !orig.get("TermId").equals(q.get("TermId"))) {
            System.out.println("[bank] " + type + " " + q.get("TermId") + " " + q.get("Rrn") + " -> 25 原交易不存在");
            bank.answered.add(type + " 25");
            return copy(q).set("RespCode", "25").set("Result", "原交易不存在");
        }
        System.out.println("[bank] " + type + " " + q.get("TermId") + " " + orig.get("Rrn") + " -> 00");
        bank.answered.add(type + " 00");
        return copy(orig).set("OrigTransType", orig.get("TransType")).set("TransType", type);
    }

    private static BmpRecord copy(BmpRecord r) {
        return BmpRecord.unzip(r.zip(false), false);
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
