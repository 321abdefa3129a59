/*
 * Runs a cashier sign-in screen. Tapping the confirm button opens the camera scanner, and the
 * scanned code is posted as JSON to a sign-in endpoint together with the shop and POS ids read
 * from stored params. The HTTP callback splits the reply in two steps. onParseResponse turns an
 * HTTP 200 reply into its body string and toasts any other status. onResponse closes the load
 * dialog and shows the reply's respMsg in tv_union_msg. A scan timeout is reported in the same
 * message view. onActivityResult reads a CommBean from a result delivered under RESCODE_COMM and
 * finishes with RESULT_CANCELED on a cancel or on missing data.
 */
package com.braletec.cashier.activity.trans.unionpay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.device.CameraScanner;
import com.braletec.cashier.utils.LoadDialog;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.zxing.listener.ScanerCallBack;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.okhttp.CallBackUtil;
import com.braletec.utils.okhttp.OkhttpUtil;
import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionCashierLoginActivity extends TransBaseActivity {

    private String TAG = "UnionCashierLoginActivity";
    //公共参数
    private CommBean commBean;
    private TextView tv_union_cashier;
    private TextView tv_union_tip;
    private TextView tv_union_msg;
    private Button bu_union_ok;
    /**
     * Never assigned in this class, so it keeps Java's default of 0, and onActivityResult matches
     * request code 0 against it.
     */
    private static int RESCODE_COMM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_union_login);
        // Must run before initListener, which sets a click listener on bu_union_ok; that button is
        // only looked up in initViews.
        initViews();
        initData();
        initListener();
    }

    private void initViews() {
        View title_bar = findViewById(R.id.title_bar);

        ((TextView) title_bar.findViewById(R.id.tv_title)).setText("银联收银员签到");

        // The title bar's left arrow behaves like the system back key.
        title_bar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_union_cashier = (TextView) findViewById(R.id.tv_union_cashier);
        tv_union_tip = (TextView) findViewById(R.id.tv_union_tip);
        tv_union_msg = (TextView) findViewById(R.id.tv_union_msg);
        bu_union_ok = (Button) findViewById(R.id.bu_union_ok);

    }

    private void initListener() {

        bu_union_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CameraScanner cameraScanner = new CameraScanner();
                // A new CameraScanner is made for each tap. The callback reports a timeout, a
                // result or a cancel, and only a result goes on to login.
                cameraScanner.startScan(UnionCashierLoginActivity.this, new ScanerCallBack() {
                    @Override
                    public void onTimeout() {
                        LoggerUtils.d("scanner timeout");
                        tv_union_msg.setText("扫码超时");

                    }

                    @Override
                    public void onResult(String result) {
                        LoggerUtils.d("scanner onSuccess: " +result);

                        // The raw scanned text is sent unchanged as qrCodeSeq.
                        login(result);

                    }

                    @Override
                    public void onCancel() {
                        LoggerUtils.d("scanner onCancel :");

                    }
                });


            }
        });
    }


    private void login(String qrcode) {

        // This dialog is closed again in either onFailure or onResponse, so every finished request
        // dismisses it.
        LoadDialog.getLoadDialog().show(this);
        String url = "https://cashier.example/onl/cashier/signIn";
        LoggerUtils.d("url:" + url);

        JsonObject json = new JsonObject();
        json.addProperty("qrCodeSeq", qrcode);
        json.addProperty("signType", "E|MIS");
        // merchantID and machineID come from the stored shopId and posId params, the same keys
        // LogListAdapter uses to name uploaded logs.
        json.addProperty("merchantID", ParamsUtil.getString(AppParam.System.shopId));
        json.addProperty("machineID", ParamsUtil.getString(AppParam.System.posId));

        LoggerUtils.d("json:" + json.toString());

        OkhttpUtil.okHttpPostJson(url, json.toString(), new CallBackUtil() {

            @Override
            public Object onParseResponse(Call call, Response response) {
                try {
                    int code = response.code();
                    if (code == 200) {
                        return response.body().string();
                    } else {
                        ToastUtils.toastOnUiThread(UnionCashierLoginActivity.this, code + ":" + response.message());
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public void onFailure(Call call, Exception e) {
                LoggerUtils.d("onFailure:" + e.getMessage());
                LoadDialog.getLoadDialog().close();
                ToastUtils.toastOnUiThread(UnionCashierLoginActivity.this, "签到失败:" + e.getMessage());
            }

            @Override
            public void onResponse(Object response) {
                LoadDialog.getLoadDialog().close();
                String json = (String) response;
                LoggerUtils.d("onResponse:" + json);
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(json);
                    if (jsonObject.has("respCode")) {
                        String respCode = jsonObject.getString("respCode");
                    }
                    // Only respMsg reaches the screen. A reply without it, or one that fails to
                    // parse, leaves tv_union_msg showing its earlier text.
                    if (jsonObject.has("respMsg")) {
                        String respMsg = jsonObject.getString("respMsg");
                        tv_union_msg.setText(respMsg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results under any other request code are left to the superclass call above.
        if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                // A RESULT_OK with no COMMBEAN extra is handled like a cancel: it toasts and
                // finishes with RESULT_CANCELED.
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }

    private void initData() {

    }


    @Override
    protected void addTxnSteps() {

    }
}
