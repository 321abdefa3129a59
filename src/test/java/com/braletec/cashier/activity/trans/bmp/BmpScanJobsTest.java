package com.braletec.cashier.activity.trans.bmp;

import static org.junit.Assert.assertTrue;

import com.braletec.console.FreshProcessRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import servers.bmp.BmpPlatform;

/**
 * Scan-code jobs on the scan host (code channel 1, its socket): payments with the payer's code,
 * the result query and the close of a payment waiting for the payer's password, the bill the
 * payer scans, refunds, the UnionPay void and the online reprints.
 */
@RunWith(FreshProcessRunner.class)
public class BmpScanJobsTest {
    private static final String WAITING = "确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。";
    private BmpTerminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    private void pay(String yuan, String code) {
        t.host.tap("被扫支付");
        t.amount(yuan);
        t.scan(code);
    }

    @Test
    public void paymentAboveTheLimitWaitsForThePayersPassword() {
        t = new BmpTerminal(1, "309 被扫支付");
        pay("2000", "281234567890123456");
        t.await(WAITING);
        t.host.tap("确定");
        t.await("等待用户付款\n确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。");
        BmpPlatform.payer("");
        t.host.tap("确定");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 支付宝被扫") && receipt.contains("金    额: RMB 2000.00"));
    }

    @Test
    public void closedPaymentIsClosedAtThePlatform() {
        t = new BmpTerminal(1, "309 被扫支付", "317 联机打印任一笔");
        pay("1500", "281234567890123457");
        t.await(WAITING);
        t.host.tap("取消");
        t.await("已冲正");
        t.host.tap("联机打印任一笔");
        t.host.tap("扫码");
        t.scan("30000000000000017000");
        t.await("CL订单已关闭");
    }

    @Test
    public void refundWithItsResultThenTheOrderShowsIt() {
        t = new BmpTerminal(1, "309 被扫支付", "310 条码退款", "318 联机打印上一笔");
        pay("8", "134567890123456789");
        assertTrue(t.receipt().contains("交易类型: 微信被扫"));
        t.host.tap("条码退款");
        t.supervisor();
        t.amount("8");
        t.scan("10000000000000018000");
        assertTrue(t.receipt().contains("交易类型: 微信退款"));
        t.host.tap("联机打印上一笔");
        t.host.tap("扫码");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 微信退款") && receipt.contains("订单号:10000000000000018000"));
    }

    @Test
    public void unionPayVoid() {
        t = new BmpTerminal(1, "309 被扫支付", "311 云闪付撤销");
        pay("6", "6212345678901234567");
        t.receipt();
        t.host.tap("云闪付撤销");
        t.supervisor();
        t.host.type("et_input_content", "000001");
        t.host.tap("确定");
        t.host.tap("确定");
        assertTrue(t.receipt().contains("交易类型: 云闪付撤销"));
    }

    @Test
    public void billThePayerScans() {
        t = new BmpTerminal(1, "308 主扫支付");
        t.host.tap("主扫支付");
        t.host.tap("5");
        t.host.tap("微信");
        t.await("请扫码二维码付款");
        BmpPlatform.payer("");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 微信主扫") && receipt.contains("金    额: RMB 5.00"));
    }
}
