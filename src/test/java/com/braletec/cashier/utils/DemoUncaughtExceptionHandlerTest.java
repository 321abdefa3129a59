package com.braletec.cashier.utils;

import static org.junit.Assert.assertTrue;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.console.FreshProcessRunner;
import com.braletec.console.Host;
import com.braletec.utils.TimeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

/**
 * A crash anywhere in the app is written to the day's log file (the one 上传日志 sends) and ends
 * the process.
 */
@RunWith(FreshProcessRunner.class)
public class DemoUncaughtExceptionHandlerTest {

    @Test
    public void aCrashLandsInTheLogFileAndEndsTheProcess() throws Exception {
        Host host = Host.boot();
        host.launch();
        SecurityManager before = System.getSecurityManager();
        // the JVM of the tests stays: the process's end is seen, not carried out
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("读卡器无应答");
            });
            crash.start();
            crash.join();
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        File log = new File(AppConstant.PathConst.LOGS_PATA, "log_" + TimeUtils.getCurrentDate() + ".log");
        assertTrue(host.until(() -> read(log).contains("应用程序异常，请重启终端")
                && read(log).contains("java.lang.IllegalStateException: 读卡器无应答"), 10_000));
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
