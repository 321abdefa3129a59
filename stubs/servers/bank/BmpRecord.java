/*
 * The bank host's packet (no registry serves its format): the fixed-layout record the app's
 * bean/TransBmp packs, NUL-ended text fields at fixed offsets, LZO1X-compressed behind "ZIP". A
 * request carries the whole record (from its "01" at offset 0); a reply carries it from offset 2,
 * as TransBmp.UnPackBmp reads it. The bank host and the MIS terminal stand-in share it.
 */
package servers.bank;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BmpRecord {
    public static final int SIZE = 2344;
    private static final Charset GBK = Charset.forName("GBK");
    private static final Map<String, int[]> FIELDS = new HashMap<>();

    static {
        // name, offset, size (as TransBmp.PackTransBmp lays them out; a sign-in reply's merchant name
        // is where UnPackBmp reads it, 60 bytes into the raw field at 932)
        Object[] layout = {"TransType", 2, 2, "IssuerId", 4, 3, "TraceNo", 7, 7, "VoucherNo", 35, 7,
                "BatchNo", 42, 7, "Pan", 49, 21, "Track2", 70, 38, "ExpiryDate", 218, 5, "MrchId", 223, 16,
                "TermId", 239, 9, "TransDate", 248, 9, "TransTime", 257, 7, "Rrn", 264, 13, "RespCode", 277, 3,
                "Result", 280, 51, "AuthNo", 331, 7, "CardName", 340, 41, "PIN", 424, 17, "Balance", 441, 30,
                "OpId", 473, 17, "szAidCount", 707, 6, "szAmount", 713, 14, "SignInMrchName", 992, 41,
                "AbcKEK", 1450, 49, "OrigTransType", 338, 2, "EntryMode", 213, 5, "szPinpadType", 628, 3,
                "AbcPinKey", 1499, 49, "AbcMacKey", 1548, 49};
        for (int i = 0; i < layout.length; i += 3) {
            FIELDS.put((String) layout[i], new int[]{(Integer) layout[i + 1], (Integer) layout[i + 2]});
        }
        // the self-service counter's PIN pad type and the PIN key it gets at sign-in (Counter)
        FIELDS.put("szPinpadType", new int[]{628, 3});
        FIELDS.put("AbcPinKey", new int[]{1499, 49});
    }

    private final byte[] buf = new byte[SIZE];

    public BmpRecord() {
        buf[0] = '0';
        buf[1] = '1';
    }

    public String get(String name) {
        int[] f = FIELDS.get(name);
        int end = f[0];
        while (end < f[0] + f[1] && buf[end] != 0) {
            end++;
        }
        return new String(buf, f[0], end - f[0], GBK).trim();
    }

    public BmpRecord set(String name, String value) {
        int[] f = FIELDS.get(name);
        Arrays.fill(buf, f[0], f[0] + f[1], (byte) 0);
        byte[] b = value == null ? new byte[0] : value.getBytes(GBK);
        System.arraycopy(b, 0, buf, f[0], Math.min(b.length, f[1] - 1));
        return this;
    }

    /** The 4-byte little-endian transaction count at offset 730. */
    public int count() {
        return (buf[730] & 0xff) | (buf[731] & 0xff) << 8 | (buf[732] & 0xff) << 16 | (buf[733] & 0xff) << 24;
    }

    public BmpRecord count(int n) {
        for (int i = 0; i < 4; i++) {
            buf[730 + i] = (byte) (n >> (8 * i));
        }
        return this;
    }

    /** Sets the raw field at 932 (TransBmp.szRawData) and its 4-byte little-endian length at 1446. */
    public BmpRecord raw(byte[] data) {
        Arrays.fill(buf, 932, 1450, (byte) 0);
        System.arraycopy(data, 0, buf, 932, Math.min(data.length, 513));
        buf[1446] = (byte) Math.min(data.length, 513);
        buf[1447] = (byte) (Math.min(data.length, 513) >> 8);
        return this;
    }

    /** "ZIP" and the record compressed from offset 0 (a request) or 2 (a reply). */
    public byte[] zip(boolean request) {
        int from = request ? 0 : 2;
        LzoCompressor c = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        byte[] out = new byte[SIZE + c.getCompressionOverhead(SIZE)];
        lzo_uintp len = new lzo_uintp(out.length);
        c.compress(buf, from, SIZE - from, out, 0, len);
        byte[] packet = new byte[3 + len.value];
        System.arraycopy("ZIP".getBytes(), 0, packet, 0, 3);
        System.arraycopy(out, 0, packet, 3, len.value);
        return packet;
    }

    /** The record in a packet made by zip(request), or null when it is not one. */
    public static BmpRecord unzip(byte[] packet, boolean request) {
        if (packet.length < 3 || !"ZIP".equals(new String(packet, 0, 3))) {
            return null;
        }
        LzoDecompressor d = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null);
        byte[] out = new byte[64 * 1024];
        lzo_uintp len = new lzo_uintp(out.length);
        d.decompress(packet, 3, packet.length - 3, out, 0, len);
        BmpRecord r = new BmpRecord();
        int at = request ? 0 : 2;
        System.arraycopy(out, 0, r.buf, at, Math.min(len.value, SIZE - at));
        return r;
    }
}
