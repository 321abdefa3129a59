/*
 * Stand-in for the e-invoice platform, the server behind the setting "elecInvoiceUrl" (the code's
 * default AppConstant.ABC_ELECINVOICE_URL, http://203.0.113.13:8181/pos-A-INV/api/submitPosInfo;
 * runs point it at this machine). After a sale with 电子发票 on, GetElecInvoiceActivity posts the
 * transaction as JSON (merchantID, merchantName, terminalID, batchNo, voucherNo, refNo, orderNo,
 * transDate, transTime, transName, payType, amount, commodityName, commodityCode). The platform
 * checks the merchant, the terminal, the amount and the commodity code against its own catalogue,
 * issues a billing id per transaction (the same transaction submitted again gets the same one) and
 * answers JSON: resCode ("00" done), resMsg, billingId. The app makes the invoice's query link
 * http://invoice.example:8181/inv-api/api/queryBilling/<billingId> of it.
 */
package servers.invoice;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InvoicePlatform {
    /** The commodity codes it knows (its own catalogue) and their names. */
    private static final Map<String, String> CATALOGUE = new HashMap<>();

    static {
        CATALOGUE.put("1010101030000000000", "餐饮");
        CATALOGUE.put("3070402000000000000", "住宿");
        CATALOGUE.put("3010100000000000000", "交通");
    }

    private final HttpServer server;
    /** The billing id issued to each transaction (merchant, terminal, batch, voucher number). */
    private final Map<String, String> billings = new HashMap<>();
    /** What it answered, one "resCode billingId" each, e.g. "00 FP0000000001". */
    public final List<String> answered = Collections.synchronizedList(new ArrayList<>());
    private int billing;

    private InvoicePlatform(HttpServer server) {
        this.server = server;
    }

    /** Listens on 127.0.0.1:port under the path /pos-A-INV/api/submitPosInfo. */
    public static InvoicePlatform start(int port) throws IOException {
        InvoicePlatform platform = new InvoicePlatform(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        platform.server.createContext("/pos-A-INV/api/submitPosInfo", platform::handle);
        platform.server.start();
        return platform;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            answer(answer, JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (RuntimeException e) {
            answer(answer, "99", "报文格式错误", "");
        }
        String line = answer.get("resCode").getAsString() + " " + answer.get("billingId").getAsString();
        System.out.println("[invoice] submitPosInfo -> " + line + " " + answer.get("resMsg").getAsString());
        answered.add(line);
        byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private synchronized void answer(JsonObject a, JsonObject q) {
        String merchant = text(q, "merchantID"), terminal = text(q, "terminalID");
        String amount = text(q, "amount"), code = text(q, "commodityCode");
        if (merchant.isEmpty() || terminal.isEmpty()) {
            answer(a, "01", "商户或终端未登记", "");
        } else if (amount.isEmpty() || new BigDecimal(amount).signum() <= 0) {
            answer(a, "02", "开票金额有误", "");
        } else if (!CATALOGUE.containsKey(code)) {
            answer(a, "03", "商品编码不存在:" + code, "");
        } else {
            String transaction = merchant + "/" + terminal + "/" + text(q, "batchNo") + "/" + text(q, "voucherNo");
            String id = billings.get(transaction);
            if (id == null) {
                id = String.format("FP%010d", ++billing);
                billings.put(transaction, id);
            }
            answer(a, "00", "开票成功(" + CATALOGUE.get(code) + ")", id);
        }
    }

    /** A field of the request, "" when the app left it out (org.json drops null values). */
    private static String text(JsonObject q, String name) {
        return q.has(name) ? q.get(name).getAsString() : "";
    }

    private static void answer(JsonObject a, String code, String msg, String billingId) {
        a.addProperty("resCode", code);
        a.addProperty("resMsg", msg);
        a.addProperty("billingId", billingId);
    }
}
