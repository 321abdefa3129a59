/*
 * Stand-in for the prepaid-card platform, the server behind the setting "precardUrl" (first-run
 * default http://203.0.113.20:9000/bmps-cwgc; runs point it at this machine). The app posts JSON to
 * <precardUrl>/pos/card_pay (sale), /pos/cancel_order (refund) and /pos/correct_order (reversal):
 * its fields, "data" (base64 of the JSON of those fields) and "sign" (lower-case hex MD5 of
 * device_code + data). The platform checks the sign, reads the request from data, keeps its cards'
 * balances and the orders it took, and answers JSON: respcode ("0000" done), msg, cardno, balance,
 * rrn. A sale takes the amount off the card (the card's track 2 must carry its number); a refund
 * gives back part or all of an order, named by its order id and reference; a reversal undoes the
 * order the terminal never had an answer for (one it never took needs no undoing).
 */
package servers.precard;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PrecardHost {
    /** Its cards (M1 cards, track 2 in sector 1 under key A AAAAAAAAAAAA): 500.00 and 5.00. */
    public static final String CARD = "9100000000000001", POOR_CARD = "9100000000000002";
    public static final String KEY = "AAAAAAAAAAAA";

    private static final class Order {
        String card, rrn;
        long amount, refunded;
        boolean reversed;
    }

    private final HttpServer server;
    private final Map<String, Long> balances = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    /** What it answered, one "request respcode" each, e.g. "card_pay 0000". */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());
    private int rrn = 200000;

    private PrecardHost(HttpServer server) {
        this.server = server;
        balances.put(CARD, 50000L);
        balances.put(POOR_CARD, 500L);
    }

    /** Listens on 127.0.0.1:port (0: any free port) under the path /bmps-cwgc/pos/. */
    public static PrecardHost start(int port) throws IOException {
        PrecardHost host = new PrecardHost(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        host.server.createContext("/bmps-cwgc/pos/", host::handle);
        host.server.start();
        return host;
    }

    /** The address to set as precardUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bmps-cwgc";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized long balance(String card) {
        return balances.get(card);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String request = path.substring(path.lastIndexOf('/') + 1);
        JsonObject answer = new JsonObject();
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            String data = body.get("data").getAsString();
            if (!md5(body.get("device_code").getAsString() + data).equals(body.get("sign").getAsString())) {
                answer(answer, "1001", "签名错误");
            } else {
                answer(answer, JsonParser.parseString(new String(Base64.getDecoder().decode(data),
                        StandardCharsets.UTF_8)).getAsJsonObject(), request);
            }
        } catch (RuntimeException e) {
            answer(answer, "1007", "报文格式错误");
        }
        System.out.println("[precard] " + request + " -> " + answer.get("respcode").getAsString() + " "
                + answer.get("msg").getAsString());
        answered.add(request + " " + answer.get("respcode").getAsString());
        byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private synchronized void answer(JsonObject a, JsonObject q, String request) {
        String orderId = q.get("orderid").getAsString();
        Order order = orders.get(orderId);
        switch (request) {
            case "card_pay": {
                String card = q.get("cardno").getAsString();
                long amount = fen(q.get("amount").getAsString());
                if (!balances.containsKey(card) || !q.get("track2").getAsString().startsWith(card + "=")) {
                    answer(a, "1002", "无效卡");
                } else if (order != null) {
                    answer(a, "1004", "订单号重复");
                } else if (amount <= 0 || amount > balances.get(card)) {
                    answer(a, "1003", "余额不足");
                } else {
                    order = new Order();
                    order.card = card;
                    order.amount = amount;
                    order.rrn = String.format("%012d", ++rrn);
                    orders.put(orderId, order);
                    balances.put(card, balances.get(card) - amount);
                    done(a, card, order.rrn);
                }
                break;
            }
            case "cancel_order": {
                String card = q.get("cardno").getAsString();
                long amount = fen(q.get("transamt").getAsString());
                if (order == null || order.reversed || !order.rrn.equals(q.get("oldrrn").getAsString())) {
                    answer(a, "1005", "原交易不存在");
                } else if (!order.card.equals(card) || !q.get("track2").getAsString().startsWith(card + "=")) {
                    answer(a, "1002", "无效卡");
                } else if (amount <= 0 || order.refunded + amount > order.amount) {
                    answer(a, "1006", "超出可退金额");
                } else {
                    order.refunded += amount;
                    balances.put(card, balances.get(card) + amount);
                    done(a, card, String.format("%012d", ++rrn));
                }
                break;
            }
            case "correct_order":
                if (order != null && !order.reversed) {
                    order.reversed = true;
                    balances.put(order.card, balances.get(order.card) + order.amount - order.refunded);
                    done(a, order.card, order.rrn);
                } else {
                    answer(a, "0000", "无此订单，无需冲正");
                }
                break;
            default:
                answer(a, "1007", "报文格式错误");
        }
    }

    private void done(JsonObject a, String card, String ref) {
        answer(a, "0000", "交易成功");
        a.addProperty("cardno", card);
        a.addProperty("balance", new BigDecimal(balances.get(card)).movePointLeft(2).toPlainString());
        a.addProperty("rrn", ref);
    }

    private static void answer(JsonObject a, String code, String msg) {
        a.addProperty("respcode", code);
        a.addProperty("msg", msg);
    }

    private static long fen(String yuan) {
        return new BigDecimal(yuan).movePointRight(2).longValueExact();
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
