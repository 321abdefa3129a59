package com.braletec.smarttms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import servers.tms.Tms;

/**
 * The TMS menu of the maintenance login: an update checked and fetched through the system's
 * DownloadManager for the installer, an update by verification code, and a log file uploaded.
 */
@RunWith(FreshProcessRunner.class)
public class SmartTmsMenuTest {
    private static final byte[] PACKAGE = "the 1.0.28 package".getBytes(StandardCharsets.UTF_8);

    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private Host host;
    private Tms tms;

    @Before
    public void start() throws Exception {
        tms = Tms.start();
        host = Host.boot(new PrintStream(screen, true, "UTF-8"));
        host.launch();
        host.waitFor(1000);
        host.type("et_login_user", "99");
        host.type("et_login_password", "<MAINTENANCE_PASSWORD>");
        host.tap("but_login");
        host.tap("ll_setting_tms");
    }

    @After
    public void stop() {
        tms.stop();
    }

    @Test
    public void aNewerVersionIsDownloadedForTheInstallerAndTheLatestIsNotOffered() throws Exception {
        host.tap("检查更新");
        assertTrue(host.until(() -> host.shows("无此应用"), 20_000));
        host.tap("确定");
        tms.publish("收银", "com.braletec.cashier", "1.0.27", "cashier-1.0.27.apk", new byte[1], null);
        host.tap("检查更新");
        assertTrue(host.until(() -> host.shows("已是最新版本"), 20_000));
        host.tap("确定");

        tms.publish("收银", "com.braletec.cashier", "1.0.28", "cashier-1.0.28.apk", PACKAGE, null);
        host.tap("检查更新");
        assertTrue(host.until(() -> host.shows("应用名称：收银\n\n应用版本：1.0.28"), 20_000));
        host.tap("确定");
        assertTrue(host.until(() -> screen.toString().contains("com.android.packageinstaller takes"), 20_000));
        assertTrue(screen.toString().contains("act=android.intent.action.VIEW dat=content://downloads/"));
        // the download lies where the app asked, under the storage root
        File apk = new File(android.os.Environment.getExternalStorageDirectory(), "/sdcard/chasetms/app/收银");
        assertArrayEquals(PACKAGE, Files.readAllBytes(apk.toPath()));
        assertTrue(host.until(() -> !host.shows("检查更新"), 5_000));

        // a download that fails closes the progress and says so
        tms.publish("收银", "com.braletec.cashier", "1.0.29", "cashier-1.0.29.apk", PACKAGE, null);
        host.tap("ll_setting_tms");
        host.tap("检查更新");
        assertTrue(host.until(() -> host.shows("应用名称：收银\n\n应用版本：1.0.29"), 20_000));
        tms.stop();
        host.tap("确定");
        assertTrue(host.until(() -> host.shows("下载失败"), 20_000));
    }

    @Test
    public void aVerificationCodeNamesTheVersionToFetch() throws Exception {
        // an update fetched first: the verification code's download is found after it
        tms.publish("收银", "com.braletec.cashier", "1.0.28", "cashier-1.0.28.apk", new byte[1], null);
        host.tap("检查更新");
        assertTrue(host.until(() -> host.shows("应用名称：收银\n\n应用版本：1.0.28"), 20_000));
        host.tap("确定");
        assertTrue(host.until(() -> !host.shows("检查更新"), 20_000));
        host.tap("ll_setting_tms");
        tms.publish("收银", "com.braletec.cashier", "1.0.26", "cashier-1.0.26.apk", PACKAGE, "2026");
        host.tap("验证码更新");
        host.type("et_tms_input", "2099");
        host.tap("确认");
        assertTrue(host.until(() -> host.shows("验证码错误"), 20_000));
        host.tap("确定");
        host.tap("验证码更新");
        host.type("et_tms_input", "2026");
        host.tap("确认");
        assertTrue(host.until(() -> host.shows("应用名称：收银\n应用版本：1.0.26"), 20_000));
        host.tap("确定");
        File apk = new File(android.os.Environment.getExternalStorageDirectory(), "/sdcard/chasetms/app/收银");
        assertTrue(host.until(() -> apk.length() == PACKAGE.length, 20_000));
        assertArrayEquals(PACKAGE, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void aLogFileIsUploadedUnderTheShopAndTerminal() {
        host.tap("上传日志");
        String log = host.textOf("tv_name");
        assertTrue(log, log.matches("log_\\d{8}\\.log"));
        host.tap(log);
        assertTrue(host.until(() -> host.toasts().contains("上传成功"), 20_000));
        byte[] uploaded = tms.upload("103130154419999/12306097/" + log);
        assertTrue(new String(uploaded, StandardCharsets.UTF_8).contains("MaintainManagerActivity"));
        assertFalse(new File(AppConstant.PathConst.LOGS_PATA + log).length() < uploaded.length);
    }
}
