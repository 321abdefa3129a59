package com.braletec.utils;

/**
 * 防止重复点击
 */
public class ViewUtils {
    private static final long MIN_CLICK_DELAY_TIME = 500;
    private static long lastClickTime;

    public static synchronized boolean isFastClick() {
        long time = System.currentTimeMillis();
        boolean fast = time - lastClickTime < MIN_CLICK_DELAY_TIME;
        lastClickTime = time;
        return fast;
    }
}
