package com.braletec.cashier.activity.trans.compos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.activity.InvokeActivity;
import com.braletec.cashier.activity.MainActivity;
import com.braletec.cashier.activity.manager.SettingElecInvoiceActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.minipos.device.Printer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import servers.compos.SmartPos;
import servers.invoice.InvoicePlatform;

/**
 * The smart POS jobs (pinpad interface 2): each compos/ screen sends its request through
 * ComPosBluetoothCtlActivity to the smart POS stand-in, which prints its slip; the app keeps the
 * record.
 */
@RunWith(FreshProcessRunner.class)
public class ComPosJobsTest {
    private static final String TRACK2 = SmartPos.CARD + "=30121010000000000";

    private Host host;
    private SmartPos pos;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        pos = SmartPos.start();
        host.launch();
        host.waitFor(1000);
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 2);
        ParamsUtil.setString(AppParam.Comm.COMPOS_BTMAC, SmartPos.ADDRESS);
        ParamsUtil.setInt(AppParam.Comm.MIS_CODE_CHANNEL, 0);
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        JSONArray menu = new JSONArray();
        for (int code : new int[]{301, 302, 303, 304, 309, 312, 313, 314, 316}) {
            menu.put(new MainMenuItem(String.valueOf(code), MainMenus.icon_item9, code).toString());
        }
        ParamsUtil.setString("menu_mis", menu.toString());
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
    }

    @After
    public void stop() throws Exception {
        pos.stop();
    }

    private void until(Class<? extends Activity> screen) {
        assertTrue(screen.getSimpleName(), host.until(() -> screen.isInstance(host.current()), 60_000));
    }

    private void amount(String keys) {
        until(InputAmountActivity.class);
        for (char c : keys.toCharArray()) {
            host.tap(String.valueOf(c));
        }
        host.tap("确定");
    }

    private String lastToast() {
        List<String> toasts = host.toasts();
        return toasts.get(toasts.size() - 1);
    }

    /** A job from the home menu with its amount; the smart POS's slip from its line from. */
    private List<String> job(String code, String keys) {
        int from = pos.printed.size();
        host.tap(code);
        amount(keys);
        until(MainActivity.class);
        return pos.printed.subList(from, pos.printed.size());
    }

    /** The refund of the bill list's row showing this amount, of keys. */
    private void refundFromTheBillList(String row, String keys) {
        host.tap("账单");
        host.tap(row);
        host.tap("bu_water_refund");
        amount(keys);
        until(MainActivity.class);
    }

    private void scan(String code) {
        host.tap("tv_input_scaner");
        com.zacloud.deviceservice.DeviceService.presentCode(code);
        host.settle();
        host.tap("确定");
    }

    @Test
    public void signInKeysParametersAndTheLinkTest() {
        for (String code : new String[]{"312", "313", "314"}) {
            host.tap(code);
            until(MainActivity.class);
        }
        assertEquals("惠农通智能POS商户", ParamsUtil.getString(AppParam.System.shopName));
        assertEquals("12306101", ParamsUtil.getString(AppParam.System.posId));
        host.start(new android.content.Intent(host.app(), ComPosInitTestActivity.class));
        assertTrue(host.until(() -> pos.asked.size() == 5, 60_000));
        assertEquals(Arrays.asList("LI", "DK", "DP", "RT", "HS"), pos.asked);
        assertEquals(0, WaterDb.getWaterCount());
    }

    @Test
    public void saleAndItsVoidByCheckNumber() {
        SmartPos.present(TRACK2);
        List<String> slip = job("301", "12.34");
        assertEquals("交易成功", lastToast());
        Water sale = WaterDb.findLastWater();
        assertEquals(1, (int) sale.getStatus());
        assertEquals(SmartPos.CARD, sale.getPan());
        assertTrue(slip.contains("卡号 " + SmartPos.CARD + "  金额 12.34"));

        SmartPos.present(TRACK2);
        host.tap("302");
        host.type("et_input_content", sale.getInvoice());
        host.tap("确定");
        until(MainActivity.class);
        Water voided = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.VOID.ordinal(), (int) voided.getTransType());
        assertEquals(1, (int) voided.getStatus());
        assertTrue(pos.printed.get(pos.printed.size() - 3).startsWith("签购单  消费撤销"));
    }

    @Test
    public void refundFromTheBillListAndTheBalance() {
        SmartPos.present(TRACK2);
        job("301", "50");
        SmartPos.present(TRACK2);
        refundFromTheBillList("50.00", "20");
        Water refund = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.REFUND.ordinal(), (int) refund.getTransType());
        assertEquals(2000L, (long) refund.getAmount());

        SmartPos.present(TRACK2);
        host.tap("首页");
        int toasts = host.toasts().size();
        host.tap("304");
        until(MainActivity.class);
        assertEquals("01", pos.asked.get(pos.asked.size() - 1));
        assertEquals(toasts, host.toasts().size());
        assertEquals(2, WaterDb.getWaterCount());
    }

    @Test
    public void scanPayAndItsRefundByOrderNumber() {
        host.tap("309");
        amount("8");
        scan("134567890123456789");
        until(MainActivity.class);
        Water pay = WaterDb.findLastWater();
        assertEquals(1, (int) pay.getStatus());
        assertEquals(2, (int) pay.getPayType());
        assertTrue(pay.getCodeOrderNo().startsWith("1"));

        refundFromTheBillList("8.00", "8");
        Water refund = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.ZH_WEIXIN_REFUND.ordinal(), (int) refund.getTransType());
        assertEquals(1, (int) refund.getStatus());
        assertEquals(pay.getCodeOrderNo(), refund.getCodeOrderNo());
    }

    @Test
    public void faceSaleAndItsRefundByReference() {
        job("316", "6");
        Water sale = WaterDb.findLastWater();
        assertEquals(12, (int) sale.getPayType());
        refundFromTheBillList("6.00", "6");
        Water refund = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.FACE_REFUND.ordinal(), (int) refund.getTransType());
        assertEquals(1, (int) refund.getStatus());
        assertEquals("交易成功", lastToast());
        assertTrue(pos.printed.get(pos.printed.size() - 3).startsWith("签购单  人脸退货"));
    }

    @Test
    public void aPaymentWaitingForThePayerIsFetchedFromTheBillListAndPrinted() {
        host.tap("309");
        amount("1200");
        scan("284567890123456789");
        until(MainActivity.class);
        assertEquals("交易失败：AA-等待付款人输入密码", lastToast());
        assertEquals(0, (int) WaterDb.findLastWater().getStatus());

        SmartPos.payer();
        host.tap("账单");
        host.tap("1200.00");
        assertTrue(host.until(() -> host.shows("核对交易信息") && host.shows("交易成功"), 60_000));
        assertEquals(1, (int) WaterDb.findLastWater().getStatus());
        assertTrue(Printer.DEVICE.getPrintedLines().stream().anyMatch(l -> l.contains("金    额: RMB 1200.00")));
    }

    @Test
    public void settlementClosesTheSmartPosBatchAndClearsTheRecords() {
        SmartPos.present(TRACK2);
        job("301", "12.34");
        host.tap("账单");
        host.tap("im_right");
        host.tap("结算");
        host.tap("确定");
        until(MainActivity.class);
        assertEquals("笔数 1  净额 12.34", pos.printed.get(pos.printed.size() - 1));
        assertEquals(0, WaterDb.getWaterCount());
    }

    @Test
    public void aDeclinedCardLeavesTheRecordUnfinished() {
        SmartPos.present(SmartPos.POOR_CARD);
        job("301", "12.34");
        assertEquals("交易失败：51-余额不足", lastToast());
        assertEquals(0, (int) WaterDb.findLastWater().getStatus());
    }

    /** The cash register's sale as CommPosService hands it to InvokeActivity; the answer. */
    private JSONObject registersSale(String fen) throws Exception {
        SmartPos.present(TRACK2);
        Intent[] result = new Intent[1];
        host.call(new Intent(host.app(), InvokeActivity.class).putExtra("appName", "收银台")
                .putExtra("transId", "银行卡消费").putExtra("transData", "{\"amt\":\"" + fen + "\"}"),
                (code, data) -> result[0] = data);
        assertTrue(host.until(() -> result[0] != null, 60_000));
        return new JSONObject(result[0].getStringExtra("transData"));
    }

    @Test
    public void theRegistersSaleGetsAnElectronicInvoiceUnlessThePlatformRefusesIt() throws Exception {
        InvoicePlatform platform = InvoicePlatform.start(8181);
        try {
            host.start(new Intent(host.app(), SettingElecInvoiceActivity.class));
            host.tap("sw_setting_isElecInvoce");
            host.back();
            // a sale declined at the smart POS first: its record keeps the voucher number the sale gets
            SmartPos.present(SmartPos.POOR_CARD);
            job("301", "12.34");
            JSONObject answer = registersSale("1234");
            assertEquals("FP0000000001", answer.getString("resMsg"));
            assertEquals("http://invoice.example:8181/inv-api/api/queryBilling/FP0000000001",
                    WaterDb.findLastWater().getElecInvoice());
            List<String> slip = Printer.DEVICE.getPrintedLines();
            int qr = slip.size() - 1;
            while (!slip.get(qr).contains("请扫描二维码获取电子发票")) {
                qr--;
            }
            assertTrue(slip.get(qr + 1).startsWith("[IMAGE"));

            // a commodity code the platform does not know: the sale stands without an invoice
            host.start(new Intent(host.app(), SettingElecInvoiceActivity.class));
            host.type("et_setting_commodity_code", "9999999999999999999");
            host.back();
            answer = registersSale("500");
            assertEquals("交易成功", answer.getString("resMsg"));
            assertEquals("03商品编码不存在:9999999999999999999", lastToast());
            assertNull(WaterDb.findLastWater().getElecInvoice());
            assertEquals(Arrays.asList("00 FP0000000001", "03 "), platform.answered);
        } finally {
            platform.stop();
        }
    }
}
