package com.braletec.cashier.activity.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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

import servers.ftp.Ftp;

/**
 * The maintenance login's FTP jobs against a real FTP server: the update (version.ini, then the
 * package handed to the installer) and the log upload, as the FTP and shop settings steer them.
 */
@RunWith(FreshProcessRunner.class)
public class MaintenanceTest {
    private static final byte[] PACKAGE = "the 1.0.28 package".getBytes(StandardCharsets.UTF_8);

    private final ByteArrayOutputStream screen = new ByteArrayOutputStream();
    private Host host;
    private Ftp ftp;

    @Before
    public void start() throws Exception {
        ftp = Ftp.start(Files.createTempDirectory("ftp").toFile());
        ftp.publish("1.0.28", 28, "cashier-1.0.28.apk", PACKAGE);
        host = Host.boot(new PrintStream(screen, true, "UTF-8"));
        host.launch();
        host.waitFor(1000);
    }

    @After
    public void stop() {
        ftp.stop();
    }

    private void signIn(String user, String password) {
        host.type("et_login_user", user);
        host.type("et_login_password", password);
        host.tap("but_login");
    }

    private String lastToast() {
        return host.toasts().get(host.toasts().size() - 1);
    }

    @Test
    public void theUpdateComesFromTheFtpServerTheSettingsName() throws Exception {
        signIn("99", "<MAINTENANCE_PASSWORD>");
        host.tap("ll_setting_ftp");
        host.tap("ll_setting_ftp");
        host.type("et_setting_password", "wrong");
        host.back();
        host.tap("ll_setting_update");
        assertTrue(host.until(() -> host.toasts().contains("下载失败"), 20_000));

        host.tap("ll_setting_ftp");
        host.type("et_setting_password", Ftp.PASSWORD);
        host.back();
        host.tap("ll_setting_update");
        assertTrue(host.until(() -> host.shows("发现新版本1.0.28，是否更新？"), 20_000));
        host.tap("更新");
        assertTrue(host.until(() -> host.toasts().contains("下载成功"), 20_000));
        assertArrayEquals(PACKAGE, Files.readAllBytes(
                new File(AppConstant.PathConst.SDCARD_PATH + UpDateActivity.APPS_LOCAL_NAME).toPath()));
        assertTrue(screen.toString("UTF-8").contains("com.android.packageinstaller takes Intent { act=android.intent.action.VIEW"
                + " dat=content://com.braletec.cashier.fileProvider/"));
        // the version this terminal runs is no update
        ftp.publish("1.0.27", 27, "cashier-1.0.27.apk", PACKAGE);
        host.tap("ll_setting_update");
        assertTrue(host.until(() -> host.toasts().contains("不需要更新"), 20_000));
    }

    @Test
    public void theLogFileGoesUpUnderTheShopAndTerminalNumbers() throws Exception {
        signIn("99", "99999999");
        host.tap("ll_setting_shop");
        host.type("et_setting_shopid", "888000000000001");
        host.type("et_setting_posid", "88000001");
        host.back();
        host.back();
        signIn("99", "<MAINTENANCE_PASSWORD>");
        host.tap("ll_setting_ftp");
        host.tap("ll_setting_upload");
        String log = host.textOf("tv_log_name");
        assertTrue(log, log.matches("log_\\d{8}\\.log"));
        host.tap("上传");
        assertTrue(host.until(() -> host.toasts().contains("上传成功"), 20_000));
        String uploaded = new String(Files.readAllBytes(ftp.file("LOG/888000000000001/88000001_" + log).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(uploaded.contains("初始化FTP服务器：true"));
    }
}
