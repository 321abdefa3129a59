package com.braletec.cashier.activity.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.WebBean;
import com.braletec.cashier.device.AndroidJsApi;
import com.braletec.utils.LoggerUtils;
import com.qmuiteam.qmui.widget.webview.QMUIWebView;

import java.util.HashMap;
import java.util.Set;

public class MainWebViewActivity extends TransBaseActivity {

    private LinearLayout ll_web;
    private WebView webView;
    //界面参数
    private WebBean webBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        setTimeOut(0);
        webBean = (WebBean) getIntent().getSerializableExtra("WEBBEAN");
        // Without a WebBean there is no url or title to show, so the activity finishes before any
        // view is built.
        if (webBean == null) {
            finish(RESULT_CANCELED);
            return;
        }
        LoggerUtils.d("url:" + webBean.getUrl());
        initViews();
        initData();
    }

    private void initViews() {
        View title_bar = findViewById(R.id.title_bar);

        title_bar.setVisibility(View.VISIBLE);
        ((TextView) title_bar.findViewById(R.id.tv_title)).setText(webBean.getTitle());
        // No title-bar back action is offered on this screen.
        title_bar.findViewById(R.id.im_left).setVisibility(View.GONE);

        ll_web = (LinearLayout) findViewById(R.id.ll_web);
        webView = new WebView(getApplicationContext());
        // the page with deviceApi is shown too: its buttons are tapped there and its bridge's answers
        // (webView.post) run only once the view is attached
        ll_web.addView(webView);

        QMUIWebView webContentView = new QMUIWebView(getApplicationContext());
        ll_web.addView(webContentView);
        // JavaScript settings belong to each WebView, so this view needs its own; initData sets
        // the same flags on webView.
        webContentView.getSettings().setJavaScriptEnabled(true);
        webContentView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webContentView.loadUrl("http://172.16.1.102:8080/cash_register/");

        webContentView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog is built on the activity rather than the application context, because
                // an AlertDialog needs an activity window.
                AlertDialog.Builder b = new AlertDialog.Builder(MainWebViewActivity.this);
                b.setTitle("Alert");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                // Being non-cancelable means the only way out is the OK button. That guarantees
                // result.confirm() is called and the page is released.
                b.setCancelable(false);
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

                System.out.println("url:" + url);
                System.out.println("message:" + message);
                Uri uri = Uri.parse(message);
                if ("js".equals(uri.getScheme())) {
                    if ("demo".equals(uri.getAuthority())) {
                        System.out.println("js调用了Android的方法");
                        HashMap<String, String> params = new HashMap<String, String>();
                        Set<String> collection = uri.getQueryParameterNames();
                        System.out.println("ParameterNames:" + collection.toString());
                        result.confirm("js调用了Android的方法成功啦");

                    } else {
                        result.cancel();
                    }
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);

            }
        });

    }

    private void initData() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Registered before loadUrl so the deviceApi object is injected into the page that load
        // produces. Only webView gets the bridge; webContentView does not.
        webView.addJavascriptInterface(new AndroidJsApi(MainWebViewActivity.this, webView), "deviceApi");

        webView.loadUrl(webBean.getUrl());

        // Same alert and prompt handling as webContentView's client, applied here to the bridge
        // page.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder b = new AlertDialog.Builder(MainWebViewActivity.this);
                b.setTitle("Alert");
                b.setMessage(message);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result.confirm();
                    }
                });
                b.setCancelable(false);
                b.create().show();
                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {

                System.out.println("url:" + url);
                System.out.println("message:" + message);
                Uri uri = Uri.parse(message);
                if ("js".equals(uri.getScheme())) {
                    if ("demo".equals(uri.getAuthority())) {
                        System.out.println("js调用了Android的方法");
                        HashMap<String, String> params = new HashMap<String, String>();
                        Set<String> collection = uri.getQueryParameterNames();
                        System.out.println("ParameterNames:" + collection.toString());
                        result.confirm("js调用了Android的方法成功啦");

                    } else {
                        result.cancel();
                    }
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);

            }


        });


        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {


                // Any js: URL is consumed by returning true, so the WebView never tries to load
                // it. Only the webview authority is logged, and other js: authorities are dropped
                // silently. Any other scheme goes to the default, which lets the page load in
                // place.
                Uri uri = Uri.parse(url);
                // 如果url的协议 = 预先约定的 js 协议
                // 就解析往下解析参数
                if (uri.getScheme().equals("js")) {

                    // 如果 authority  = 预先约定协议里的 webview，即代表都符合约定的协议
                    if (uri.getAuthority().equals("webview")) {
                        System.out.println("js调用了Android的方法");
                        HashMap<String, String> params = new HashMap<String, String>();
                        Set<String> collection = uri.getQueryParameterNames();
                        System.out.println("ParameterNames:" + collection.toString());

                    }
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // webView is never created when the activity finishes early without a WebBean
        if (webView != null) {
            // Child views are removed before destroy() releases the WebView.
            webView.removeAllViews();
            webView.destroy();
        }
    }

    @Override
    protected void addTxnSteps() {

    }
}
