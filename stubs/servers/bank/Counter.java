/*
 * The bank host's part for the self-service counters (bankAppType 4, the app's activity/trans/
 * selfhelp screens): requests whose pinpad type is "13", the counter's XZ PIN pad. The host keeps
 * a master key for each counter and gives the PIN pad its keys as the counter loads them: at key
 * download (Q) the master key in the first 8 bytes of AbcKEK under the transport key 31..31 (DES),
 * at each sign-in (L) a new PIN key in AbcPinKey under the master key. The counter's PIN blocks
 * come encrypted under that PIN key; the host turns them back into clear format-0 blocks before it
 * checks the PIN. A balance (7) is laid out as the counter's screen reads it: currency, sign, then
 * the amount in fen (12 digits).
 */
package servers.bank;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class Counter {
    private static final byte[] TRANSPORT_KEY = "11111111".getBytes();

    private final Map<String, byte[]> masterKeys = new HashMap<>();
    private final Map<String, byte[]> pinKeys = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private static boolean fromCounter(BmpRecord q) {
        return "13".equals(q.get("szPinpadType"));
    }

    /** Before the host reads a counter's request: its PIN block in clear. */
    void request(BmpRecord q) {
        byte[] pinKey = pinKeys.get(q.get("TermId"));
        if (fromCounter(q) && pinKey != null && q.get("PIN").length() == 16) {
            q.set("PIN", hex(des(Cipher.DECRYPT_MODE, pinKey, unhex(q.get("PIN")))));
        }
    }

    /** After the host has approved a counter's request (r its answer). */
    void answer(BmpRecord q, BmpRecord r) {
        if (!fromCounter(q)) {
            return;
        }
        String term = q.get("TermId");
        switch (q.get("TransType")) {
            case "Q":
                r.set("AbcKEK", hex(des(Cipher.ENCRYPT_MODE, TRANSPORT_KEY, masterKey(term))) + r.get("AbcKEK").substring(16));
                break;
            case "L":
                byte[] pinKey = new byte[8];
                random.nextBytes(pinKey);
                pinKeys.put(term, pinKey);
                r.set("AbcPinKey", hex(des(Cipher.ENCRYPT_MODE, masterKey(term), pinKey)));
                break;
            case "7":
                long fen = Math.round(Double.parseDouble(r.get("Balance")) * 100);
                r.set("Balance", String.format("156C%012d", fen));
                break;
            default:
                break;
        }
    }

    /** The counter's master key, the same at each key download. */
    private byte[] masterKey(String term) {
        return masterKeys.computeIfAbsent(term, t -> {
            byte[] key = new byte[8];
            random.nextBytes(key);
            return key;
        });
    }

    private static byte[] des(int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unhex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 0xff));
        }
        return s.toString();
    }
}
