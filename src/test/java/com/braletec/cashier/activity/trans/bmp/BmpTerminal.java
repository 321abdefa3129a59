package com.braletec.cashier.activity.trans.bmp;

import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.MainMenus;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.Host;
import com.minipos.device.Printer;
import com.zacloud.deviceservice.DeviceService;

import org.json.JSONArray;

import java.util.List;

import servers.bmp.BmpPlatform;

/**
 * A cashier machine (POSIN printer) on the BMP platform stand-in: card jobs through the smart
 * terminal (pinpad interface 3), the scan host on its socket (HTTPS channel off, host port on the
 * platform for the key download, sign-on and record upload), operator 01 signed in on the home
 * menu holding the given entries.
 */
final class BmpTerminal {
    final Host host;
    private int printed;

    BmpTerminal(int codeChannel, String... menus) {
        host = Host.boot();
        try {
            BmpPlatform.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        host.launch();
        host.waitFor(1000);
        ParamsUtil.setInt(AppParam.System.firmPosType, 5);
        ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 3);
        ParamsUtil.setInt(AppParam.Comm.MIS_CODE_CHANNEL, codeChannel);
        ParamsUtil.setBoolean("isHttps", false);
        ParamsUtil.setString("hostPort", String.valueOf(BmpPlatform.SCAN_PORT));
        JSONArray items = new JSONArray();
        for (String menu : menus) {
            items.put(new MainMenuItem(menu.substring(4), MainMenus.icon_item6, Integer.parseInt(menu.substring(0, 3))).toString());
        }
        ParamsUtil.setString("menu_mis", items.toString());
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
    }

    void stop() throws Exception {
        BmpPlatform.stop();
    }

    void amount(String yuan) {
        for (char c : yuan.toCharArray()) {
            host.tap(String.valueOf(c));
        }
        host.tap("确定");
    }

    /** The code shown to the scanner the pay-code screen opens, then confirmed. */
    void scan(String code) {
        host.tap("tv_input_scaner");
        DeviceService.presentCode(code);
        host.settle();
        host.tap("bu_input_ok");
    }

    void supervisor() {
        host.type("et_psw_content", "123456");
        host.tap("确定");
    }

    void await(String text) {
        assertTrue("waiting for " + text + ": " + host.lines() + host.toasts(),
                host.until(() -> host.shows(text) || host.toasts().contains(text), 20_000));
    }

    /** The receipt lines printed since the last call, once the app is back on its home screen. */
    List<String> receipt() {
        await("首页");
        List<String> all = Printer.DEVICE.getPrintedLines();
        List<String> lines = all.subList(printed, all.size());
        printed = all.size();
        return lines;
    }

    String lastToast() {
        List<String> toasts = host.toasts();
        return toasts.get(toasts.size() - 1);
    }
}
