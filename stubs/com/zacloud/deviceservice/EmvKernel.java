/*
 * Part of the stand-in for the terminal's device service (com.zacloud.deviceservice, a vendor
 * service no registry serves): one PBOC kernel flow (IPBOC.startPBOC) on the card in the slot
 * (contact) or in the field (qPBOC). It selects the application, takes the amount, reads the
 * card, has the card data confirmed, runs the card's cardholder verification, asks the card for
 * an ARQC and hands it over for the online request, then has the card answer the host's result.
 * It waits for each answer of the app (IPBOC.import*, inputOnlineResult) until aborted.
 * It does no offline data authentication (no certificates are checked), and says so in the TVR.
 */
package com.zacloud.deviceservice;

import static com.zacloud.deviceservice.Front.LOCK;

import android.os.Bundle;
import android.os.RemoteException;

import com.zacloud.deviceservice.aidl.OnlineResultHandler;
import com.zacloud.deviceservice.aidl.PBOCHandler;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class EmvKernel extends Job {

    static final String AMOUNT = "amount";
    static final String APP_SELECT = "appSelect";
    static final String CARD_CONFIRM = "cardConfirm";
    static final String PIN = "pin";
    static final String CERT = "cert";
    static final String ONLINE = "online";

    /** online request: contact ARQC, qPBOC ARQC */
    static final int ARQC = 2;
    static final int QPBOC_ARQC = 201;

    /** transaction results (onTransactionResult) */
    static final int RESULT_APPROVED = 0;
    static final int RESULT_ABORTED = 11;
    static final int RESULT_READ_FAILED = 12;
    static final int RESULT_CARD_MOVED = 143;
    static final int RESULT_QPBOC_READ_FAILED = 203;
    static final int RESULT_NO_APP = 206;

    /** online result processing (onProccessResult) */
    static final int ONLINE_OK = 0;
    static final int ONLINE_DECLINED = 105;
    static final int ONLINE_ABORTED = 106;
    static final int ONLINE_FAILED = 11;

    /** tags of the field 55 data handed to the app, in this order */
    private static final String[] ICC_TAGS = {"9F26", "9F27", "9F10", "9F37", "9F36", "95", "9A", "9C", "9F02",
            "5F2A", "82", "9F1A", "9F03", "9F33", "9F34", "9F35", "9F1E", "84", "9F09", "9F41", "9F63", "9B",
            "50", "9F12"};
    private static final String[] REVERSAL_TAGS = {"95", "9F1E", "9F10", "9F36", "DF31"};
    /** data the terminal gives GENERATE AC (CDOL1), plus 8A for the second */
    private static final String[] CDOL_TAGS = {"9F02", "9F03", "9F1A", "95", "5F2A", "9A", "9C", "9F37", "82",
            "8A"};

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Pboc pboc;
    private final int transType;
    private final Bundle param;
    private final PBOCHandler handler;
    private final boolean contactless;

    /** the selected application of the card */
    volatile Map<String, String> app;
    /** the transaction's data: terminal, card and kernel */
    final Map<String, String> data = Collections.synchronizedMap(new LinkedHashMap<>());
    private final byte[] tvr = new byte[5];
    private final byte[] tsi = new byte[2];

    /** the step the kernel waits for the app's answer to; guarded by LOCK */
    private String waitingFor;
    long amount;
    int appSelect;
    boolean cardConfirmed;
    int pinOption;
    byte[] pin;
    int certResult;
    Bundle onlineResult;
    OnlineResultHandler onlineHandler;

    EmvKernel(Pboc pboc, int transType, Bundle param, PBOCHandler handler) {
        super("device-pboc");
        this.pboc = pboc;
        this.transType = transType;
        this.param = param;
        this.handler = handler;
        this.contactless = param.getInt("cardType", 0) == 1;
    }

    /**
     * Hands the app's answer to the kernel when it waits for that step, and returns once the
     * kernel has gone on to its next wait or ended.
     *
     * @return false when the kernel does not wait for this step
     */
    boolean answer(String step, Runnable set) {
        int n;
        synchronized (LOCK) {
            if (cancelled || !step.equals(waitingFor)) {
                return false;
            }
            set.run();
            waitingFor = null;
            n = settled;
            LOCK.notifyAll();
        }
        awaitSettled(n);
        return true;
    }

    /** Names the step whose answer the kernel takes next; set before the callback that asks. */
    private void expect(String step) {
        synchronized (LOCK) {
            waitingFor = step;
        }
    }

    /** Waits for the answer to the expected step (none may come: then until aborted). */
    private void await() {
        synchronized (LOCK) {
            while (waitingFor != null) {
                pause();
            }
            resume();
        }
    }

    private Card cardInReader() {
        synchronized (LOCK) {
            return contactless ? Front.field : Front.slot;
        }
    }

    private void end(int result, String error) throws RemoteException {
        Bundle bundle = new Bundle();
        if (error != null) {
            bundle.putString("ERROR", error);
        }
        handler.onTransactionResult(result, bundle);
    }

    @Override
    void work() throws Exception {
        Card card = cardInReader();
        if (card == null || card.mifare || card.apps.isEmpty()) {
            end(contactless ? RESULT_QPBOC_READ_FAILED : RESULT_READ_FAILED, "读卡失败");
            return;
        }

        // application selection; a contactless card offers its first application
        List<Map<String, String>> candidates = card.apps;
        Map<String, String> selected = candidates.get(0);
        if (!contactless && candidates.size() > 1) {
            List<String> names = new ArrayList<>();
            for (Map<String, String> a : candidates) {
                names.add(a.containsKey("50") ? new String(Hex.fromHex(a.get("50"))) : a.get("4F"));
            }
            expect(APP_SELECT);
            handler.onSelectApplication(names);
            await();
            if (appSelect < 1 || appSelect > candidates.size()) {
                end(RESULT_NO_APP, "应用选择失败");
                return;
            }
            selected = candidates.get(appSelect - 1);
        }
        if (selected.get("4F") == null) {
            end(contactless ? RESULT_QPBOC_READ_FAILED : RESULT_NO_APP, "无可用应用");
            return;
        }
        app = selected;

        // amount: given when the flow starts, else asked for
        amount = param.getLong("authAmount", 0);
        if (amount <= 0 && transType != 9 && transType != 12 && transType != 13) {
            expect(AMOUNT);
            handler.onRequestAmount();
            await();
        }

        // processing options and records: the card's data joins the terminal's
        if (cardInReader() != card) {
            end(contactless ? RESULT_QPBOC_READ_FAILED : RESULT_CARD_MOVED, "卡片移位");
            return;
        }
        card.atc++;
        Date now = new Date();
        data.putAll(pboc.terminalData);
        data.putAll(app);
        data.put("84", app.get("4F"));
        data.put("9F02", String.format("%012d", amount));
        data.put("9F03", "000000000000");
        data.put("9A", new SimpleDateFormat("yyMMdd", Locale.US).format(now));
        data.put("9F21", new SimpleDateFormat("HHmmss", Locale.US).format(now));
        data.put("9C", transactionTypeCode());
        byte[] un = new byte[4];
        RANDOM.nextBytes(un);
        data.put("9F37", Hex.toHex(un));
        data.put("9F41", String.format("%08d", pboc.nextSequence()));
        data.put("9F36", String.format("%04X", card.atc & 0xFFFF));
        putText("9F16", param.getString("merchantId"));
        putText("9F1C", param.getString("terminalId"));
        putText("9F4E", param.getString("merchantName"));
        // offline data authentication was not performed
        tvr[0] |= 0x80;
        if (contactless) {
            // qPBOC: the card answers with its cryptogram while it is read
            generateAc(card, "80", 0xA0);
        }

        expect(CARD_CONFIRM);
        handler.onConfirmCardInfo(cardInfo());
        await();
        if (!cardConfirmed) {
            end(RESULT_ABORTED, "交易中止");
            return;
        }
        if (transType == 12) {
            // the simple flow only reads the card
            return;
        }

        if (!verifyCardholder()) {
            return;
        }

        if (!contactless) {
            // terminal risk management: the floor limit
            String floorLimit = data.get("9F1B");
            if (floorLimit != null && amount > Long.parseLong(floorLimit, 16)) {
                tvr[3] |= 0x80;
            }
            tsi[0] |= 0x28;
            if (cardInReader() != card) {
                end(RESULT_CARD_MOVED, "卡片移位");
                return;
            }
            // first GENERATE AC: the terminal asks to go online
            generateAc(card, "80", 0xA0);
        }
        Bundle request = new Bundle();
        request.putInt("RESULT", contactless ? QPBOC_ARQC : ARQC);
        request.putString("ARQC_TLV", tlvOf(ICC_TAGS));
        expect(ONLINE);
        handler.onRequestOnlineProcess(request);
        await();

        onlineDone(card);
    }

    /**
     * Cardholder verification: a contact card's CVM list (8E), rule by rule; a contactless card
     * asks for the online PIN through its card transaction qualifiers (9F6C).
     *
     * @return false when the flow ended
     */
    private boolean verifyCardholder() throws RemoteException {
        if (contactless) {
            String ctq = data.get("9F6C");
            if (ctq != null && (Integer.parseInt(ctq.substring(0, 2), 16) & 0x80) != 0) {
                expect(PIN);
                handler.onRequestInputPIN(true, 0);
                await();
                if (pinOption != 1) {
                    end(RESULT_ABORTED, "交易中止");
                    return false;
                }
                if (pin != null) {
                    tvr[2] |= 0x04;
                    data.put("9F34", "020000");
                    return true;
                }
            }
            data.put("9F34", "1F0002");
            return true;
        }

        tsi[0] |= 0x40;
        String list = data.get("8E");
        if (list == null || list.length() < 20) {
            // ICC data missing
            tvr[0] |= 0x20;
            data.put("9F34", "3F0000");
            return true;
        }
        String lastRule = "3F00";
        for (int i = 16; i + 4 <= list.length(); i += 4) {
            String rule = list.substring(i, i + 4);
            lastRule = rule;
            int code = Integer.parseInt(rule.substring(0, 2), 16);
            boolean applyNext = (code & 0x40) != 0;
            switch (code & 0x3F) {
                case 0x02:
                    // enciphered PIN verified online
                    expect(PIN);
                    handler.onRequestInputPIN(true, 0);
                    await();
                    if (pinOption != 1) {
                        end(RESULT_ABORTED, "交易中止");
                        return false;
                    }
                    if (pin != null) {
                        tvr[2] |= 0x04;
                        data.put("9F34", rule + "00");
                        return true;
                    }
                    // PIN entry required, PIN pad present, but PIN was not entered
                    tvr[2] |= 0x08;
                    break;
                case 0x20:
                    // cardholder's certificate (PBOC): the holder's ID shown for confirmation
                    String id = data.get("9F61");
                    if (id != null) {
                        expect(CERT);
                        String holder = new String(Hex.fromHex(id)).trim();
                        handler.onConfirmCertInfo(certTypeName(data.get("9F62")), holder);
                        await();
                        if (certResult == 1) {
                            data.put("9F34", rule + "02");
                            return true;
                        }
                        if (certResult != 2) {
                            end(RESULT_ABORTED, "交易中止");
                            return false;
                        }
                    }
                    break;
                case 0x1E:
                    // signature, on the receipt
                    data.put("9F34", rule + "00");
                    return true;
                case 0x1F:
                    data.put("9F34", rule + "02");
                    return true;
                default:
                    // a method this terminal does not support (offline PIN)
                    break;
            }
            if (!applyNext) {
                break;
            }
        }
        // cardholder verification was not successful
        tvr[2] |= 0x80;
        data.put("9F34", lastRule + "01");
        return true;
    }

    /**
     * The host's answer: a contact card makes its second GENERATE AC (TC when the host approved,
     * else AAC) and runs the issuer's scripts; the app gets the result data.
     */
    private void onlineDone(Card card) throws RemoteException {
        boolean isOnline = onlineResult.getBoolean("isOnline");
        String respCode = onlineResult.getString("respCode");
        String field55 = onlineResult.getString("field55");
        Map<String, String> host = Hex.parseTlv(field55 == null ? "" : field55);
        boolean approved = isOnline && "00".equals(respCode);
        if (isOnline && respCode != null) {
            data.put("8A", Hex.toHex(respCode.getBytes()));
        }
        if (host.containsKey("91")) {
            // issuer authentication data given; the card has no issuer sharing its key to check
            // it with, so it takes the issuer's answer as it comes
            tsi[0] |= 0x10;
        }
        String scriptResults = runScripts(host);

        int result;
        if (contactless) {
            result = approved ? ONLINE_OK : (isOnline ? ONLINE_DECLINED : ONLINE_FAILED);
        } else if (cardInReader() != card) {
            result = ONLINE_ABORTED;
        } else {
            generateAc(card, approved ? "40" : "00", approved ? 0x60 : 0x20);
            result = approved ? ONLINE_OK : (isOnline ? ONLINE_DECLINED : ONLINE_FAILED);
        }
        Bundle out = new Bundle();
        out.putString("RESULT_TLV", tlvOf(ICC_TAGS));
        if (scriptResults != null) {
            out.putString("SCRIPT_TLV", Hex.tlv("DF31", scriptResults));
        }
        out.putString("REVERSAL_TLV", tlvOf(REVERSAL_TAGS));
        onlineHandler.onProccessResult(result, out);
        if (result == ONLINE_OK) {
            end(RESULT_APPROVED, null);
        }
    }

    /**
     * Issuer scripts (71 before, 72 after the final cryptogram): each is run and reported in
     * DF31 as "successful" with its script identifier (9F18).
     */
    private String runScripts(Map<String, String> host) {
        StringBuilder results = new StringBuilder();
        for (String tag : new String[] {"71", "72"}) {
            String script = host.get(tag);
            if (script != null) {
                String id = Hex.parseTlv(script).get("9F18");
                results.append("20").append(id != null && id.length() == 8 ? id : "00000000");
            }
        }
        if (results.length() == 0) {
            return null;
        }
        tsi[0] |= 0x04;
        data.put("DF31", results.toString());
        return results.toString();
    }

    /**
     * GENERATE AC on the card: cryptogram information data, issuer application data and the
     * cryptogram over the terminal's data.
     */
    private void generateAc(Card card, String cid, int cvr) {
        data.put("95", Hex.toHex(tvr));
        data.put("9B", Hex.toHex(tsi));
        StringBuilder cdol = new StringBuilder();
        for (String tag : CDOL_TAGS) {
            String v = data.get(tag);
            if (v != null) {
                cdol.append(v);
            }
        }
        data.put("9F27", cid);
        data.put("9F10", Card.issuerAppData(app, cvr));
        data.put("9F26", card.generateAc(cdol.toString()));
    }

    private void putText(String tag, String text) {
        if (text != null && !text.isEmpty()) {
            data.put(tag, Hex.toHex(text.getBytes(Charset.forName("GBK"))));
        }
    }

    private String transactionTypeCode() {
        switch (transType) {
            case 9:
            case 13:
                return "31";
            case 10:
                return "03";
            default:
                return "00";
        }
    }

    private static String certTypeName(String type) {
        if (type == null) {
            return "身份证";
        }
        switch (type) {
            case "00":
                return "身份证";
            case "01":
                return "军官证";
            case "02":
                return "护照";
            case "03":
                return "入境证";
            case "04":
                return "临时身份证";
            default:
                return "其它";
        }
    }

    private Bundle cardInfo() {
        Bundle info = new Bundle();
        info.putString("PAN", cardValue("PAN"));
        info.putString("TRACK2", cardValue("TRACK2"));
        info.putString("CARD_SN", cardValue("CARD_SN"));
        info.putString("EXPIRED_DATE", cardValue("EXPIRED_DATE"));
        return info;
    }

    /**
     * PAN, TRACK2 (with D as separator), CARD_SN, EXPIRED_DATE (YYMM) of the card read, or the
     * value of a tag of the transaction.
     */
    String cardValue(String name) {
        switch (name) {
            case "PAN":
                return trimF(data.get("5A"));
            case "TRACK2":
                return trimF(data.get("57"));
            case "CARD_SN":
                return data.get("5F34");
            case "EXPIRED_DATE":
                String exp = data.get("5F24");
                return exp == null || exp.length() < 4 ? exp : exp.substring(0, 4);
            default:
                return data.get(name.toUpperCase());
        }
    }

    String tlvOf(String[] tags) {
        StringBuilder sb = new StringBuilder();
        for (String tag : tags) {
            String v = data.get(tag.toUpperCase());
            if (v != null) {
                sb.append(Hex.tlv(tag.toUpperCase(), v));
            }
        }
        return sb.toString();
    }

    private static String trimF(String s) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        while (end > 0 && (s.charAt(end - 1) == 'F' || s.charAt(end - 1) == 'f')) {
            end--;
        }
        return s.substring(0, end);
    }
}
