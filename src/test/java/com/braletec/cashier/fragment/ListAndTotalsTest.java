package com.braletec.cashier.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.InvokeActivity;
import com.braletec.cashier.activity.MainActivity;
import com.braletec.cashier.activity.SignInActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.WaterInfoActivity;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.device.PrintersTest;
import com.braletec.cashier.device.sunmi.SunmiInnerPrinter;
import com.braletec.cashier.device.vanke.VankePosPrinter;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.elrero.psdk.SmartServiceManager;
import com.minipos.device.Printer;
import com.msprintsdk.UsbDriver;
import com.vellerel.print.service.VellerelPrinterService;
import com.zacloud.deviceservice.DeviceService;

import net.posprinter.service.PosprinterService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import servers.bank.BankHost;
import servers.mis.MisTerminal;

/**
 * The bill list (ListFragment), a record's detail (WaterInfoActivity), totals, details and the
 * settlement totals, and the Me tab, on the records that MIS card transactions (pinpad interface 1)
 * leave; receipts come out of the Posin printer.
 */
@RunWith(FreshProcessRunner.class)
public class ListAndTotalsTest {
    private static final String TRACK2 = BankHost.CARD + "=30121010000000000";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Host host;
    private BankHost bank;
    private MisTerminal terminal;

    @Before
    public void start() throws Exception {
        host = Host.boot();
        bank = BankHost.start(0, 0);
        String port = new File(dir.getRoot(), "ttyMIS").getPath();
        terminal = MisTerminal.start(port);
        host.launch();
        host.waitFor(1000);
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 1);
        ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, port);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setInt("hostPort", bank.port());
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        JSONArray menu = new JSONArray();
        for (int code : new int[]{301, 302, 303}) {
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

    private void sale(String keys) {
        sale(TRACK2, keys);
    }

    private void sale(String track2, String keys) {
        MisTerminal.present(track2, BankHost.PIN);
        host.tap("首页");
        host.tap("301");
        until(InputAmountActivity.class);
        for (char c : keys.toCharArray()) {
            host.tap(String.valueOf(c));
        }
        host.tap("确定");
        until(MainActivity.class);
    }

    /** The amounts the bill list shows, top first. */
    private List<String> listed() {
        ListView list = host.current().findViewById(R.id.lv_flow_listview);
        List<String> amounts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            amounts.add(((android.widget.TextView) row.findViewById(R.id.tv_trans_money)).getText()
                    + " " + ((android.widget.TextView) row.findViewById(R.id.tv_trans_status)).getText());
        }
        return amounts;
    }

    private List<String> printedSince(int from) {
        List<String> lines = Printer.DEVICE.getPrintedLines();
        return new ArrayList<>(lines.subList(from, lines.size()));
    }

    private void filter(String... taps) {
        for (String tap : taps) {
            host.tap(tap);
        }
    }

    @Test
    public void theListShowsTheRecordsAndFiltersThem() {
        host.tap("账单");
        assertEquals(List.of(), listed());
        assertTrue(host.shows("暂无交易记录"));
        sale("50");
        sale("12.34");
        host.tap("账单");
        assertEquals(List.of("12.34 交易成功", "50.00 交易成功"), listed());
        // the 12.34 sale is voided from its detail
        host.tap("12.34");
        until(WaterInfoActivity.class);
        MisTerminal.present(TRACK2, "");
        host.tap("bu_water_void");
        until(MainActivity.class);
        // the list was refreshed when the detail closed, before the void: a pull shows it
        assertEquals(2, listed().size());
        host.pull("pull_refreshLayout");
        assertEquals(List.of("-12.34 交易成功", "12.34 交易成功", "50.00 交易成功"), listed());
        // a sale the bank declines
        sale(BankHost.POOR_CARD + "=30121010000000000", "99");
        host.tap("账单");
        assertEquals("99.00 交易取消", listed().get(0));

        filter("ll_flow_type", "tv_status_fail", "bu_finish");
        assertEquals(List.of("99.00 交易取消"), listed());
        filter("ll_flow_type", "tv_status_succ", "tv_type_weixin", "bu_finish");
        assertEquals(List.of(), listed());
        assertTrue(host.shows("暂无交易记录"));
        filter("ll_flow_type", "tv_type_bankcard", "bu_finish");
        assertEquals(3, listed().size());
        filter("ll_flow_time", "tv_time_lastaday", "bu_pop_finish");
        assertEquals(List.of(), listed());
        filter("ll_flow_time", "tv_time_7days", "bu_pop_finish");
        assertEquals(3, listed().size());
        filter("ll_flow_type", "bu_reset", "tv_type_all", "tv_status_all", "bu_finish");
        assertEquals(4, listed().size());
    }

    /** What each printer the settings choose printed, and how to read it. */
    private List<String> printedOn(int firmPosType, boolean extern) {
        if (extern || firmPosType == 8) {
            PrintersTest.attachUsb(host, extern ? 0x0483 : 1305, extern ? 0x5720 : 8211);
        }
        ParamsUtil.setInt(AppParam.System.firmPosType, firmPosType);
        ParamsUtil.setBoolean(AppParam.System.isExternPrinter, extern);
        ParamsUtil.setInt(AppParam.System.externPrinterType, 0);
        MyApplication.getInstance().bindDeviceService();
        host.settle();
        java.util.function.Supplier<List<String>> lines;
        if (extern) {
            lines = () -> PosprinterService.PRINTER.getPrintedLines();
        } else if (firmPosType == 0) {
            lines = DeviceService::getPrintedLines;
        } else if (firmPosType == 4) {
            lines = VankePosPrinter::getPrintedLines;
        } else if (firmPosType == 5) {
            lines = Printer.DEVICE::getPrintedLines;
        } else if (firmPosType == 6) {
            lines = ((VellerelPrinterService) MyApplication.getInstance().vellerelPrinter)::getPrintedLines;
        } else if (firmPosType == 8) {
            lines = UsbDriver.PRINTER::getPrintedLines;
        } else if (firmPosType == 9) {
            lines = SunmiInnerPrinter.getInstance()::getPrinted;
        } else {
            lines = ((SmartServiceManager) MyApplication.getInstance().hsServiceManager).getPrinter()::getPrintedLines;
        }
        int from = lines.get().size();
        host.tap("账单");
        host.tap("12.34");
        until(WaterInfoActivity.class);
        host.tap("bu_water_print");
        until(WaterInfoActivity.class);
        host.back();
        until(MainActivity.class);
        List<String> all = lines.get();
        return all.subList(from, all.size()).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("[")).collect(Collectors.toList());
    }

    @Test
    public void aRecordReprintsTheSameFromItsDetailOnEveryPrinter() {
        sale("12.34");
        List<String> posin = printedOn(5, false);
        assertTrue(posin.toString(), posin.contains("参 考 号: " + WaterDb.findLastWater().getReferNum()));
        assertTrue(posin.toString(), posin.contains("--重打印(REPRINT)--"));
        for (int type : new int[]{0, 4, 6, 8, 9, 10, -1}) {
            assertEquals("firmPosType " + type, posin, type < 0 ? printedOn(0, true) : printedOn(type, false));
        }
    }

    @Test
    public void totalsDetailsAndTheSettlementTotals() {
        sale("12.34");
        sale("50");
        host.tap("账单");
        host.tap("im_right");
        host.tap("交易汇总");
        assertTrue(host.shows("银行卡交易笔数：2"));
        assertTrue(host.shows("交易总金额：￥62.34"));
        int from = Printer.DEVICE.getPrintedLines().size();
        host.tap("ll_flow_print");
        assertTrue(printedSince(from).toString(), printedSince(from).contains("消费      2    62.34"));

        host.tap("im_right");
        host.tap("交易明细");
        from = Printer.DEVICE.getPrintedLines().size();
        host.tap("ll_flow_print");
        host.tap("确定");
        assertTrue(printedSince(from).contains("000002  S  622202******0001   50.00  " + WaterDb.findLastWater().getAuthCode()));

        host.tap("im_right");
        host.tap("结算");
        host.tap("确定");
        assertTrue(host.until(() -> host.shows("打印全部交易流水"), 60_000));
        host.tap("确定");
        until(MainActivity.class);
        assertEquals(2, ParamsUtil.getInt(AppParam.Settle.bankNum, 0));
        assertEquals(6234L, ParamsUtil.getLong(AppParam.Settle.totalAmt, 0));
        from = Printer.DEVICE.getPrintedLines().size();
        host.tap("im_right");
        host.tap("重打印结算单");
        assertTrue(printedSince(from).contains("消费      2    62.34"));
    }

    /** A cash register's request through InvokeActivity; the result it is sent back. */
    private JSONObject invoke(String transId, String transData) throws Exception {
        int sent = shadowOf(host.app()).getBroadcastIntents().size();
        host.start(new Intent(host.app(), InvokeActivity.class).putExtra("appName", "ECR")
                .putExtra("transId", transId).putExtra("transData", transData));
        String action = "com.braletec.cashier.service.myReciver";
        assertTrue(host.until(() -> shadowOf(host.app()).getBroadcastIntents().stream().skip(sent)
                .anyMatch(i -> action.equals(i.getAction())), 60_000));
        Intent result = shadowOf(host.app()).getBroadcastIntents().stream().skip(sent)
                .filter(i -> action.equals(i.getAction())).findFirst().get();
        host.settle();
        assertEquals("0", result.getStringExtra("RESCODE"));
        return new JSONObject(result.getStringExtra("TRANSDATA"));
    }

    @Test
    public void aCashRegistersRequestsOnTheRecords() throws Exception {
        sale("12.34");
        Water water = WaterDb.findLastWater();
        String voucher = water.getInvoice();
        int from = Printer.DEVICE.getPrintedLines().size();
        JSONObject found = invoke("取交易数据", "{\"checkNo\":\"" + voucher + "\",\"isPrint\":\"1\"}");
        assertEquals(water.getReferNum(), found.getString("refNo"));
        assertTrue(printedSince(from).contains("参 考 号: " + water.getReferNum()));
        from = Printer.DEVICE.getPrintedLines().size();
        invoke("重打印流水", "{\"checkNo\":\"" + voucher + "\"}");
        assertTrue(printedSince(from).contains("    --重打印(REPRINT)--"));
        from = Printer.DEVICE.getPrintedLines().size();
        invoke("打印明细", "{}");
        assertTrue(printedSince(from).contains("消费      1    12.34"));
        assertTrue(printedSince(from).contains(voucher + "  S  622202******0001   12.34  " + water.getAuthCode()));

        MisTerminal.present(TRACK2, "");
        host.start(new Intent(host.app(), InvokeActivity.class).putExtra("appName", "ECR")
                .putExtra("transId", "聚合退款").putExtra("transData", "{\"amt\":\"1234\",\"orgTraceNo\":\"" + voucher + "\"}"));
        host.tap("ll_pay_bankcard_void");
        until(MainActivity.class);
        assertEquals(List.of("L 00", "0 00", "5 00"), bank.answered);
        assertEquals(100000, bank.balance(BankHost.CARD));
    }

    @Test
    public void theMeTabsMerchantInfoAndSignOut() {
        host.tap("我的");
        host.tap("ll_shopInfo");
        assertTrue(host.lines().toString(), host.lines().stream().anyMatch(l -> l.contains("商户名称：测试商户")));
        host.back();
        host.tap("ll_me_logout");
        until(SignInActivity.class);
    }

    @Test
    public void anEmptyVoucherIsRefused() {
        host.tap("302");
        until(InputTextActivity.class);
        host.tap("确定");
        assertTrue(host.toasts().contains("输入内容不可为空"));
        assertTrue(host.current() instanceof InputTextActivity);
    }
}
