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

import java.util.List;

import servers.bmp.BmpPlatform;

/**
 * Bank-card jobs on the unified platform (pinpad interface 3): the platform pushes the order to
 * its smart terminal, where the payer presents his card; the terminal queries, voids, refunds,
 * closes, reprints and settles.
 */
@RunWith(FreshProcessRunner.class)
public class BmpcCardJobsTest {
    private static final String CARD = "6222021234567890123";
    private BmpTerminal t;

    @After
    public void stop() throws Exception {
        t.stop();
    }

    private void paidSale(String yuan) {
        t.host.tap("银行卡消费");
        t.amount(yuan);
        BmpPlatform.payer(CARD);
    }

    @Test
    public void saleWaitsForTheCardThenTheCashierAsksForTheResult() {
        t = new BmpTerminal(1, "301 银行卡消费");
        t.host.tap("银行卡消费");
        t.amount("12");
        t.await("确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。");
        t.host.tap("确定");
        t.await("请在智能终端上刷卡\n确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。");
        BmpPlatform.payer(CARD);
        t.host.tap("确定");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 消费") && receipt.contains("金    额: RMB 12.00"));
        assertEquals(1, (int) WaterDb.findByInvoice("000001").getStatus());
    }

    @Test
    public void voidAndRefundOfPaidSales() {
        t = new BmpTerminal(1, "301 银行卡消费", "302 银行卡撤销", "303 银行卡退货");
        ParamsUtil.setBoolean(AppParam.System.isCanClose, false);
        paidSale("12");
        assertTrue(t.receipt().contains("参 考 号: 000000000001"));
        t.host.tap("银行卡撤销");
        t.supervisor();
        t.host.type("et_input_content", "000001");
        t.host.tap("确定");
        t.host.tap("确定");
        assertTrue(t.receipt().contains("交易类型: 撤销"));

        t.host.tap("银行卡退货");
        t.supervisor();
        t.amount("5");
        t.host.type("et_input_content", "000000000001");
        t.host.tap("确定");
        t.await("VD订单已撤销");

        paidSale("30");
        t.receipt();
        t.host.tap("银行卡退货");
        t.supervisor();
        t.amount("5");
        t.host.type("et_input_content", "000000000003");
        t.host.tap("确定");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 退货") && receipt.contains("原参考号:000000000003"));
    }

    @Test
    public void closingTheWaitingOrderEndsIt() {
        t = new BmpTerminal(1, "301 银行卡消费");
        t.host.tap("银行卡消费");
        t.amount("20");
        t.await("确认客户支付完成后，点击【确认】按钮查询支付状态。\n如需退出则点击【取消】按钮。");
        t.host.tap("取消");
        t.await("已冲正");
        assertTrue(t.host.toasts().contains("订单关闭成功"));
    }

    @Test
    public void reprintOnlineAndSettlement() {
        t = new BmpTerminal(1, "301 银行卡消费", "317 联机打印任一笔", "318 联机打印上一笔");
        ParamsUtil.setBoolean(AppParam.System.isCanClose, false);
        paidSale("12");
        t.receipt();
        t.host.tap("联机打印任一笔");
        t.host.tap("银行卡");
        t.host.type("et_input_content", "000000000001");
        t.host.tap("确定");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 消费") && receipt.contains("参 考 号: 000000000001"));
        t.host.tap("联机打印上一笔");
        t.host.tap("银行卡");
        receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("参 考 号: 000000000001"));

        t.host.tap("账单");
        t.host.tap("im_right");
        t.host.tap("结算");
        t.host.tap("确定");
        t.await("打印全部交易流水");
        t.host.tap("确定");
        receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("消费      1    12.00"));
        assertEquals(0, WaterDb.findAll().size());
    }

    @Test
    public void faceSaleItsLastReprintAndRefund() {
        t = new BmpTerminal(1, "316 刷脸支付", "318 联机打印上一笔", "319 刷脸退货");
        ParamsUtil.setBoolean(AppParam.System.isCanClose, false);
        t.host.tap("刷脸支付");
        t.amount("15");
        BmpPlatform.payer("");
        List<String> receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("金    额: RMB 15.00") && receipt.contains("参 考 号: 000000000001"));
        t.host.tap("联机打印上一笔");
        t.host.tap("刷脸");
        assertTrue(t.receipt().contains("参 考 号: 000000000001"));
        t.host.tap("刷脸退货");
        t.supervisor();
        t.amount("15");
        t.host.type("et_input_content", "000000000001");
        t.host.tap("确定");
        receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 刷脸退货") && receipt.contains("金    额: RMB 15.00"));
        // the last record is the refund: the platform's answer about the refund's own order
        t.host.tap("联机打印上一笔");
        t.host.tap("刷脸");
        receipt = t.receipt();
        assertTrue(receipt.toString(), receipt.contains("交易类型: 刷脸退货"));
    }

    @Test
    public void registerStoresTheMacKeyAndTopics() {
        t = new BmpTerminal(1);
        ParamsUtil.setBoolean(AppParam.Comm.COMPOS_ISCOMPOS, true);
        ParamsUtil.setInt(AppParam.Comm.COMPOS_MODE, 2);
        t.host.tap("我的");
        t.host.tap("im_right");
        t.host.type("", "99999999");
        t.host.tap("确定");
        t.host.tap("ll_setting_compos");
        t.host.tap("终端注册");
        t.await("终端注册成功");
        assertTrue(ParamsUtil.getString(AppParam.System.Bmpc_MacKey).matches("[0-9A-F]{32}"));
        assertEquals("chase/pay/pos/12306097103130154419999", ParamsUtil.getString(AppParam.Comm.COMPOS_SUBTOPIC));
    }
}
