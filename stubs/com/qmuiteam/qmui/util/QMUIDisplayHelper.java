/*
 * Stand-in for QMUI 1.x's display helper (com.qmuiteam.qmui.util.QMUIDisplayHelper; Maven Central
 * only has the androidx 2.x line, which lacks these classes).
 */
package com.qmuiteam.qmui.util;

import android.content.Context;

public class QMUIDisplayHelper {

    public static int dp2px(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
