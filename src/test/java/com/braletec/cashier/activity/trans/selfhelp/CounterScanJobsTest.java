package com.braletec.cashier.activity.trans.selfhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.minipos.device.Printer;
import com.zacloud.deviceservice.DeviceService;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.List;

import servers.bank.BankHost;
import servers.bmp.BmpPlatform;
import servers.uptp.UptpGateway;

/**
 * The self-service counter's (bankAppType 4) scan-code jobs from its home menu, on the BMP
 * platform stand-in's scan host: the card host is the bank host stand-in, which passes the BMP
 * key download and sign-on on to the platform; receipts on the POSIN printer.
 */
@RunWith(FreshProcessRunner.class)
public class CounterScanJobsTest {
    private Host host;
    private BankHost bank;
    private int printed;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        BmpPlatform.start();
        bank = BankHost.start(0, -1);
        host.launch();
        host.waitFor(1000);
        // the manager's settings: the counter on a POSIN printer, the hosts over the socket, the
        // aggregated cashier's bank card, scan code and Hebei barcode, the counter's home menu
        ParamsUtil.setInt(AppParam.System.bankAppType, 4);
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
        ParamsUtil.setString(AppParam.System.rechargeSwitch, "1110000000");
        JSONArray menu = new JSONArray();
        for (int code : new int[]{400, 405, 406, 407, 408, 409, 410, 411, 415, 416}) {
            menu.put(new MainMenuItem(String.valueOf(code), MainMenus.icon_item9, code).toString());
        }
        ParamsUtil.setString("menu_autopos", menu.toString());
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
    }

    @After
    public void stop() throws Exception {
        UptpGateway.stop();
        BmpPlatform.stop();
        bank.stop();
    }

    private void amount(String yuan) {
        for (char c : yuan.toCharArray()) {
            host.tap(String.valueOf(c));
        }
        host.tap("确定");
    }

    /** The code shown to the scanner the code screen opens, then confirmed. */
    private void scan(String code) {
        host.tap("tv_input_scaner");
        DeviceService.presentCode(code);
        host.settle();
        host.tap("bu_input_ok");
    }

    private void supervisor() {
        host.type("et_psw_content", "123456");
        host.tap("确定");
    }

    private void await(String text) {
        assertTrue("waiting for " + text + ": " + host.lines() + host.toasts(),
                host.until(() -> host.shows(text) || host.toasts().contains(text), 20_000));
    }

    /** The receipt lines printed since the last call, once the counter is back on its home screen. */
    private List<String> receipt() {
        await("首页");
        List<String> all = Printer.DEVICE.getPrintedLines();
        List<String> lines = all.subList(printed, all.size());
        printed = all.size();
        return lines;
    }

    private void assertPrinted(List<String> receipt, String... lines) {
        for (String line : lines) {
            assertTrue(line + " in " + receipt, receipt.contains(line));
        }
    }

    /** The manager's BMP key download and the cashier's BMP sign-on, through the bank host. */
    private void bmpSignOn() {
        host.tap("我的");
        host.tap("im_right");
        host.type("", "99999999");
        host.tap("确定");
        host.tap("ll_setting_key");
        host.tap("下载BMP主密钥");
        await("KEK下载成功");
        host.back();
        host.back();
        host.tap("BMP登录");
        await("签到成功");
        host.tap("首页");
    }

    private void scanPay(String yuan, String code) {
        host.tap("409");
        amount(yuan);
        scan(code);
    }

    @Test
    public void scanPayThenTheOnlineReprintsOfTheLastAndOfAnyOrder() {
        scanPay("8", "134567890123456789");
        assertPrinted(receipt(), "交易类型: 微信被扫", "金    额: RMB 8.00", "订单号:10000000000000018000");
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.ZH_WEIXIN_SCAN.ordinal(), (int) water.getTransType());
        assertEquals(1, (int) water.getStatus());
        assertEquals(800L, (long) water.getAmount());

        host.tap("416");
        assertPrinted(receipt(), "交易类型: 微信被扫", "订单号:10000000000000018000", "    --重打印(REPRINT)--");
        host.tap("415");
        scan("10000000000000018000");
        assertPrinted(receipt(), "交易类型: 微信被扫", "订单号:10000000000000018000", "    --重打印(REPRINT)--");
        assertEquals(1, WaterDb.findAll().size());
    }

    @Test
    public void scanRefund() {
        scanPay("8", "134567890123456789");
        receipt();
        host.tap("410");
        supervisor();
        amount("8");
        scan("10000000000000018000");
        assertPrinted(receipt(), "交易类型: 微信退款", "金    额: RMB 8.00", "退款订单号:10000000000000028000");
        Water refund = WaterDb.findLastWater();
        assertEquals(1, (int) refund.getStatus());
        assertEquals("10000000000000028000", refund.getCodeRefundOrderNo());
    }

    @Test
    public void cloudQuickPassVoid() {
        scanPay("6", "6212345678901234567");
        receipt();
        String voucher = WaterDb.findLastWater().getInvoice();
        host.tap("411");
        supervisor();
        host.type("et_input_content", voucher);
        host.tap("确定");
        host.tap("确定");
        assertPrinted(receipt(), "交易类型: 云闪付撤销", "金    额: RMB 6.00", "订单号:70000000000000016000");
        assertEquals(2, WaterDb.findAll().size());
        assertEquals(2, (int) WaterDb.findByInvoice(voucher).getStatus());
    }

    /** A refund of the bill list's top record, of this much, until the toast shows once more. */
    private void refundFromTheBillList(String yuan, String toast) {
        int shown = Collections.frequency(host.toasts(), toast);
        host.tap("账单");
        host.tap("支付宝被扫");
        host.tap("退货");
        await("输入金额");
        amount(yuan);
        assertTrue("waiting for " + toast + ": " + host.lines() + host.toasts(),
                host.until(() -> Collections.frequency(host.toasts(), toast) > shown, 20_000));
    }

    /**
     * A scan payment's refund from the bill list: with the code channel unset, the record's 退货
     * opens the UPTP refund (pos/PosScanRefundActivity), which first signs in at the UPTP gateway
     * (and downloads what it gives); the gateway refunds the order the BMP platform took, and
     * refuses a second refund past what is left of it.
     */
    @Test
    public void refundFromTheBillListThroughTheUptpGateway() throws Exception {
        UptpGateway.start();
        // the manager's main key download (终端密钥管理 → 下载主密钥), from the UPTP gateway
        host.tap("我的");
        host.tap("im_right");
        host.type("", "99999999");
        host.tap("确定");
        host.tap("ll_setting_key");
        host.tap("下载主密钥");
        await("主密钥下载成功");
        host.back();
        host.back();
        host.tap("首页");
        scanPay("21.50", "281234567890123456");
        assertPrinted(receipt(), "交易类型: 支付宝被扫", "订单号:30000000000000017000");

        refundFromTheBillList("10", "交易成功");
        assertPrinted(receipt(), "交易类型: 支付宝退款", "金    额: RMB 10.00", "订单号:30000000000000017000",
                "退款订单号:30000000000000027000");
        Water refund = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.ZH_ALIPAY_REFUND.ordinal(), (int) refund.getTransType());
        assertEquals(1000L, (long) refund.getAmount());
        // 11.50 is left of the order
        refundFromTheBillList("12", "13退款金额超过可退金额");
        assertEquals(2, WaterDb.findAll().size());
    }

    @Test
    public void billPay() {
        host.tap("408");
        host.tap("5");
        host.tap("微信");
        await("请扫码二维码付款");
        BmpPlatform.payer("");
        assertPrinted(receipt(), "交易类型: 微信主扫", "金    额: RMB 5.00", "订单号:10000000000000018000");
        assertEquals(1, (int) WaterDb.findLastWater().getStatus());
    }

    @Test
    public void hebeiBarcodePayOrderQueryAndRefund() {
        bmpSignOn();
        host.tap("405");
        amount("9");
        scan("281234567890123456");
        assertPrinted(receipt(), "交易类型: 支付宝被扫", "金    额: RMB 9.00", "订单号:3000000000017000");
        assertEquals(1, (int) WaterDb.findLastWater().getStatus());

        host.tap("407");
        scan("3000000000017000");
        await("交易成功，确认打印凭条");
        host.tap("确定");
        assertPrinted(receipt(), "交易类型: 支付宝被扫", "    --重打印(REPRINT)--");

        host.tap("406");
        supervisor();
        amount("9");
        scan("3000000000017000");
        assertPrinted(receipt(), "交易类型: 支付宝退款", "退款订单号:3000000000027000");
        assertEquals(2, WaterDb.findAll().size());
    }

    @Test
    public void aggregatedCashierByScanCode() {
        host.tap("400");
        host.tap("3");
        host.tap("ll_pay_scan");
        scan("281234567890123456");
        assertPrinted(receipt(), "交易类型: 支付宝被扫", "金    额: RMB 3.00", "订单号:30000000000000017000");
        assertEquals(300L, (long) WaterDb.findLastWater().getAmount());
    }

    @Test
    public void aggregatedCashierByHebeiBarcode() {
        bmpSignOn();
        host.tap("400");
        host.tap("4");
        host.tap("ll_pay_scan_hb");
        scan("134567890123456789");
        assertPrinted(receipt(), "交易类型: 微信被扫", "金    额: RMB 4.00", "订单号:1000000000018000");
        Water water = WaterDb.findLastWater();
        assertEquals(400L, (long) water.getAmount());
        assertEquals(1, (int) water.getStatus());
    }
}
