/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): a card a person presents. A chip card (contact or contactless)
 * holds its EMV applications as TLV data and answers GENERATE AC with a cryptogram under its own
 * key; a Mifare S50 card holds 64 blocks of 16 bytes behind sector keys.
 */
package com.zacloud.deviceservice;

import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Card {

    /** answer to reset of the chip: direct convention, T=0, two historical bytes */
    static final String ATR = "3B021450";
    /** UnionPay debit application, for a chip card whose data names no AID */
    static final String UNIONPAY_DEBIT_AID = "A000000333010101";
    /** key of a Mifare sector nobody set (transport key) */
    static final String TRANSPORT_KEY = "FFFFFFFFFFFF";

    private static final SecureRandom RANDOM = new SecureRandom();

    final boolean contactless;
    final boolean mifare;
    /** EMV applications of a chip card (tag -> value, hex); empty when the chip does not answer */
    final List<Map<String, String>> apps = new ArrayList<>();
    /** Mifare memory and sector keys */
    final byte[][] blocks = new byte[64][16];
    final byte[][] keyA = new byte[16][];
    final byte[][] keyB = new byte[16][];
    final byte[] uid = new byte[4];
    /** the chip's own secret key for its cryptograms */
    private final byte[] acKey = new byte[16];
    /** application transaction counter */
    int atc;

    private Card(boolean contactless, boolean mifare) {
        this.contactless = contactless;
        this.mifare = mifare;
        RANDOM.nextBytes(uid);
        RANDOM.nextBytes(acKey);
    }

    /**
     * A chip card. Each appTlv is the hex TLV data of one application; what it leaves out is
     * taken from pan and track2 (5A, 57, 5F24) and a plain PBOC debit profile (4F UnionPay
     * debit, 5F34 01, 82 7C00, for contact cards 8E online PIN / signature / no CVM). A null pan
     * makes a card whose chip does not answer.
     */
    static Card chip(boolean contactless, String pan, String track2, String... appTlvs) {
        Card card = new Card(contactless, false);
        if (pan == null) {
            return card;
        }
        if (appTlvs == null || appTlvs.length == 0) {
            appTlvs = new String[] {""};
        }
        for (String appTlv : appTlvs) {
            Map<String, String> app = new LinkedHashMap<>();
            app.put("4F", UNIONPAY_DEBIT_AID);
            app.put("5A", padF(pan));
            if (track2 != null) {
                app.put("57", padF(track2.replace('=', 'D')));
                int idx = track2.indexOf('=');
                if (idx > 0 && track2.length() >= idx + 5) {
                    String yymm = track2.substring(idx + 1, idx + 5);
                    try {
                        int day = YearMonth.of(2000 + Integer.parseInt(yymm.substring(0, 2)),
                                Integer.parseInt(yymm.substring(2, 4))).lengthOfMonth();
                        app.put("5F24", yymm + day);
                    } catch (RuntimeException e) {
                        // not a date: the card has no expiry date
                    }
                }
            }
            app.put("5F34", "01");
            app.put("82", "7C00");
            if (!contactless) {
                app.put("8E", "000000000000000042031E031F03");
            }
            app.putAll(Hex.parseTlv(appTlv));
            card.apps.add(app);
        }
        String atcHex = card.apps.get(0).get("9F36");
        if (atcHex != null) {
            card.atc = Integer.parseInt(atcHex, 16);
        }
        return card;
    }

    /**
     * A Mifare S50 card with track 2 (ASCII, zero padded) in blocks 4 to 6 of sector 1, which
     * opens with the given key (as key A and key B); the other sectors keep the transport key.
     */
    static Card mifare(String track2, String key) {
        Card card = new Card(true, true);
        byte[] tk2 = track2.getBytes();
        for (int i = 0; i < tk2.length && i < 48; i++) {
            card.blocks[4 + i / 16][i % 16] = tk2[i];
        }
        for (int sector = 0; sector < 16; sector++) {
            byte[] k = Hex.fromHex(sector == 1 ? key : TRANSPORT_KEY);
            card.keyA[sector] = k;
            card.keyB[sector] = k;
            byte[] trailer = card.blocks[sector * 4 + 3];
            System.arraycopy(k, 0, trailer, 0, 6);
            System.arraycopy(Hex.fromHex("FF078069"), 0, trailer, 6, 4);
            System.arraycopy(k, 0, trailer, 10, 6);
        }
        System.arraycopy(card.uid, 0, card.blocks[0], 0, 4);
        return card;
    }

    /**
     * GENERATE AC: the cryptogram over the transaction data the terminal sends, an ISO 9797-1
     * MAC (algorithm 3) under the card's key.
     */
    String generateAc(String cdolData) {
        byte[] data = Hex.fromHex(cdolData + String.format("%04X", atc & 0xFFFF) + "80");
        byte[] padded = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        byte[] k1 = Hex.copy(acKey, 0, 8);
        byte[] k2 = Hex.copy(acKey, 8, 8);
        byte[] h = new byte[8];
        for (int i = 0; i < padded.length; i += 8) {
            for (int j = 0; j < 8; j++) {
                h[j] ^= padded[i + j];
            }
            h = Hex.des(true, k1, h);
        }
        h = Hex.des(false, k2, h);
        return Hex.toHex(Hex.des(true, k1, h));
    }

    /**
     * Issuer application data (9F10) the card returns with a cryptogram: its own when the data
     * gives one, else length, key index 01, cryptogram version 01 and the card verification
     * results, whose first byte tells the cryptogram types of the first and second GENERATE AC.
     */
    static String issuerAppData(Map<String, String> app, int cvr) {
        String own = app.get("9F10");
        if (own != null) {
            return own;
        }
        return "06010103" + String.format("%02X", cvr) + "0000";
    }

    private static String padF(String s) {
        return s.length() % 2 == 0 ? s : s + "F";
    }
}
