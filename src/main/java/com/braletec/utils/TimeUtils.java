package com.braletec.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间工具类
 */
public class TimeUtils {

    public static String getCurrentDate() {
        return getTimeNow("yyyyMMdd");
    }

    public static String getCurrentTime() {
        return getTimeNow("HHmmss");
    }

    public static String getTimeNow() {
        return getTimeNow("yyyy-MM-dd HH:mm:ss");
    }

    public static String getTimeNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date());
    }

    /**
     * 以毫秒计的唯一时间串：12 位数字（MisBean 以 6 字节 BCD 作会话号收发，比对其 12 位十六进制文本）
     */
    public static String getAbsoluteTime() {
        return String.format(Locale.CHINA, "%012d", System.currentTimeMillis() % 1000000000000L);
    }
}
