/*
 * Stand-in for QMUI 1.x's web view (com.qmuiteam.qmui.widget.webview.QMUIWebView; Maven Central
 * only has the androidx 2.x line): a plain WebView.
 */
package com.qmuiteam.qmui.widget.webview;

import android.content.Context;
import android.webkit.WebView;

public class QMUIWebView extends WebView {

    public QMUIWebView(Context context) {
        super(context);
    }
}
