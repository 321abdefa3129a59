package com.braletec.cashier.utils;

import android.content.Context;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.TimeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 把本应用的 logcat 输出保存到日志目录（AppConstant.PathConst.LOGS_PATA），每天一个文件，
 * 供“上传日志”和 TMS 日志上送使用
 */
public class LogcatHelper {
    private static LogcatHelper instance;
    private final String logDir;
    private final String pid;
    private LogDumper logDumper;

    private LogcatHelper(Context context) {
        logDir = AppConstant.PathConst.LOGS_PATA;
        pid = String.valueOf(android.os.Process.myPid());
    }

    public static synchronized LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper(context);
        }
        return instance;
    }

    public synchronized void start() {
        if (logDumper == null || !logDumper.isAlive()) {
            logDumper = new LogDumper();
            logDumper.start();
        }
    }

    private class LogDumper extends Thread {

        LogDumper() {
            super("LogcatHelper");
            setDaemon(true);
        }

        @Override
        public void run() {
            Process process = null;
            FileOutputStream out = null;
            String fileDate = null;
            try {
                new File(logDir).mkdirs();
                // threadtime 格式：日期 时间 PID TID 级别 TAG: 内容
                process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "threadtime"});
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] fields = line.trim().split("\\s+", 4);
                    if (fields.length < 4 || !pid.equals(fields[2])) {
                        continue;
                    }
                    String today = TimeUtils.getCurrentDate();
                    if (!today.equals(fileDate)) {
                        if (out != null) {
                            out.close();
                        }
                        out = new FileOutputStream(new File(logDir, "log_" + today + ".log"), true);
                        fileDate = today;
                    }
                    out.write((line + "\n").getBytes());
                    out.flush();
                }
            } catch (IOException e) {
                LoggerUtils.e("LogcatHelper: logcat unavailable, " + e.getMessage());
            } finally {
                if (process != null) {
                    process.destroy();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
