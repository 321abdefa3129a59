/*
 * Part of the stand-in for the BMP payment platform (BmpPlatform): its two JSON doors.
 *  - gateway(): the unified platform gateway (BMPC, payChannel "bmpc"): an HTTPS form post whose
 *    sendPackage is base64(4-byte channel + JSON in GBK); the answer is XML with respCode and
 *    recvPackage = base64(channel + JSON). transtype 0 register, 1 sale, 2 void, 3 refund,
 *    4 order query, 5 result query, 6 refund result, 8 close.
 *  - scan(): the scan host's JSON (6-digit length framing): transtype 1 scan pay, 2 close,
 *    3 bill pay, 4/15 result query, 5 refund, 6 refund result, 8 order query, 9 last order,
 *    10 UnionPay void.
 * macdata both ways is RSA over transtype + amount ("0.00" when none) + terminal_serialno
 * (+ respcode in answers).
 */
package servers.bmp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import servers.bmp.BmpPlatform.Answer;
import servers.bmp.BmpPlatform.Order;

final class BmpJson {
    /** terminals registered through the gateway: terminal + merchant code -> MAC key, its topics */
    static final Map<String, String[]> registered = new HashMap<>();

    private BmpJson() {
    }

    static void gateway(HttpExchange ex) throws IOException {
        String xml;
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(readAll(ex.getRequestBody()), "UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            if (!"bmpc".equals(form.get("sysId")) || form.get("sendPackage") == null) {
                throw new IllegalArgumentException("未知的接入系统");
            }
            byte[] pkg = Base64.getDecoder().decode(form.get("sendPackage"));
            String channel = new String(pkg, 0, 4, "GBK");
            JsonObject req = JsonParser.parseString(new String(pkg, 4, pkg.length - 4, "GBK")).getAsJsonObject();
            byte[] out = BmpPlatform.concat(channel.getBytes("GBK"), bmpc(req).toString().getBytes("GBK"));
            xml = "<respCode>0000</respCode><respExplain>成功</respExplain><recvPackage>"
                    + Base64.getEncoder().encodeToString(out) + "</recvPackage>";
        } catch (RuntimeException e) {
            xml = "<respCode>0001</respCode><respExplain>报文格式错</respExplain><recvPackage></recvPackage>";
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root>" + xml + "</root>").getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static JsonObject bmpc(JsonObject req) {
        BmpPlatform p = BmpPlatform.get();
        String t = str(req, "transtype");
        String serial = str(req, "terminal_serialno");
        String countno = str(req, "countno");
        long amount = BmpPlatform.cents(str(req, "amount"));
        Answer a = checked(req);
        if (a == null) {
            switch (t) {
                case "0":
                    return register(req);
                case "1":
                    a = "1".equals(str(req, "paymode")) || "3".equals(str(req, "paymode"))
                            ? p.card(amount, serial, countno, "3".equals(str(req, "paymode")))
                            : "2".equals(str(req, "paymode")) ? p.pay(num(req, "channelno"), str(req, "auth_code"),
                            amount, serial, countno, null, null) : new Answer("12", "不支持的支付方式", null);
                    break;
                case "2":
                    a = p.voidSale(p.find(str(req, "orig_terminal_serialno"), null, null), amount, serial, countno);
                    break;
                case "3":
                    a = p.refund(original(p, req), amount, serial, countno);
                    break;
                case "4":
                    a = p.state(original(p, req));
                    break;
                case "5":
                    a = p.state(p.find(serial, null, null));
                    break;
                case "6":
                    a = p.refundState(refund(p, req));
                    break;
                case "8":
                    a = p.close(p.find(str(req, "orig_terminal_serialno"), null, null));
                    break;
                default:
                    a = new Answer("12", "不支持的交易类型", null);
            }
        }
        return answer(req, a);
    }

