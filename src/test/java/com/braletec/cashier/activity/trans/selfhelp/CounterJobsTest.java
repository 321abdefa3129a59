package com.braletec.cashier.activity.trans.selfhelp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.activity.MainActivity;
import com.braletec.cashier.activity.trans.common.ChosePayActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.device.crt310r.Crt310Device;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.sunson.xz_pay.CEPP_Dri;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.List;

import servers.bank.BankHost;

/**
 * The self-service counter (bankAppType 4) from its home menu: cards go into the CRT-310 reader,
 * PINs onto the XZ PIN pad, whose keys come from the bank host stand-in at key download and
 * sign-in; the jobs talk to the bank host over the socket.
 */
@RunWith(FreshProcessRunner.class)
public class CounterJobsTest {
    private static final String TRACK2 = BankHost.CARD + "=30121010000000000";

    private Host host;
    private BankHost bank;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        bank = BankHost.start(0, -1);
        host.launch();
        host.waitFor(1000);
        // the manager's settings: the counter, the bank host over the socket, its home menu
        ParamsUtil.setInt(AppParam.System.bankAppType, 4);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
        JSONArray menu = new JSONArray();
        for (int code : new int[]{400, 401, 402, 403, 404, 405, 406, 407, 412, 413}) {
            menu.put(new MainMenuItem(String.valueOf(code), MainMenus.icon_item9, code).toString());
        }
        ParamsUtil.setString("menu_autopos", menu.toString());
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
    }

    @After
    public void stop() throws Exception {
        bank.stop();
    }

    private void until(Class<? extends Activity> screen) {
        assertTrue(screen.getSimpleName(), host.until(() -> screen.isInstance(host.current()), 60_000));
    }

    private void keys() {
        host.tap("413");
        until(MainActivity.class);
        host.tap("412");
        until(MainActivity.class);
    }

    private void amount(String keys) {
        until(InputAmountActivity.class);
        for (char c : keys.toCharArray()) {
            host.tap(String.valueOf(c));
        }
        host.tap("确定");
    }

    /** The card goes into the reader, then the PIN onto the PIN pad; the job ends. */
    private void cardAndPin(String track2, String chipTlv, String pin) {
        Crt310Device.getInstance().insertCard(track2, null, track2.split("=")[0], chipTlv);
        until(AutoInputPassWordActivity.class);
        CEPP_Dri.typePin(pin);
        until(MainActivity.class);
    }

    private void supervisor() {
        host.type("et_psw_content", "123456");
        host.tap("确定");
    }

    private String lastToast() {
        List<String> toasts = host.toasts();
        return toasts.get(toasts.size() - 1);
    }

    /** A sale of 50.00 on the stripe; the bank's reference of it. */
    private String sale() {
        host.tap("401");
        amount("50");
        cardAndPin(TRACK2, null, BankHost.PIN);
        return WaterDb.findLastWater().getReferNum();
    }

    @Test
    public void keyDownloadThenSignInLoadThePinPad() {
        host.tap("413");
        until(MainActivity.class);
        assertEquals("安装主密钥成功", lastToast());
        host.tap("412");
        until(MainActivity.class);
        assertEquals("签到成功", lastToast());
        assertEquals(Arrays.asList("Q 00", "L 00"), bank.answered);
    }

    @Test
    public void withoutAKeyDownloadTheSignInCannotLoadThePinKey() {
        host.tap("412");
        until(MainActivity.class);
        assertEquals("安装工作密钥失败", lastToast());
    }

    @Test
    public void saleOnAChipCard() {
        keys();
        host.tap("401");
        amount("12.34");
        cardAndPin(TRACK2, "5F3401019F260811223344556677889F360200A1", BankHost.PIN);
        assertEquals("交易成功", lastToast());
        assertEquals(100000 - 1234, bank.balance(BankHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.SALE.ordinal(), (int) water.getTransType());
        assertEquals(1, (int) water.getStatus());
        assertEquals(1234L, (long) water.getAmount());
        assertEquals(BankHost.CARD, water.getPan());
    }

    @Test
    public void voidGivesTheAmountBack() {
        keys();
        sale();
        String voucher = WaterDb.findLastWater().getInvoice();
        host.tap("402");
        supervisor();
        host.type("et_input_content", voucher);
        host.tap("确定");
        host.tap("确定");
        cardAndPin(TRACK2, null, BankHost.PIN);
        assertEquals(100000, bank.balance(BankHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.VOID.ordinal(), (int) water.getTransType());
        assertEquals(1, (int) water.getStatus());
        assertEquals(2, (int) WaterDb.findByInvoice(voucher).getStatus());
    }

    @Test
    public void refundOfPartOfASale() {
        keys();
        String rrn = sale();
        host.tap("403");
        supervisor();
        amount("20");
        host.type("et_input_content", rrn);
        host.tap("确定");
        cardAndPin(TRACK2, null, BankHost.PIN);
        assertEquals(100000 - 5000 + 2000, bank.balance(BankHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.REFUND.ordinal(), (int) water.getTransType());
        assertEquals(2000L, (long) water.getAmount());
    }

    @Test
    public void balanceOnTheScreen() {
        keys();
        host.tap("404");
        Crt310Device.getInstance().insertCard(TRACK2, null, BankHost.CARD, null);
        until(AutoInputPassWordActivity.class);
        CEPP_Dri.typePin(BankHost.PIN);
        assertTrue(host.until(() -> host.shows("账号余额：000000100000"), 60_000));
        host.tap("确定");
        until(MainActivity.class);
        assertEquals(Arrays.asList("Q 00", "L 00", "7 00"), bank.answered);
    }

    @Test
    public void aWrongPinACardPastItsBalanceAndACancelAtThePinPad() {
        keys();
        host.tap("401");
        amount("8");
        cardAndPin(TRACK2, null, "654321");
        assertEquals("55-密码错误", lastToast());

        host.tap("401");
        amount("99");
        cardAndPin(BankHost.POOR_CARD + "=30121010000000000", null, BankHost.PIN);
        assertEquals("51-余额不足", lastToast());
        assertEquals(1000, bank.balance(BankHost.POOR_CARD));

        host.tap("401");
        amount("8");
        Crt310Device.getInstance().insertCard(TRACK2, null, BankHost.CARD, null);
        until(AutoInputPassWordActivity.class);
        CEPP_Dri.pressCancel();
        until(MainActivity.class);
        assertEquals("用户取消", lastToast());
        assertEquals(Arrays.asList("Q 00", "L 00", "0 55", "0 51"), bank.answered);
        assertNull(WaterDb.findLastWater());
        // each card came back out of the reader: a new one goes in
        assertTrue(Crt310Device.getInstance().insertCard(TRACK2, null, BankHost.CARD, null));
    }

    @Test
    public void theAggregatedCashierPaysByBankCard() {
        keys();
        host.tap("400");
        until(ChosePayActivity.class);
        host.tap("3");
        host.tap("0");
        host.tap("ll_pay_bankcard");
        cardAndPin(TRACK2, null, BankHost.PIN);
        assertEquals(100000 - 3000, bank.balance(BankHost.CARD));
        assertEquals(3000L, (long) WaterDb.findLastWater().getAmount());
    }
}
