package com.braletec.cashier.activity.trans.misb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.activity.MainActivity;
import com.braletec.cashier.activity.TransActivity;
import com.braletec.cashier.activity.trans.common.ChoseReprintTypeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.bean.PassWordBean;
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
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import servers.bank.BankHost;
import servers.misb.PinPad;

/**
 * The card jobs through an external standard PIN pad (pinpad interface 4, USB; 0, the serial
 * line, in one test) from the home menu, the bill list and TransActivity: the app packs ISO 8583
 * messages for the PIN pad stand-in, which reads the card and PIN, and BMP packets for the bank
 * host stand-in over the socket; receipts come out of the Posin printer or the PIN pad's own.
 */
@RunWith(FreshProcessRunner.class)
public class MisbJobsTest {
    private static final String TRACK2 = BankHost.CARD + "=30121010000000000";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Host host;
    private BankHost bank;
    private PinPad pinpad;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        bank = BankHost.start(0, -1);
        pinpad = PinPad.start(null).usb(host.app());
        host.launch();
        host.waitFor(1000);
        // the manager's settings: the PIN pad on USB, the bank host, the printer, the menu
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 4);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        JSONArray menu = new JSONArray();
        for (int code : new int[]{301, 302, 303, 304, 312, 313, 314, 317, 318}) {
            menu.put(new MainMenuItem(String.valueOf(code), MainMenus.icon_item9, code).toString());
        }
        ParamsUtil.setString("menu_mis", menu.toString());
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
    }

    @After
    public void stop() throws Exception {
        pinpad.stop();
        bank.stop();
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
        return toasts.get(toasts.size() - 1).trim();
    }

    /** Whether the printer printed a line with this text since its line from. */
    private boolean printed(int from, String text) {
        List<String> lines = Printer.DEVICE.getPrintedLines();
        return lines.subList(from, lines.size()).stream().anyMatch(line -> line.contains(text));
    }

    /** A sale with the card swiped on the PIN pad; the bank's reference of it. */
    private String sale(String track2, String keys) {
        PinPad.present(track2, BankHost.PIN);
        host.tap("301");
        amount(keys);
        until(MainActivity.class);
        return WaterDb.findLastWater().getReferNum();
    }

    /** The supervisor's password, which void and refund ask for. */
    private void supervisor() {
        until(InputPassWordActivity.class);
        host.type("et_psw_content", "123456");
        host.tap("确定");
    }

    @Test
    public void theAdministratorCheckTakesOnlyTheAdministratorsPassword() {
        PassWordBean bean = new PassWordBean();
        bean.setCheckPassWord(3);
        host.start(new Intent(host.app(), InputPassWordActivity.class).putExtra("PASSWORDBEAN", bean));
        until(InputPassWordActivity.class);
        host.type("et_psw_content", "888888");
        host.tap("确定");
        assertEquals("管理员密码不正确", lastToast());
        host.type("et_psw_content", "99999999");
        host.tap("确定");
        until(MainActivity.class);
    }

    @Test
    public void signInLoadsTheKeysIntoThePinPad() {
        host.tap("312");
        until(MainActivity.class);
        assertEquals(Arrays.asList("L 00"), bank.answered);
        assertEquals("签到成功", lastToast());
        assertEquals("签到成功", pinpad.display);
        assertTrue(ParamsUtil.getBoolean("is_bank_login"));
        assertEquals("惠农通便民店", ParamsUtil.getString(AppParam.System.shopName));
    }

    @Test
    public void keyDownload() {
        host.tap("313");
        until(MainActivity.class);
        assertEquals(Arrays.asList("Q 00"), bank.answered);
        assertEquals("EKE下载成功", lastToast());
        assertEquals("KEK下载成功", pinpad.display);
    }

    @Test
    public void parameterDownloadEndsWithTheEmvParameters() {
        host.tap("314");
        until(MainActivity.class);
        assertEquals(Arrays.asList("K 00", "I 00"), bank.answered);
        assertEquals("EMV参数下载成功", lastToast());
        assertEquals("公钥已存, 共 2 条EMV参数", pinpad.display);
    }

    @Test
    public void saleSignsInFirstThenPrintsAndRecordsTheSale() {
        String rrn = sale(TRACK2, "12.34");
        assertEquals(Arrays.asList("L 00", "0 00"), bank.answered);
        assertEquals(100000 - 1234, bank.balance(BankHost.CARD));
        assertEquals("交易成功", lastToast());
        Water water = WaterDb.findLastWater();
        assertEquals(1, (int) water.getStatus());
        assertEquals(1234L, (long) water.getAmount());
        assertEquals(BankHost.CARD, water.getPan());
        assertTrue(printed(0, "交易类型: 消费"));
        assertTrue(printed(0, "参 考 号: " + rrn));
        assertTrue(printed(0, "金    额: RMB 12.34"));
    }

    @Test
    public void aChipCardIsCompletedOnThePinPad() {
        PinPad.insert(TRACK2, BankHost.PIN);
        host.tap("301");
        amount("8");
        until(MainActivity.class);
        assertEquals("交易完成", pinpad.display);
        assertEquals(1, (int) WaterDb.findLastWater().getStatus());
        assertTrue(printed(0, "卡    号: 622202******0001 I"));
    }

    @Test
    public void voidGivesTheAmountBackAndMarksTheSale() {
        sale(TRACK2, "8");
        Water sale = WaterDb.findLastWater();
        int lines = Printer.DEVICE.getPrintedLines().size();
        PinPad.present(TRACK2, "");
        host.tap("302");
        supervisor();
        until(InputTextActivity.class);
        // the voucher number typed without its leading zeros
        host.type("et_input_content", String.valueOf(Integer.parseInt(sale.getInvoice())));
        host.tap("确定");
        until(MainActivity.class);
        assertEquals(100000, bank.balance(BankHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.VOID.ordinal(), (int) water.getTransType());
        assertEquals(1, (int) water.getStatus());
        assertEquals(2, (int) WaterDb.findByInvoice(sale.getInvoice()).getStatus());
        assertTrue(printed(lines, "交易类型: 撤销"));
        assertTrue(printed(lines, "原凭证号:" + sale.getInvoice()));
    }

    @Test
    public void refundOfPartOfASale() {
        String rrn = sale(TRACK2, "8");
        int lines = Printer.DEVICE.getPrintedLines().size();
        PinPad.present(TRACK2, "");
        host.tap("303");
        supervisor();
        amount("2");
        until(InputTextActivity.class);
        host.type("et_input_content", rrn);
        host.tap("确定");
        until(MainActivity.class);
        assertEquals(100000 - 800 + 200, bank.balance(BankHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.REFUND.ordinal(), (int) water.getTransType());
        assertEquals(200L, (long) water.getAmount());
        assertTrue(printed(lines, "原参考号:" + rrn));
    }

    @Test
    public void balanceForACashRegisterThroughTransActivity() throws Exception {
        PinPad.present(TRACK2, BankHost.PIN);
        host.start(new Intent(host.app(), TransActivity.class).putExtra("transType", "04"));
        String action = "com.braletec.cashier.service.myReciver";
        assertTrue(host.until(() -> shadowOf(host.app()).getBroadcastIntents().stream()
                .anyMatch(i -> action.equals(i.getAction())), 60_000));
        Intent sent = shadowOf(host.app()).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction())).findFirst().get();
        assertEquals("00", new JSONObject(sent.getStringExtra("TRANSDATA")).getString("rspCode"));
        assertEquals("余额: 1000.00", pinpad.display);
        assertEquals(Arrays.asList("L 00", "7 00"), bank.answered);
    }

    @Test
    public void settlementPrintsTheBanksTotalsAndClearsTheRecords() {
        sale(TRACK2, "8");
        int lines = Printer.DEVICE.getPrintedLines().size();
        host.tap("账单");
        host.tap("im_right");
        host.tap("结算");
        host.tap("确定");
        assertTrue(host.until(() -> WaterDb.getWaterCount() == 0, 60_000));
        assertEquals(Arrays.asList("L 00", "0 00", "9 00"), bank.answered);
        assertTrue(printed(lines, "消费      1    8.00"));
        assertTrue(printed(lines, "小计      1    8.00"));
    }

    @Test
    public void reprintOfTheLastCardTransaction() {
        String rrn = sale(TRACK2, "8");
        int lines = Printer.DEVICE.getPrintedLines().size();
        host.tap("318");
        until(ChoseReprintTypeActivity.class);
        host.tap("ll_pay_bankcard");
        until(MainActivity.class);
        assertTrue(bank.answered.contains("D 00"));
        assertTrue(printed(lines, "参 考 号: " + rrn));
        assertTrue(printed(lines, "交易类型: 消费"));
    }

    @Test
    public void reprintOfAnyCardTransactionByItsReference() {
        String first = sale(TRACK2, "9");
        sale(TRACK2, "5");
        int lines = Printer.DEVICE.getPrintedLines().size();
        host.tap("317");
        until(ChoseReprintTypeActivity.class);
        host.tap("ll_pay_bankcard");
        until(InputTextActivity.class);
        host.type("et_input_content", first);
        host.tap("确定");
        until(MainActivity.class);
        assertTrue(printed(lines, "参 考 号: " + first));
        assertTrue(printed(lines, "金    额: RMB 9.00"));

        host.tap("317");
        until(ChoseReprintTypeActivity.class);
        host.tap("ll_pay_bankcard");
        until(InputTextActivity.class);
        host.type("et_input_content", "000000999999");
        host.tap("确定");
        until(MainActivity.class);
        assertEquals("25-原交易不存在", lastToast());
    }

    @Test
    public void withMisPrintOffTheReceiptComesOutOfThePinPad() {
        ParamsUtil.setBoolean(AppParam.System.isMisPrint, false);
        String rrn = sale(TRACK2, "8");
        assertTrue(pinpad.printed.contains("交易类型: 消费"));
        assertTrue(pinpad.printed.contains("参 考 号: " + rrn));
        assertTrue(pinpad.printed.contains("商户名称: 惠农通便民店"));
        assertTrue(Printer.DEVICE.getPrintedLines().isEmpty());
    }

    @Test
    public void declinedAndCancelledCardsShowTheAppsMessages() {
        sale(BankHost.POOR_CARD + "=30121010000000000", "11");
        assertEquals("51-余额不足", lastToast());
        assertEquals(1000, bank.balance(BankHost.POOR_CARD));
        assertEquals(0, (int) WaterDb.findLastWater().getStatus());

        PinPad.cancel();
        host.tap("301");
        amount("5");
        until(MainActivity.class);
        assertEquals("FF-交易取消", lastToast());
        assertEquals(Arrays.asList("L 00", "0 51"), bank.answered);
        assertTrue(Printer.DEVICE.getPrintedLines().isEmpty());
    }

    @Test
    public void aHostThatDoesNotAnswerTimesOut() throws Exception {
        host.tap("312");
        until(MainActivity.class);
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            ParamsUtil.setInt("hostPort", silent.getLocalPort());
            ParamsUtil.setInt("timeOut", 1);
            sale(TRACK2, "8");
            assertEquals("用户取消", lastToast());
            assertEquals(0, (int) WaterDb.findLastWater().getStatus());
            assertEquals(100000, bank.balance(BankHost.CARD));
        }
    }

    @Test
    public void saleOverTheSerialLine() throws Exception {
        String port = new File(dir.getRoot(), "ttyS2").getPath();
        PinPad serial = PinPad.start(port);
        try {
            ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0);
            ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, port);
            sale(TRACK2, "8");
            assertEquals(Arrays.asList("L 00", "0 00"), bank.answered);
            assertEquals(1, (int) WaterDb.findLastWater().getStatus());
            assertFalse(Printer.DEVICE.getPrintedLines().isEmpty());
        } finally {
            serial.stop();
        }
    }
}
