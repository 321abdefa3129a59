/*
 * Stand-in for the smart POS that the app drives over Bluetooth (pinpad interface 2: the compos/
 * screens through activity/trans/compos/ComPosBluetoothCtlActivity, to the address COMPOS_BTMAC).
 * It listens on RFCOMM (console/Rfcomm) and answers each request, a 4-digit length and the JSON
 * "transId" text, in the same frame: LI sign-in, LO settlement, 01 balance, 02 sale, 03 void (by
 * check number), 04 refund (by reference), 05 scan pay, 06 scan refund (by order number), 08 the
 * result of a session, 09 face pay, 11 face refund (by reference), DK key download, DP parameter
 * download, RT reset, HS handshake. Card jobs take the card the person presents on it (console:
 * smartpos <track2|card number>); its acquirer keeps the card balances; scan pays above 1000.00
 * wait for the payer's password (console: smartpos payer). It keeps its own records, prints its
 * slip on its own printer and settles its batch.
 */
package servers.compos;

import com.braletec.console.Rfcomm;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SmartPos {
    public static final String ADDRESS = "00:1B:10:5A:70:01";
    public static final String CARD = "6222020000000001", POOR_CARD = "6222020000000002";
    private static final String MERCHANT = "103130158120001", TERMINAL = "12306101", NAME = "惠农通智能POS商户";
    private static SmartPos current;

    private final ServerSocket server;
    private final LinkedBlockingQueue<String> cards = new LinkedBlockingQueue<>();
    private final Map<String, Long> balances = new HashMap<>();
    private final List<JSONObject> records = new ArrayList<>();
    /** The lines its printer printed. */
    public final List<String> printed = Collections.synchronizedList(new ArrayList<>());
    /** The transIds it was asked, in order. */
    public final List<String> asked = Collections.synchronizedList(new ArrayList<>());
    private int trace, check, ref, order, batch = 1;

    private SmartPos(ServerSocket server) {
        this.server = server;
        balances.put(CARD, 100000L);
        balances.put(POOR_CARD, 1000L);
    }

    public static SmartPos start() throws IOException {
        SmartPos pos = new SmartPos(Rfcomm.listen(ADDRESS));
        Thread t = new Thread(pos::serve, "smart-pos");
        t.setDaemon(true);
        t.start();
        current = pos;
        return pos;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The person presents a card on the smart POS (its number, or track 2 with it). */
    public static void present(String card) {
        current.cards.add(card.split("[=D]")[0]);
    }

    /** The payer enters the password of the scan payment waiting for it. */
    public static String payer() {
        synchronized (current) {
            for (JSONObject r : current.records) {
                if ("AA".equals(r.optString("resCode"))) {
                    current.put(r, "resCode", "00");
                    current.put(r, "resMsg", "交易成功");
                    current.slip(r);
                    return "paid " + r.optString("orderNo");
                }
            }
        }
        return "no payment waits for the payer";
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                OutputStream out = s.getOutputStream();
                byte[] head = new byte[4];
                while (true) {
                    in.readFully(head);
                    byte[] body = new byte[Integer.parseInt(new String(head, StandardCharsets.US_ASCII))];
                    in.readFully(body);
                    String text = new String(body, StandardCharsets.UTF_8).trim();
                    byte[] answer = answer(text).toString().getBytes(StandardCharsets.UTF_8);
                    out.write(String.format("%04d", answer.length).getBytes(StandardCharsets.US_ASCII));
                    out.write(answer);
                    out.flush();
                }
            } catch (IOException | RuntimeException e) {
                // the app closed the channel after its answer
            }
        }
    }

    synchronized JSONObject answer(String text) {
        JSONObject req;
        try {
            req = (JSONObject) new JSONTokener(text).nextValue();
        } catch (JSONException | ClassCastException e) {
            return result(new JSONObject(), "30", "报文格式错误");
        }
        String id = req.optString("transId");
        System.out.println("[smartpos] " + id + " " + req);
        asked.add(id);
        JSONObject r = new JSONObject();
        put(r, "transId", id);
        put(r, "sessionId", req.optString("sessionId"));
        switch (id) {
            case "RT":
                cards.clear();
                return result(r, "00", "复位成功");
            case "HS":
                return result(r, "00", "连接成功");
            case "LI":
            case "DP":
                return result(r, "00", "LI".equals(id) ? "签到成功" : "参数下载成功");
            case "DK":
                return result(r, "00", "密钥下载成功");
            case "LO":
                return settle(r);
            case "08":
                for (int i = records.size() - 1; i >= 0; i--) {
                    if (records.get(i).optString("sessionId").equals(req.optString("sessionId"))) {
                        return records.get(i);
                    }
                }
                return result(r, "25", "原交易不存在");
            default:
        }
        long amt = req.optLong("amt", 0);
        put(r, "amt", String.format("%012d", amt));
        JSONObject org = null;
        switch (id) {
            case "01":
            case "02":
            case "03":
            case "04":
                String card = card();
                if (card == null) {
                    return result(r, "98", "刷卡超时");
                }
                put(r, "cardNo", card);
                put(r, "cardInputMethod", "021");
                put(r, "expDate", "3012");
                put(r, "cardIssuer", "01030000");
                put(r, "paytype", 0);
                if (!balances.containsKey(card)) {
                    return result(r, "14", "无效卡号");
                }
                if ("01".equals(id)) {
                    put(r, "amt", String.format("%012d", balances.get(card)));
                    return result(r, "00", "余额 " + balances.get(card) / 100 + "." + String.format("%02d", balances.get(card) % 100));
                }
                if ("02".equals(id)) {
                    if (balances.get(card) < amt) {
                        return record(result(r, "51", "余额不足"));
                    }
                    balances.put(card, balances.get(card) - amt);
                    return record(done(r, "消费"));
                }
                org = find("03".equals(id) ? "checkNo" : "refNo",
                        req.optString("03".equals(id) ? "orgTraceNo" : "orgRefNo"), "02");
                if (org == null || !card.equals(org.optString("cardNo"))) {
                    return result(r, "25", "原交易不存在");
                }
                break;
            case "05":
            case "09":
                if ("09".equals(id)) {
                    put(r, "paytype", 12);
                    return record(done(r, "人脸支付"));
                }
                String code = req.optString("payCode");
                int channel = code.startsWith("1") ? 1 : code.startsWith("2") ? 3 : code.startsWith("62") ? 7 : 0;
                if (channel == 0 || code.length() < 18) {
                    return result(r, "Q1", "无效付款码");
                }
                put(r, "paytype", channel == 1 ? 2 : channel == 3 ? 3 : 4);
                put(r, "orderNo", channel + new SimpleDateFormat("yyyyMMdd").format(new Date())
                        + String.format("%07d", ++order));
                if (amt > 100000) {
                    // the payer confirms it with a password on the phone
                    done(r, "扫码支付");
                    records.add(r);
                    return result(r, "AA", "等待付款人输入密码");
                }
                return record(done(r, "扫码支付"));
            case "06":
                org = find("orderNo", req.optString("orderNo"), "05");
                break;
            case "11":
                org = find("refNo", req.optString("orgRefNo"), "09");
                break;
            default:
                return result(r, "01", "不支持的交易类型");
        }
        // voids and refunds of its own records
        if (org == null) {
            return result(r, "25", "原交易不存在");
        }
        long left = org.optLong("amt") - org.optLong("refunded");
        if ("03".equals(id)) {
            if (org.optLong("refunded") > 0 || org.optInt("batch") != batch) {
                return result(r, "12", "原交易不能撤销");
            }
            amt = left;
            put(r, "amt", org.optString("amt"));
        } else if (amt <= 0 || amt > left) {
            return result(r, "61", "退货金额超限");
        }
        put(org, "refunded", org.optLong("refunded") + amt);
        if (balances.containsKey(org.optString("cardNo"))) {
            balances.put(org.optString("cardNo"), balances.get(org.optString("cardNo")) + amt);
        }
        put(r, "paytype", org.optInt("paytype"));
        put(r, "orgTraceNo", org.optString("checkNo"));
        put(r, "orgRefNo", org.optString("refNo"));
        put(r, "orgAmt", org.optLong("amt"));
        if (org.has("orderNo")) {
            put(r, "orderNo", org.optString("orderNo"));
            put(r, "refundOrderNo", "R" + org.optString("orderNo"));
        }
        return record(done(r, "03".equals(id) ? "消费撤销" : "06".equals(id) ? "扫码退款"
                : "11".equals(id) ? "人脸退货" : "退货"));
    }

    private String card() {
        try {
            return cards.poll(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    private JSONObject find(String key, String value, String transId) {
        for (JSONObject r : records) {
            if (transId.equals(r.optString("transId")) && "00".equals(r.optString("resCode"))
                    && value.equals(r.optString(key))) {
                return r;
            }
        }
        return null;
    }

    private JSONObject done(JSONObject r, String name) {
        Date now = new Date();
        put(r, "transName", name);
        put(r, "batchNo", String.format("%06d", batch));
        put(r, "batch", batch);
        put(r, "traceNo", String.format("%06d", ++trace));
        put(r, "checkNo", String.format("%06d", ++check));
        put(r, "refNo", new SimpleDateFormat("HHmmss").format(now) + String.format("%06d", ++ref));
        put(r, "authCode", String.format("%06d", 700000 + ref));
        put(r, "transDate", new SimpleDateFormat("yyyyMMdd").format(now));
        put(r, "transTime", new SimpleDateFormat("HHmmss").format(now));
        return result(r, "00", "交易成功");
    }

    private JSONObject record(JSONObject r) {
        records.add(r);
        if ("00".equals(r.optString("resCode"))) {
            slip(r);
        }
        return r;
    }

    private JSONObject settle(JSONObject r) {
        long count = 0, sum = 0;
        for (JSONObject t : records) {
            if (t.optInt("batch") == batch && "00".equals(t.optString("resCode"))) {
                count++;
                sum += t.optString("transName").contains("退") || t.optString("transName").contains("撤销")
                        ? -t.optLong("amt") : t.optLong("amt");
            }
        }
        print("结算单  批次号 " + String.format("%06d", batch));
        print("笔数 " + count + "  净额 " + sum / 100 + "." + String.format("%02d", Math.abs(sum) % 100));
        batch++;
        return result(r, "00", "结算成功");
    }

    private void slip(JSONObject r) {
        print("签购单  " + r.optString("transName") + "  " + NAME);
        print("卡号 " + r.optString("cardNo", r.optString("orderNo")) + "  金额 " + r.optLong("amt") / 100 + "."
                + String.format("%02d", r.optLong("amt") % 100));
        print("凭证号 " + r.optString("checkNo") + "  参考号 " + r.optString("refNo"));
    }

    private void print(String line) {
        printed.add(line);
        System.out.println("[smartpos printer] " + line);
    }

    private JSONObject result(JSONObject r, String code, String msg) {
        put(r, "resCode", code);
        put(r, "resMsg", msg);
        put(r, "merchantName", NAME);
        put(r, "merchantID", MERCHANT);
        put(r, "terminalID", TERMINAL);
        put(r, "operID", "01");
        return r;
    }

    private void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
