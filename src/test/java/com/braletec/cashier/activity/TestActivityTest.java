package com.braletec.cashier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.common.SeekCardActivity;
import com.braletec.cashier.adapter.item.MainMenuItem;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.zacloud.deviceservice.DeviceService;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Home entry 999 (in a saved menu only: no settings screen offers it) reads an M1 (Mifare) card
 * and ends; a cancel on the card screen ends it with 用户取消.
 */
@RunWith(FreshProcessRunner.class)
public class TestActivityTest {

    @Test
    public void theTestEntryReadsAnM1CardAndACancelEndsIt() {
        Host host = Host.boot();
        ParamsUtil.setInt(AppParam.System.bankAppType, 3);
        ParamsUtil.setString("menu_mis", "[" + org.json.JSONObject.quote(new MainMenuItem("测试", 0, 999).toString()) + "]");
        host.launch();
        host.waitFor(1000);
        host.type("et_login_user", "01");
        host.type("et_login_password", "0000");
        host.tap("but_login");
        host.tap("测试");
        assertTrue(host.current() instanceof SeekCardActivity);
        host.back();
        assertTrue(host.toasts().contains("用户取消"));
        assertTrue(host.current() instanceof MainActivity);

        host.tap("测试");
        DeviceService.presentMifare("6228480000000000011=30122011234567890", "AAAAAAAAAAAA");
        assertTrue(host.until(() -> host.current() instanceof MainActivity, 10_000));
        assertEquals(1, java.util.Collections.frequency(host.toasts(), "用户取消"));
    }
}
