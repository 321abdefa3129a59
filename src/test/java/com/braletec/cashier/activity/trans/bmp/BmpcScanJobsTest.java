package com.braletec.cashier.activity.trans.bmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.database.WaterDb;
import com.braletec.console.FreshProcessRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/**
 * Scan-code jobs on the unified platform (code channel 2): the payer's code scanned by the
 * terminal, a refund the wallet settles later, a UnionPay void and the online reprints, which
 * show the order's state at the platform.
 */
@RunWith(FreshProcessRunner.class)
public class BmpcScanJobsTest {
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
    public void payRefundWithItsResultThenReprint() {
        t = new BmpTerminal(2, "309 被扫支付", "310 条码退款", "317 联机打印任一笔");
        pay("8", "134567890123456789");
        assertTrue(t.receipt().contains("订单号:1000000000018000"));
        t.host.tap("条码退款");
        t.supervisor();
        t.amount("3");
        t.scan("1000000000018000");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 微信退款") && receipt.contains("金    额: RMB 3.00"));
        assertEquals(AppConstant.TransType.ZH_WEIXIN_REFUND.ordinal(),
                (int) WaterDb.findByRefundCodeOrderNo("1000000000028000").getTransType());

        t.host.tap("联机打印任一笔");
        t.host.tap("扫码");
        t.scan("1000000000028000");
        receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 微信退款"));
    }

    @Test
    public void unionPayVoidThenTheLastOrderShowsVoided() {
        t = new BmpTerminal(2, "309 被扫支付", "311 云闪付撤销", "318 联机打印上一笔");
        pay("6", "6212345678901234567");
        t.receipt();
        t.host.tap("云闪付撤销");
        t.supervisor();
        t.host.type("et_input_content", "000001");
        t.host.tap("确定");
        t.host.tap("确定");
        assertTrue(t.receipt().contains("交易类型: 云闪付撤销"));
        t.host.tap("联机打印上一笔");
        t.host.tap("扫码");
        t.await("VD订单已撤销");
    }
}
