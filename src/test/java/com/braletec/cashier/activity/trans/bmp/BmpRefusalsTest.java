package com.braletec.cashier.activity.trans.bmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * What the app and the platform refuse: order numbers the app does not take or the platform
 * does not know, a scan the cashier cancels, a payer's code used twice or of no wallet, a refund
 * above what is left, and Hebei payments from a terminal that has not signed on.
 */
@RunWith(FreshProcessRunner.class)
public class BmpRefusalsTest {
    private BmpTerminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    private void refund(String menu, String yuan, String order) {
        t.host.tap(menu);
        t.supervisor();
        t.amount(yuan);
        t.scan(order);
    }

    @Test
    public void unknownOrders() {
        t = new BmpTerminal(1, "310 条码退款", "306 河北条码退款");
        refund("条码退款", "1", "1000000000998000");
        t.await("25原订单不存在");
        refund("河北条码退款", "1", "12345");
        t.await("错误的二维码");
        refund("河北条码退款", "1", "3000000000012000");
        t.await("不支持该订单类型退货");
        ParamsUtil.setInt(AppParam.Comm.MIS_CODE_CHANNEL, 2);
        refund("条码退款", "1", "9000000000018000");
        t.await("订单号有误");
    }

    @Test
    public void cancelledScanAndRefusedCodes() {
        t = new BmpTerminal(1, "309 被扫支付", "310 条码退款");
        t.host.tap("被扫支付");
        t.amount("8");
        t.host.tap("tv_input_scaner");
        t.host.tap("bt_capture_cancel");
        t.host.tap("bu_input_cancle");
        t.await("用户取消");
        assertEquals(0, WaterDb.findAll().size());

        t.host.tap("被扫支付");
        t.amount("8");
        t.scan("9134567890123456789");
        t.await("错误的二维码");
        t.host.tap("被扫支付");
        t.amount("8");
        t.scan("134567890123456789");
        t.receipt();
        t.host.tap("被扫支付");
        t.amount("8");
        t.scan("134567890123456789");
        t.await("14付款码已使用");
        refund("条码退款", "9", "10000000000000018000");
        t.await("13退款金额超过可退金额");
    }

    @Test
    public void hebeiPaymentBeforeSignOn() {
        t = new BmpTerminal(1, "305 河北条码支付");
        t.host.tap("河北条码支付");
        t.amount("8");
        t.scan("281234567890123456");
        t.await("81终端未签到");
        assertTrue(t.host.current() instanceof com.braletec.cashier.activity.MainActivity);
    }
}
