package com.braletec.cashier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.activity.web.MainWebViewActivity;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.device.AndroidJsApi;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.zacloud.deviceservice.DeviceService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.List;
import java.util.function.Supplier;

import servers.bank.BankHost;
import servers.bmp.BmpPlatform;
import servers.face.FaceDetect;
import servers.invoke.InvokeProvider;
import servers.mis.MisTerminal;

/**
 * Other apps and the web page call the cashier (a cashier on the MIS terminal, scan codes on the
 * BMP platform's MIS channel, the terminal's own printer): TransActivity by transType,
 * InvokeActivity by transId, each answering with result extras and its result broadcast, and the
 * bridge deviceApi of the web test page (home entry 998).
 */
@RunWith(FreshProcessRunner.class)
public class TransEntriesTest {
    private static final String TRACK2 = BankHost.CARD + "=30121010000000000";
    private static final String RESULT = "com.braletec.cashier.service.myReciver";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Host host;
    private BankHost bank;
    private MisTerminal terminal;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        InvokeProvider.install();
        BmpPlatform.start();
        bank = BankHost.start(0, -1);
        String port = new File(dir.getRoot(), "ttyMIS").getPath();
        terminal = MisTerminal.start(port);
        host.launch();
        host.waitFor(1000);
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 1);
        ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, port);
        ParamsUtil.setInt(AppParam.Comm.MIS_CODE_CHANNEL, 1);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
        ParamsUtil.setInt(AppParam.System.firmPosType, 0);
        ParamsUtil.setString("menu_mis", "[" + JSONObject.quote(new MainMenuItem("网页测试", MainMenus.icon_item9, 998).toString()) + "]");
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
        bank.stop();
        BmpPlatform.stop();
    }

    /** Another app starts the activity for a result; the result it gets. */
    private Intent call(Intent intent, Runnable meanwhile) {
        Intent[] answer = new Intent[1];
        host.call(intent, (code, data) -> answer[0] = data == null ? new Intent() : data.putExtra("code", code));
        meanwhile.run();
        assertTrue(host.lines().toString(), host.until(() -> answer[0] != null, 60_000));
        return answer[0];
    }

    private JSONObject trans(String type, String data) throws Exception {
        return trans(type, data, () -> { });
    }

    private JSONObject trans(String type, String data, Runnable meanwhile) throws Exception {
        Intent result = call(new Intent(host.app(), TransActivity.class).putExtra("transType", type)
                .putExtra("transData", data), meanwhile);
        assertEquals(type, result.getStringExtra("transType"));
        return new JSONObject(result.getStringExtra("transData"));
    }

    private Intent invoke(String transId, String data, Runnable meanwhile) {
        Intent result = call(new Intent(host.app(), InvokeActivity.class).putExtra("appName", "收银台")
                .putExtra("transId", transId).putExtra("transData", data), meanwhile);
        assertEquals(transId, result.getStringExtra("transId"));
        return result;
    }

    private JSONObject invoked(String transId, String data, Runnable meanwhile) throws Exception {
        Intent result = invoke(transId, data, meanwhile);
        assertEquals(result.getStringExtra("resultMsg"), "0", result.getStringExtra("resultCode"));
        return new JSONObject(result.getStringExtra("transData"));
    }

    private static Runnable card(String pin) {
        return () -> MisTerminal.present(TRACK2, pin);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (RESULT.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }

    private void settleWithDetails() {
        assertTrue(host.until(() -> host.shows("打印全部交易流水"), 60_000));
        host.tap("确定");
    }

    @Test
    public void transActivityAnswersEachTransType() throws Exception {
        assertEquals("00", trans("51", null).getString("rspCode"));
        JSONObject sale = trans("01", "{\"transAmount\":\"1234\",\"cashPcNum\":\"01\"}", card(BankHost.PIN));
        assertEquals("000000001234", sale.getString("transAmount"));
        assertEquals(BankHost.CARD, sale.getString("cardNo"));
        assertEquals(sale.toString(), lastBroadcast().getStringExtra("TRANSDATA"));
        // the card data goes only to the app's own receivers
        assertEquals(host.app().getPackageName(), lastBroadcast().getPackage());
        JSONObject voided = trans("02", "{\"oldPostrace\":\"" + sale.getString("traceNo") + "\"}", card(""));
        assertEquals("撤销", voided.getString("transName"));
        assertEquals(100000, bank.balance(BankHost.CARD));
        sale = trans("01", "{\"transAmount\":\"5000\"}", card(BankHost.PIN));
        JSONObject refund = trans("03", "{\"transAmount\":\"2000\",\"oldHostTrace\":\"" + sale.getString("referNo") + "\"}", card(""));
        assertEquals(sale.getString("referNo"), refund.getString("orgReferNo"));
        assertEquals("000000097000", trans("04", null, card(BankHost.PIN)).getString("transAmount"));
        assertEquals(sale.getString("referNo"), trans("61", "{\"oldPostrace\":\"" + sale.getString("traceNo") + "\"}").getString("referNo"));
        assertEquals("结算", trans("52", null, this::settleWithDetails).getString("transName"));
        assertEquals("00", trans("62", null).getString("rspCode"));
        assertEquals("00", new JSONObject(lastBroadcast().getStringExtra("TRANSDATA")).getString("rspCode"));
    }

    @Test
    public void malformedOrUnknownCallsGetTheAppsAnswers() throws Exception {
        for (String data : new String[]{"{\"transAmount\":", "{\"amount\":\"100\"}", null}) {
            Intent result = call(new Intent(host.app(), TransActivity.class).putExtra("transType", "01")
                    .putExtra("transData", data), () -> { });
            assertEquals(Activity.RESULT_CANCELED, result.getIntExtra("code", 0));
            assertEquals("数据有误", new JSONObject(result.getStringExtra("transData")).getString("rspMsg"));
        }
        assertEquals("不支持该交易", trans("05", null).getString("rspMsg"));
        assertEquals("{\"rspCode\":\"FF\",\"rspMsg\":\"不支持该交易\"}", lastBroadcast().getStringExtra("TRANSDATA"));
        Intent result = invoke("银行卡消费", "{\"amt\":", () -> { });
        assertEquals("-1", result.getStringExtra("resultCode"));
        assertEquals("数据有误", result.getStringExtra("resultMsg"));
        assertEquals("数据有误", invoke("银行卡消费", null, () -> { }).getStringExtra("resultMsg"));
        // an amount sent as a JSON number is taken as its digits
        assertEquals("000000001234", trans("01", "{\"transAmount\":1234}", card(BankHost.PIN)).getString("transAmount"));
        result = invoke("转账", null, () -> { });
        assertEquals("-99", result.getStringExtra("resultCode"));
        assertEquals("-99", lastBroadcast().getStringExtra("RESCODE"));
        // the liveness check needs the face-detection app, which this terminal does not have
        assertEquals("-1", invoke("活体检验", "{\"amt\":\"100\"}", () -> { }).getStringExtra("resultCode"));
        assertTrue(host.toasts().contains("不支持人脸识别"));
        // another app may start only the activities the manifest exports
        host.call(new Intent(host.app(), MainActivity.class), (code, data) -> { });
        assertTrue(host.current() instanceof MainActivity && !host.current().isFinishing());
    }

    @Test
    public void invokeActivityRunsTheCardFaceRecordAndPrintJobs() throws Exception {
        assertEquals("签到", invoked("签到", null, () -> { }).getString("transName"));
        JSONObject sale = invoked("银行卡消费", "{\"amt\":\"1000\",\"sessionId\":\"S1\"}", card(BankHost.PIN));
        assertEquals("S1", sale.getString("sessionId"));
        assertEquals("0", lastBroadcast().getStringExtra("RESCODE"));
        assertEquals(host.app().getPackageName(), lastBroadcast().getPackage());
        assertEquals("撤销", invoked("银行卡撤销", "{\"orgTraceNo\":\"" + sale.getString("checkNo") + "\"}", card("")).getString("transName"));
        sale = invoked("银行卡消费", "{\"amt\":\"3000\",\"sessionId\":\"S2\"}", card(BankHost.PIN));
        assertEquals(sale.getString("refNo"), invoked("银行卡退货", "{\"amt\":\"1000\",\"orgRefNo\":\"" + sale.getString("refNo") + "\"}", card("")).getString("orgRefNo"));
        assertEquals("000000098000", invoked("银行卡查余", null, card(BankHost.PIN)).getString("amt"));
        assertEquals("刷脸支付", invoked("人脸支付", "{\"amt\":\"800\"}", () -> assertTrue(host.until(() -> InvokeProvider.answer(true), 20_000))).getString("transName"));
        host.install(FaceDetect.COMPONENT, FaceDetect.class);
        JSONObject live = invoked("活体检验", "{\"amt\":\"100\"}", () -> assertTrue(host.until(() -> FaceDetect.answer(true), 20_000)));
        assertEquals("1", live.getString("bioResult"));
        assertTrue(live.getString("picBase64").length() > 0);
        JSONObject aggregated = invoked("聚合支付", "{\"amt\":\"700\"}", () -> {
            MisTerminal.present(TRACK2, BankHost.PIN);
            host.tap("银行卡");
        });
        assertEquals("000000000700", aggregated.getString("amt"));
        assertEquals("撤销", invoked("聚合退款", "{\"orgTraceNo\":\"" + aggregated.getString("checkNo") + "\"}", () -> {
            MisTerminal.present(TRACK2, "");
            host.tap("ll_pay_bankcard_void");
        }).getString("transName"));
        assertEquals(sale.getString("refNo"), invoked("取交易数据", "{\"sessionId\":\"S2\"}", () -> { }).getString("refNo"));
        int lines = DeviceService.getPrintedLines().size();
        invoked("重打印流水", "{\"checkNo\":\"" + sale.getString("checkNo") + "\"}", () -> { });
        invoked("打印明细", "{}", () -> { });
        invoked("打印数据", "{\"printNum\":1,\"printData\":[{\"type\":0,\"value\":\"第12号\"}]}", () -> { });
        List<String> printed = DeviceService.getPrintedLines().subList(lines, DeviceService.getPrintedLines().size());
        assertTrue(printed.toString(), printed.contains("参 考 号: " + sale.getString("refNo")) && printed.contains("第12号"));
        assertEquals("结算", invoked("结算", null, this::settleWithDetails).getString("transName"));
    }

    @Test
    public void invokeActivityRunsTheScanCodeJobs() throws Exception {
        host.tap("我的");
        host.tap("im_right");
        host.type("", "99999999");
        host.tap("确定");
        host.tap("ll_setting_key");
        host.tap("下载BMP主密钥");
        host.back();
        host.back();
        host.tap("BMP登录");
        assertTrue(host.until(() -> host.toasts().contains("签到成功"), 20_000));
        JSONObject paid = invoked("扫码支付", "{\"amt\":\"800\",\"payCode\":\"134567890123456789\"}", () -> { });
        assertEquals("微信被扫", paid.getString("transName"));
        assertEquals(paid.getString("orderNo"), invoked("扫码末笔交易查询", "{}", () -> { }).getString("orderNo"));
        assertEquals(paid.getString("orderNo"), invoked("扫码退款", "{\"amt\":\"800\",\"orderNo\":\"" + paid.getString("orderNo") + "\"}", () -> { }).getString("orderNo"));
        assertEquals("微信主扫", invoked("订单支付", "{\"amt\":\"500\"}", () -> {
            assertTrue(host.until(() -> host.shows("请扫码二维码付款"), 20_000));
            BmpPlatform.payer("");
        }).getString("transName"));
        paid = invoked("河北扫码支付", "{\"amt\":\"900\",\"payCode\":\"281234567890123456\"}", () -> { });
        assertEquals("支付宝被扫", paid.getString("transName"));
        assertEquals(paid.getString("orderNo"), invoked("河北扫码退款", "{\"amt\":\"900\",\"orderNo\":\"" + paid.getString("orderNo") + "\"}", () -> { }).getString("orderNo"));
    }

    @Test
    public void theWebPagesBridgeAnswersEachMethod() throws Exception {
        host.tap("网页测试");
        MainWebViewActivity page = (MainWebViewActivity) host.current();
        java.lang.reflect.Field field = MainWebViewActivity.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView view = (WebView) field.get(page);
        assertEquals("file:///android_asset/WWW/deviceTest.html", shadowOf(view).getLastLoadedUrl());
        AndroidJsApi api = (AndroidJsApi) shadowOf(view).getJavascriptInterface("deviceApi");
        Supplier<String> answer = () -> shadowOf(view).getLastLoadedUrl();
        api.getSerialNo("a");
        assertTrue(host.until(() -> answer.get().startsWith("javascript:handleSuccess('a','"), 10_000));
        api.print("第一行", "b");
        assertTrue(host.until(() -> answer.get().equals("javascript:handleSuccess('b','00printfinish')"), 10_000));
        assertTrue(DeviceService.getPrintedLines().contains("第一行"));
        api.calMAC("0123456789ABCDEF", "c");
        // no job this terminal reaches loads a MAC key into its PIN pad: the PIN pad's answer
        assertTrue(host.until(() -> answer.get().equals("javascript:handleSuccess('c','01MAC密钥不存在')"), 10_000));
        api.connectServer("127.0.0.1:" + bank.port(), "d");
        assertTrue(host.until(() -> answer.get().equals("javascript:handleSuccess('d','00')"), 10_000));
        api.connectServer("127.0.0.1:1", "e");
        assertTrue(host.until(() -> answer.get().startsWith("javascript:handleSuccess('e','01"), 10_000));
        api.getCardNo("f");
        DeviceService.presentSwipe(TRACK2, null);
        assertTrue(host.until(() -> answer.get().equals("javascript:handleSuccess('f','" + BankHost.CARD + "')"), 10_000));
        api.getScanner("g");
        host.settle();
        DeviceService.presentCode("6212345678901234567");
        assertTrue(host.until(() -> answer.get().equals("javascript:handleSuccess('g','6212345678901234567')"), 10_000));
        assertTrue(host.current() instanceof MainWebViewActivity);
    }
}
