package com.braletec.cashier.receiver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.activity.StartActivity;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Switching the terminal on starts what 其他功能设置 / 启动方式 asks for: nothing, the COM-POS
 * service alone, or the app.
 */
@RunWith(FreshProcessRunner.class)
public class BootBroadcastReceiverTest {
    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private Host host;

    private void chooseStart(String how) {
        host.launch();
        host.waitFor(1000);
        host.type("et_login_user", "99");
        host.type("et_login_password", "99999999");
        host.tap("but_login");
        host.tap("ll_setting_other");
        host.tap("ll_setting_autorun");
        host.tap(how);
    }

    @Test
    public void theTerminalStartsWhatTheSettingsAskFor() throws Exception {
        host = Host.boot(new PrintStream(screen, true, "UTF-8"));
        assertNull(host.powerOn());
        assertFalse(screen.toString("UTF-8").contains("[host] service started"));

        chooseStart("只启动服务");
        assertNull(host.powerOn());
        assertTrue(screen.toString("UTF-8").contains("[host] service started: .service.CommPosService"));

        chooseStart("启动应用和服务");
        assertTrue(host.powerOn() instanceof StartActivity);
    }
}