    static String scan(String body) {
        BmpPlatform p = BmpPlatform.get();
        JsonObject req = JsonParser.parseString(body).getAsJsonObject();
        String t = str(req, "transtype");
        String serial = str(req, "terminal_serialno");
        String countno = str(req, "countno");
        long amount = BmpPlatform.cents(str(req, "amount"));
        Answer a = checked(req);
        if (a == null) {
            switch (t) {
                case "1":
                    a = p.pay(num(req, "channelno"), str(req, "auth_code"), amount, serial, countno, null, null);
                    break;
                case "2":
                    a = p.close(p.find(serial, null, null));
                    break;
                case "3":
                    a = p.bill(num(req, "channelno"), amount, serial, countno);
                    break;
                case "4":
                case "15":
                    a = p.state(p.find(serial, null, null));
                    break;
                case "5":
                    a = p.refund(p.byId(str(req, "orderid")), amount, serial, countno);
                    break;
                case "6":
                    a = p.refundState(refund(p, req));
                    break;
                case "8":
                    a = p.state(p.byId(str(req, "orderid")));
                    break;
                case "9":
                    a = p.state(p.last(countno));
                    break;
                case "10":
                    a = p.voidSale(p.byId(str(req, "orderid")), amount, serial, countno);
                    break;
                default:
                    a = new Answer("12", "不支持的交易类型", null);
            }
        }
        return answer(req, a).toString();
    }

    /** null when the request's macdata is the platform's own signature of it. */
    private static Answer checked(JsonObject req) {
        String block = str(req, "transtype") + (req.has("amount") ? str(req, "amount") : "0.00")
                + str(req, "terminal_serialno");
        return block.equals(BmpPlatform.unsign(str(req, "macdata"))) ? null : new Answer("A0", "报文校验错", null);
    }

    /** The sale a refund or query names: by order number, or by a card sale's rrn. */
    private static Order original(BmpPlatform p, JsonObject req) {
        String id = str(req, "orderid");
        return id != null && !id.isEmpty() ? p.byId(id) : p.find(null, str(req, "rrn"), null);
    }

    private static Order refund(BmpPlatform p, JsonObject req) {
        Order r = p.find(str(req, "terminal_serialno"), null, null);
        return r != null && r.type == 3 ? r : p.refundOf(p.byId(str(req, "orderid")));
    }

    private static JsonObject register(JsonObject req) {
        String shop = str(req, "merchant_code");
        String pos = str(req, "terminal_code");
        if (shop == null || shop.isEmpty() || pos == null || pos.isEmpty()) {
            return answer(req, new Answer("03", "无效商户", null));
        }
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        String hex = TlvHost.hex(key);
        registered.put(pos + shop, new String[]{hex, "chase/pay/pos/" + pos + shop, "chase/pay/pos"});
        JsonObject rsp = answer(req, new Answer("00", "注册成功", null));
        rsp.addProperty("mackey", BmpPlatform.sign(hex));
        rsp.addProperty("subtopic", "chase/pay/pos/" + pos + shop);
        rsp.addProperty("pubtopic", "chase/pay/pos");
        rsp.addProperty("statustopic", "chase/pay/status");
        return rsp;
    }

    private static JsonObject answer(JsonObject req, Answer a) {
        JsonObject rsp = new JsonObject();
        Order o = a.order;
        String amount = o != null ? BmpPlatform.money(o.amount) : req.has("amount") ? str(req, "amount") : "0.00";
        rsp.addProperty("transtype", str(req, "transtype"));
        rsp.addProperty("terminal_serialno", str(req, "terminal_serialno"));
        rsp.addProperty("amount", amount);
        rsp.addProperty("respcode", a.code);
        rsp.addProperty("result", a.text);
        if (o != null) {
            rsp.addProperty("transname", BmpPlatform.walletName(o.channel)
                    + (o.type == 1 ? (o.bill ? "主扫" : "消费") : o.type == 2 ? "撤销" : "退款"));
            rsp.addProperty("orderid", o.id);
            rsp.addProperty("origtranstype", String.valueOf(o.type));
            if (!o.face) {
                // a face order has no channel of its own (the code's channels: card and wallets)
                rsp.addProperty("channelno", String.valueOf(o.channel));
            }
            if (o.orig != null) {
                rsp.addProperty("origorderId", o.orig.id);
                rsp.addProperty("origorderid", o.orig.id);
                rsp.addProperty("refundamount", amount);
            }
            if (o.url != null) {
                rsp.addProperty("url", o.url);
            }
            if (!o.date.isEmpty()) {
                rsp.addProperty("payamount", amount);
                rsp.addProperty("transdate", o.date);
                rsp.addProperty("transtime", o.time);
                rsp.addProperty("abctraceno", o.trace);
                rsp.addProperty("abcbatchno", o.batch);
                rsp.addProperty("rrn", o.rrn);
            }
        }
        rsp.addProperty("macdata", BmpPlatform.sign(str(req, "transtype") + amount
                + str(req, "terminal_serialno") + a.code));
        return rsp;
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static int num(JsonObject o, String key) {
        String v = str(o, key);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
