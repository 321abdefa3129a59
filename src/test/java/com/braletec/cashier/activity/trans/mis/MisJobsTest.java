package com.braletec.cashier.activity.trans.mis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.activity.MainActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.minipos.device.Printer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import servers.bank.BankHost;
import servers.invoke.InvokeProvider;
import servers.mis.MisTerminal;

/**
 * The MIS jobs (pinpad interface 1) from the home menu, the Me tab and the bill list: the app talks
 * to the MIS terminal stand-in on a pty and relays its packets to the bank host stand-in over the
 * socket (or HTTPS); receipts come out of the Posin printer.
 */
@RunWith(FreshProcessRunner.class)
public class MisJobsTest {
    private static final String TRACK2 = BankHost.CARD + "=30121010000000000";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Host host;
    private BankHost bank;
    private MisTerminal terminal;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        InvokeProvider.install();
        bank = BankHost.start(0, 0);
        String port = new File(dir.getRoot(), "ttyMIS").getPath();
        terminal = MisTerminal.start(port);
        host.launch();
        host.waitFor(1000);
        // the manager's settings: the MIS terminal on the serial line, the bank host, the printer, the menu
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 1);
        ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, port);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        JSONArray menu = new JSONArray();
        for (int code : new int[]{301, 302, 303, 312, 313, 314, 316}) {
            menu.put(new MainMenuItem(String.valueOf(code), MainMenus.icon_item9, code).toString());
        }
        ParamsUtil.setString("menu_mis", menu.toString());
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
    }

    @After
    public void stop() throws Exception {
        terminal.stop();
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
        return toasts.get(toasts.size() - 1);
    }

    /** Whether the printer printed a line with this text since its line from. */
    private boolean printed(int from, String text) {
        List<String> lines = Printer.DEVICE.getPrintedLines();
        return lines.subList(from, lines.size()).stream().anyMatch(line -> line.contains(text));
    }

    /** A sale on the card; the bank's reference of it. */
    private String sale(String track2, String keys) {
        MisTerminal.present(track2, BankHost.PIN);
        host.tap("301");
        amount(keys);
        until(MainActivity.class);
        return WaterDb.findLastWater().getReferNum();
    }

    @Test
    public void signInFromTheMeTabTakesTheBanksMerchantName() {
        host.tap("我的");
        host.tap("ll_me_banklogin");
        until(MainActivity.class);
        assertTrue(host.shows("惠农通便民店"));
        assertTrue(ParamsUtil.getBoolean("is_bank_login"));
        assertEquals(Arrays.asList("L 00"), bank.answered);
    }

    @Test
    public void keyDownload() {
        int toasts = host.toasts().size();
        host.tap("313");
        until(MainActivity.class);
        assertEquals(Arrays.asList("Q 00"), bank.answered);
        assertEquals(toasts, host.toasts().size());
    }

    @Test
    public void parameterDownload() {
        int toasts = host.toasts().size();
        host.tap("314");
        until(MainActivity.class);
        assertEquals(Arrays.asList("K 00", "I 00"), bank.answered);
        assertEquals(toasts, host.toasts().size());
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
    public void voidGivesTheAmountBack() {
        sale(TRACK2, "12.34");
        String voucher = WaterDb.findLastWater().getInvoice();
        int lines = Printer.DEVICE.getPrintedLines().size();
        MisTerminal.present(TRACK2, "");
        host.tap("302");
        host.type("et_input_content", voucher);
        host.tap("确定");
        until(MainActivity.class);
        assertEquals(100000, bank.balance(BankHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.VOID.ordinal(), (int) water.getTransType());
        assertEquals(1, (int) water.getStatus());
        assertEquals(voucher, water.getOldInvoice());
        assertTrue(printed(lines, "交易类型: 撤销"));
    }

    @Test
    public void refundOfPartOfASale() {
        String rrn = sale(TRACK2, "12.34");
        int lines = Printer.DEVICE.getPrintedLines().size();
        MisTerminal.present(TRACK2, "");
        host.tap("303");
        amount("2");
        host.type("et_input_content", rrn);
        host.tap("确定");
        until(MainActivity.class);
        assertEquals(100000 - 1234 + 200, bank.balance(BankHost.CARD));
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.REFUND.ordinal(), (int) water.getTransType());
        assertEquals(200L, (long) water.getAmount());
        assertTrue(printed(lines, "原参考号:" + rrn));
    }

    @Test
    public void settlementAnswersFromTheBanksTotalsAndClearsTheRecords() {
        sale(TRACK2, "12.34");
        int lines = Printer.DEVICE.getPrintedLines().size();
        host.tap("账单");
        host.tap("im_right");
        host.tap("结算");
        host.tap("确定");
        assertTrue(host.until(() -> host.shows("打印全部交易流水"), 60_000));
        host.tap("确定");
        until(MainActivity.class);
        assertEquals(Arrays.asList("L 00", "0 00", "9 00"), bank.answered);
        assertTrue(printed(lines, "汇总统计单"));
        assertEquals(0, WaterDb.getWaterCount());
    }

    @Test
    public void faceSaleThroughThePaymentApp() {
        host.tap("316");
        amount("8");
        until(MisStartFaceSaleActivity.class);
        assertTrue(InvokeProvider.answer(true));
        until(MainActivity.class);
        Water water = WaterDb.findLastWater();
        assertEquals(AppConstant.TransType.FACE_SALE.ordinal(), (int) water.getTransType());
        assertEquals(1, (int) water.getStatus());
        assertTrue(printed(0, "交易类型: 刷脸支付"));
    }

    @Test
    public void aCardPastItsBalanceIsDeclined() {
        sale(BankHost.POOR_CARD + "=30121010000000000", "12.34");
        assertEquals("交易失败：51-余额不足", lastToast());
        assertEquals(1000, bank.balance(BankHost.POOR_CARD));
        assertEquals(0, (int) WaterDb.findLastWater().getStatus());
        assertTrue(Printer.DEVICE.getPrintedLines().isEmpty());
    }

    @Test
    public void cancelledEntriesShowTheAppsMessages() {
        host.tap("301");
        until(InputAmountActivity.class);
        host.back();
        until(MainActivity.class);
        assertEquals("用户取消", lastToast());

        MisTerminal.cancel();
        host.tap("301");
        amount("5");
        until(MainActivity.class);
        assertEquals("交易失败：FF-交易取消", lastToast());

        host.tap("316");
        amount("8");
        until(MisStartFaceSaleActivity.class);
        InvokeProvider.answer(false);
        until(MainActivity.class);
        assertEquals("用户取消", lastToast());
        assertEquals(Arrays.asList("L 00"), bank.answered);
    }

    @Test
    public void signInOverHttps() {
        ParamsUtil.setBoolean("isHttps", true);
        ParamsUtil.setString("url", "https://uptp.abchina.com:" + bank.httpsPort() + "/upay/UPTP.ebf");
        host.tap("312");
        until(MainActivity.class);
        assertEquals(Arrays.asList("L 00"), bank.answered);
        assertTrue(ParamsUtil.getBoolean("is_bank_login"));
    }

    @Test
    public void withTheBankHostDownTheSignInFails() throws Exception {
        bank.stop();
        host.tap("312");
        until(MainActivity.class);
        assertEquals("用户取消", lastToast());
        assertTrue(!ParamsUtil.getBoolean("is_bank_login"));
    }
}
