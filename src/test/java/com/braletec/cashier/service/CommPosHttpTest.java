package com.braletec.cashier.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.ConnectException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import servers.bank.BankHost;
import servers.compos.CashRegister;
import servers.mis.MisTerminal;

/**
 * A cash register drives the app over HTTP (COM-POS 局域网模式: CommPosService's HttpServer on
 * port 8080): each request runs its job through InvokeActivity on the MIS terminal and the bank
 * host, and the register gets the signed answer.
 */
@RunWith(FreshProcessRunner.class)
public class CommPosHttpTest {
    private static final String TRACK2 = BankHost.CARD + "=30121010000000000";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Host host;
    private BankHost bank;
    private MisTerminal terminal;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        bank = BankHost.start(0, 0);
        String port = new File(dir.getRoot(), "ttyMIS").getPath();
        terminal = MisTerminal.start(port);
        host.launch();
        host.waitFor(1000);
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 1);
        ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, port);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        // the manager turns COM-POS on in 局域网模式: start, stop (new mode), start again
        manager();
        host.tap("sw_setting_iscompos");
        host.tap("ll_setting_composmode");
        host.tap("局域网模式");
        host.tap("sw_setting_iscompos");
        host.tap("sw_setting_iscompos");
        host.back();
        host.back();
    }

    @After
    public void stop() throws Exception {
        // the servers stop with the test's process (SettingComPosActivity's stop broadcast)
        host.app().sendBroadcast(new Intent("com.braletec.cashier.service.myReciver")
                .putExtra("MSGTYPE", "1").putExtra("TRANSCODE", "2"));
        host.settle();
        terminal.stop();
        bank.stop();
    }

    private void manager() {
        host.type("et_login_user", "99");
        host.type("et_login_password", "99999999");
        host.tap("but_login");
        host.tap("ll_setting_compos");
    }

    /** The register's call, run while the terminal runs, and its answer. */
    private String call(Callable<String> register) throws Exception {
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return register.call();
            } catch (Exception e) {
                return e.toString();
            }
        });
        assertTrue(host.until(answer::isDone, 120_000));
        return answer.get();
    }

    private JSONObject request(String json) throws Exception {
        return new JSONObject(call(() -> CashRegister.http(json)));
    }

    private JSONObject sale(String session, String fen) throws Exception {
        MisTerminal.present(TRACK2, BankHost.PIN);
        return request("{\"transId\":\"02\",\"sessionId\":\"" + session + "\",\"amt\":\"" + fen + "\"}");
    }

    @Test
    public void signIn() throws Exception {
        JSONObject answer = request("{\"transId\":\"LI\"}");
        assertEquals("00", answer.getString("resCode"));
        assertEquals("LI", answer.getString("transId"));
        assertEquals("惠农通便民店", answer.getString("merchantName"));
        assertEquals(Arrays.asList("L 00"), bank.answered);
        // the service takes results only from senders that hold the app's signature permission
        assertEquals(Arrays.asList(AppConstant.BROADCAST_PERMISSION), shadowOf(host.app()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("com.braletec.cashier.service.myReciver"))
                .map(r -> r.broadcastPermission).collect(Collectors.toList()));
    }

    @Test
    public void balance() throws Exception {
        MisTerminal.present(TRACK2, BankHost.PIN);
        JSONObject answer = request("{\"transId\":\"01\"}");
        assertEquals("00", answer.getString("resCode"));
        assertEquals("000000100000", answer.getString("amt"));
    }

    @Test
    public void sale() throws Exception {
        JSONObject answer = sale("S1", "1234");
        assertEquals("00", answer.getString("resCode"));
        assertEquals("02", answer.getString("transId"));
        assertEquals("S1", answer.getString("sessionId"));
        assertEquals("000000001234", answer.getString("amt"));
        assertEquals(100000 - 1234, bank.balance(BankHost.CARD));
        assertEquals("S1", WaterDb.findLastWater().getSessionId());
        // the same session again is refused by the app
        answer = sale("S1", "100");
        assertEquals("01", answer.getString("resCode"));
        assertEquals(100000 - 1234, bank.balance(BankHost.CARD));
    }

    @Test
    public void voidBySaleVoucher() throws Exception {
        String voucher = sale("S1", "1234").getString("checkNo");
        MisTerminal.present(TRACK2, "");
        JSONObject answer = request("{\"transId\":\"03\",\"sessionId\":\"S2\",\"orgTraceNo\":\"" + voucher + "\"}");
        assertEquals("00", answer.getString("resCode"));
        assertEquals("撤销", answer.getString("transName"));
        assertEquals(100000, bank.balance(BankHost.CARD));
    }

    @Test
    public void refundBySaleReference() throws Exception {
        String rrn = sale("S1", "5000").getString("refNo");
        MisTerminal.present(TRACK2, "");
        JSONObject answer = request("{\"transId\":\"04\",\"sessionId\":\"S2\",\"amt\":\"2000\",\"orgRefNo\":\"" + rrn + "\"}");
        assertEquals("00", answer.getString("resCode"));
        assertEquals(rrn, answer.getString("orgRefNo"));
        assertEquals(100000 - 5000 + 2000, bank.balance(BankHost.CARD));
    }

    @Test
    public void settlementAfterTheCashierConfirmsPrinting() throws Exception {
        sale("S1", "1234");
        CompletableFuture<String> answer = CompletableFuture.supplyAsync(() -> {
            try {
                return CashRegister.http("{\"transId\":\"LO\"}");
            } catch (Exception e) {
                return e.toString();
            }
        });
        assertTrue(host.until(() -> host.shows("打印全部交易流水"), 60_000));
        host.tap("确定");
        assertTrue(host.until(answer::isDone, 60_000));
        assertEquals("00", new JSONObject(answer.get()).getString("resCode"));
        assertEquals(Arrays.asList("L 00", "0 00", "9 00"), bank.answered);
        assertEquals(0, WaterDb.getWaterCount());
    }

    @Test
    public void requestsTheAppCannotTakeGetItsErrorAnswers() throws Exception {
        assertEquals("{\"resCode\":\"-1\",\"resMsg\":\"数据有误\"}", call(() -> CashRegister.post("/postrans", "sale 12.34")));
        String wrongSign = CashRegister.signed("{\"transId\":\"01\"}").replaceAll("\"sign\":\"[0-9a-f]+\"", "\"sign\":\"00\"");
        assertEquals("{\"resCode\":\"-1\",\"resMsg\":\"签名验证错误\"}", call(() -> CashRegister.post("/postrans", wrongSign)));
        JSONObject answer = request("{\"transId\":\"99\"}");
        assertEquals("01", answer.getString("resCode"));
        assertEquals("不支持的交易类型", answer.getString("resMsg"));
        answer = new JSONObject(call(() -> CashRegister.post("/reset", "")));
        assertEquals("RT", answer.getString("transId"));
        assertEquals("00", answer.getString("resCode"));
        assertTrue(bank.answered.isEmpty());

        // a second request while a sale waits for the card is turned away; the first goes on
        CompletableFuture<String> first = CompletableFuture.supplyAsync(() -> {
            try {
                return CashRegister.http("{\"transId\":\"02\",\"sessionId\":\"S1\",\"amt\":\"100\"}");
            } catch (Exception e) {
                return e.toString();
            }
        });
        assertTrue(host.until(() -> bank.answered.contains("L 00"), 60_000));
        assertEquals("{\"resCode\":\"-1\",\"resMsg\":\"服务忙，请稍后重试\"}",
                call(() -> CashRegister.http("{\"transId\":\"01\"}")));
        MisTerminal.cancel();
        assertTrue(host.until(first::isDone, 60_000));
        assertEquals("01", new JSONObject(first.get()).getString("resCode"));

        // switched off, the server stops
        manager();
        host.tap("sw_setting_iscompos");
        try {
            CashRegister.post("/postrans", "{}");
            fail("the server still answers");
        } catch (ConnectException e) {
            // stopped
        }
    }
}
