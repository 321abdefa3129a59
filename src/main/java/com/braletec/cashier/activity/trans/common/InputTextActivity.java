/*
 * Collects one piece of text for a transaction step. It reads a TextMsgBean from the "TEXTMSGBEAN"
 * extra and shows its title and tips. The user types the content or scans it with the camera. The
 * same bean is returned with its content filled in, under the same extra key. onCreate must call
 * initViews before initData and initListener, because those two use the view fields that initViews
 * assigns.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.device.CameraScanner;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.zxing.listener.ScanerCallBack;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

public class InputTextActivity extends TransBaseActivity {

    private TextView tv_input_tip;
    private EditText et_input_content;
    private ImageView tv_input_scaner;
    private Button bu_input_cancle, bu_input_ok;
    /**
     * Carries both the request (title, tips, whether empty input is allowed) and the result
     * content back to the caller.
     */
    private TextMsgBean textMsgBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_text);
        this.textMsgBean = (TextMsgBean) getIntent().getSerializableExtra("TEXTMSGBEAN");
        // Cancels before any view is touched, since initViews and the listeners dereference
        // textMsgBean without further checks.
        if (textMsgBean == null) {
            finish(RESULT_CANCELED);
            return;
        }
        initViews();
        initData();
        initListener();
    }

    /**
     * Registers no steps; all of this screen's work happens in the click listeners set up in
     * initListener.
     */
    @Override
    protected void addTxnSteps() {

    }

    private void initViews() {
        View titlebar = findViewById(R.id.title_bar);
        TextView tv_title = (TextView) titlebar.findViewById(R.id.tv_title);
        tv_title.setText(textMsgBean.getTitle());
        View im_back = titlebar.findViewById(R.id.im_left);
        im_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The title-bar arrow takes the same path as the hardware back key.
                onBackPressed();
            }
        });

        tv_input_tip = (TextView) findViewById(R.id.tv_input_tip);

        et_input_content = (EditText) findViewById(R.id.et_input_content);
        tv_input_scaner = (ImageView) findViewById(R.id.tv_input_scaner);

        bu_input_cancle = (Button) findViewById(R.id.bu_input_cancle);
        bu_input_ok = (Button) findViewById(R.id.bu_input_ok);

    }

    private void initData() {
        tv_input_tip.setText(textMsgBean.getTips());
    }

    private void initListener() {
        tv_input_scaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The camera scanner only starts when firmPosType is not CASHIER_VANKE; on that
                // type, tapping the icon does nothing.
                if (ParamsUtil.getInt(AppParam.System.firmPosType) != AppConstant.CASHIER_VANKE) {
                    new CameraScanner().startScan(InputTextActivity.this, new ScanerCallBack() {
                        @Override
                        public void onTimeout() {
                            LoggerUtils.d("scanner timeout");
                        }

                        @Override
                        public void onResult(String result) {
                            LoggerUtils.d("scanner onSuccess: " + result);
                            // A scanned result replaces whatever was typed, while a timeout or
                            // cancel leaves the field unchanged.
                            et_input_content.setText(result);
                        }

                        @Override
                        public void onCancel() {
                            LoggerUtils.d("scanner onCancel :");

                        }
                    });
                }
            }
        });

        bu_input_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(RESULT_CANCELED);
            }
        });
        bu_input_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When empty input is not allowed, an empty field shows a toast and keeps the
                // screen open; when it is allowed, an empty string is returned as the content.
                if (!textMsgBean.isCanBeNull()) {
                    //如果不能为空，而且输入框为空，返回
                    if (StringUtils.isEmpty(et_input_content.getText().toString())) {
                        ToastUtils.show(InputTextActivity.this, "输入内容不可为空");
                        return;
                    }
                }
                textMsgBean.setContent(et_input_content.getText().toString());
                Intent intent = new Intent();
                // The caller must read the result with the same "TEXTMSGBEAN" key used for the
                // request.
                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                // Only the extras bundle is handed to finish, not the Intent itself.
                finish(RESULT_OK, intent.getExtras());
            }
        });
    }
}
