package com.braletec.cashier.activity.trans.bmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import servers.bmp.BmpPlatform;

/**
 * The Hebei barcode jobs on the BMP host (BmpTlv messages with the MAC of the work key): the key
 * download and sign-on they need, payments, the result of one waiting for the payer's password,
 * the refund and the order query.
 */
@RunWith(FreshProcessRunner.class)
public class HbScanJobsTest {
    private BmpTerminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    private void signOn() {
        t = new BmpTerminal(1, "305 河北条码支付", "306 河北条码退款", "307 河北条码订单查询", "318 联机打印上一笔");
        t.host.tap("我的");
        t.host.tap("im_right");
        t.host.type("", "99999999");
        t.host.tap("确定");
        t.host.tap("ll_setting_key");
        t.host.tap("下载BMP主密钥");
        t.await("KEK下载成功");
        t.host.back();
        t.host.back();
        t.host.tap("BMP登录");
        t.await("签到成功");
        t.host.tap("首页");
    }

    private void pay(String yuan, String code) {
        t.host.tap("河北条码支付");
        t.amount(yuan);
        t.scan(code);
    }

    @Test
    public void keyDownloadAndSignOnThenAPayment() {
        signOn();
        assertTrue(ParamsUtil.getString(AppParam.System.Bmp_MainKey).matches("[0-9A-F]{32}"));
        assertTrue(ParamsUtil.getBoolean("is_bmp_login"));
        pay("9", "281234567890123456");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 支付宝被扫") && receipt.contains("订单号:3000000000017000"));
        // the scan channel's online reprint of the last order finds it
        t.host.tap("联机打印上一笔");
        t.host.tap("扫码");
        receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("订单号:3000000000017000"));
    }

    @Test
    public void paymentWaitingForThePayersPassword() {
        signOn();
        pay("1200", "134567890123456789");
        t.await("确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出，则点击【取消】按钮。");
        BmpPlatform.payer("");
        t.host.tap("确定");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 微信被扫") && receipt.contains("金    额: RMB 1200.00"));
    }

    @Test
    public void orderQueryThenRefundThenTheQueryShowsTheRefund() {
        signOn();
        pay("9", "134567890123456789");
        t.receipt();
        t.host.tap("河北条码订单查询");
        t.scan("1000000000018000");
        t.await("交易成功，确认打印凭条");
        t.host.tap("确定");
        assertTrue(t.receipt().contains("交易类型: 微信被扫"));

        // a WeChat refund, which the wallet makes a little later
        t.host.tap("河北条码退款");
        t.supervisor();
        t.amount("9");
        t.scan("1000000000018000");
        assertTrue(t.receipt().contains("交易类型: 微信退款"));
        t.host.tap("河北条码订单查询");
        t.scan("1000000000018000");
        t.await("RF订单已全额退款");
        assertEquals("RF订单已全额退款", t.lastToast());
    }
}
