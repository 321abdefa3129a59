package com.braletec.cashier.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.manager.MaintainManagerActivity;
import com.braletec.cashier.activity.manager.SystemManagerActivity;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

/**
 * From the start screen to sign-in, the operator's main screen and the managers' screens.
 */
@RunWith(FreshProcessRunner.class)
public class StartAndSignInTest {
    private Host host;

    @Before
    public void start() {
        host = Host.boot();
        host.launch();
        assertTrue(host.current() instanceof StartActivity);
        host.waitFor(1000);
        assertTrue(host.current() instanceof SignInActivity);
    }

    private void signIn(String user, String password) {
        host.type("et_login_user", user);
        host.type("et_login_password", password);
        host.tap("but_login");
    }

    private String lastToast() {
        List<String> toasts = host.toasts();
        return toasts.get(toasts.size() - 1);
    }

    @Test
    public void operatorReachesTheHomeMenuOfTheTerminalType() {
        signIn("01", "0000");
        assertTrue(host.current() instanceof MainActivity);
        assertTrue(host.shows("银行卡查余"));
        assertTrue(host.shows("联机打印上一笔"));
        host.tap("账单");
        assertTrue(host.shows("类型"));
        host.tap("我的");
        assertTrue(host.shows("签退"));
        assertTrue(host.shows("测试商户"));
    }

    @Test
    public void rememberedOperatorSkipsSignInOnTheNextStart() {
        host.tap("ll_login_remember");
        signIn("01", "0000");
        assertTrue(host.current() instanceof MainActivity);
        host.restart();
        host.waitFor(1000);
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void emptyFieldsAndAWrongPasswordAreRefused() {
        host.tap("but_login");
        assertEquals(host.app().getString(R.string.inputaccount), lastToast());
        host.type("et_login_user", "01");
        host.tap("but_login");
        assertEquals(host.app().getString(R.string.inputpwd), lastToast());
        signIn("01", "1111");
        assertEquals(host.app().getString(R.string.inputerr), lastToast());
        assertTrue(host.current() instanceof SignInActivity);
    }

    @Test
    public void managersReachTheirScreensAndEachSettingOpens() {
        signIn("99", "99999999");
        assertTrue(host.current() instanceof SystemManagerActivity);
        String[] entries = {"ll_setting_shop", "ll_setting_system", "ll_setting_comm", "ll_setting_key",
                "ll_setting_password", "ll_setting_print", "ll_setting_device", "ll_setting_compos",
                "ll_setting_mainmenus", "ll_setting_elecinvoice", "ll_setting_other"};
        for (String entry : entries) {
            host.tap(entry);
            assertTrue(entry, host.current().getClass().getSimpleName().startsWith("Setting"));
            host.back();
            assertTrue(entry, host.current() instanceof SystemManagerActivity);
        }
        host.back();
        signIn("99", "<MAINTENANCE_PASSWORD>");
        assertTrue(host.current() instanceof MaintainManagerActivity);
        host.tap("ll_setting_ftp");
        assertEquals("FtpDownloadActivity", host.current().getClass().getSimpleName());
    }

    @Test
    public void theMeTabShowsTheBuildAndItsAdminEntryTakesTheMaintenancePassword() {
        signIn("01", "0000");
        host.tap("我的");
        // the version and the time of the build
        assertTrue(host.lines().toString(), host.lines().stream()
                .anyMatch(l -> l.trim().matches("1\\.0\\.27@\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2} .*")));
        host.tap("im_right");
        host.type("", "20181818");
        host.tap("确定");
        assertTrue(host.current() instanceof MaintainManagerActivity);
    }
}
