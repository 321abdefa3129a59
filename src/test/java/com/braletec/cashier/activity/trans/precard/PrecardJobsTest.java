package com.braletec.cashier.activity.trans.precard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.activity.MainActivity;
import com.braletec.cashier.activity.trans.common.ChosePayActivity;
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

import java.util.Arrays;
import java.util.List;

import servers.precard.PrecardHost;

/**
 * Prepaid cards on the self-service counter: the aggregated cashier (home entry 400) pays by an M1
 * card read through the device service, the bill list refunds it, and a sale left without an answer
 * is reversed before the next one; the prepaid-card platform stand-in keeps the balances.
 */
@RunWith(FreshProcessRunner.class)
public class PrecardJobsTest {
    private static final String TRACK2 = PrecardHost.CARD + "=49121200000000000";

    private Host host;
    private PrecardHost precard;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        precard = PrecardHost.start(0);
        host.launch();
        host.waitFor(1000);
        // the manager's settings: the counter on a POSIN printer, the platform, prepaid cards on
        ParamsUtil.setInt(AppParam.System.bankAppType, 4);
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        ParamsUtil.setString("precardUrl", precard.url());
        ParamsUtil.setString(AppParam.System.rechargeSwitch, "1101000000");
        ParamsUtil.setString("menu_autopos",
                new JSONArray().put(new MainMenuItem("聚合收银", MainMenus.icon_item0, 400).toString()).toString());
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
    }

    @After
    public void stop() {
        precard.stop();
    }

    private void until(Class<? extends Activity> screen) {
        assertTrue(screen.getSimpleName(), host.until(() -> screen.isInstance(host.current()), 60_000));
    }

    /** The aggregated cashier: the amount, then 预付卡; the card reader waits. */
    private void pay(String keys) {
        host.tap("聚合收银");
        until(ChosePayActivity.class);
        for (char c : keys.toCharArray()) {
            host.tap(String.valueOf(c));
        }
        host.tap("ll_pay_precard");
        until(PreSeekCardActivity.class);
    }

    private void wave(String track2) {
        DeviceService.presentMifare(track2, PrecardHost.KEY);
        until(MainActivity.class);
        DeviceService.removeCard();
    }

    private boolean printed(int from, String text) {
        List<String> lines = Printer.DEVICE.getPrintedLines();
        return lines.subList(from, lines.size()).stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void saleFromTheAggregatedCashier() {
        pay("20");
        wave(TRACK2);
        assertTrue(host.toasts().contains("交易成功"));
        assertEquals(50000 - 2000, precard.balance(PrecardHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.PRE_SALE.ordinal(), (int) water.getTransType());
        assertEquals(5, (int) water.getPayType());
        assertEquals(1, (int) water.getStatus());
        assertEquals(2000L, (long) water.getAmount());
        assertTrue(printed(0, "交易类型: 储值卡消费"));
        assertTrue(printed(0, "卡内余额:480.00"));
    }

    @Test
    public void refundFromTheBillList() {
        pay("20");
        wave(TRACK2);
        int lines = Printer.DEVICE.getPrintedLines().size();
        host.tap("账单");
        host.tap("储值卡消费");
        host.tap("退货");
        host.tap("5");
        host.tap("确定");
        wave(TRACK2);
        assertEquals(50000 - 2000 + 500, precard.balance(PrecardHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.PRE_REFUND.ordinal(), (int) water.getTransType());
        assertEquals(500L, (long) water.getAmount());
        assertTrue(printed(lines, "交易类型: 储值卡退货"));
    }

    @Test
    public void aSaleWithoutAnAnswerIsReversedBeforeTheNext() {
        ParamsUtil.setString("precardUrl", "http://127.0.0.1:1/bmps-cwgc");
        pay("20");
        wave(TRACK2);
        assertTrue(host.toasts().containsAll(Arrays.asList("连接失败", "用户取消")));
        assertNull(WaterDb.findLastWater());

        ParamsUtil.setString("precardUrl", precard.url());
        pay("20");
        wave(TRACK2);
        assertEquals(Arrays.asList("correct_order 0000", "card_pay 0000"), precard.answered);
        assertTrue(host.toasts().containsAll(Arrays.asList("冲正成功！", "交易成功")));
        assertEquals(50000 - 2000, precard.balance(PrecardHost.CARD));
    }

    @Test
    public void aCardShortOfTheAmountAndACardTakenAwayUnread() {
        pay("20");
        wave(PrecardHost.POOR_CARD + "=49121200000000000");
        assertTrue(host.toasts().contains("1003余额不足"));
        assertEquals(500, precard.balance(PrecardHost.POOR_CARD));

        DeviceService.presentMifare(TRACK2, PrecardHost.KEY);
        DeviceService.removeCard();
        pay("20");
        host.waitFor(30_000);
        until(MainActivity.class);
        assertTrue(host.toasts().containsAll(Arrays.asList("读卡超时", "用户取消")));
        assertEquals(Arrays.asList("card_pay 1003"), precard.answered);
        assertNull(WaterDb.findLastWater());
    }
}
