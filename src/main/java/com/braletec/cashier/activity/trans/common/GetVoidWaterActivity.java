/*
 * Takes a void voucher or reference number, either typed or passed in the TextMsgBean extra, looks
 * up the matching transaction record and shows it read-only in WaterInfoActivity. showWater
 * chooses the lookup by input length, rejects records that are missing or already voided, and
 * copies a usable record into the inherited pubBean before it opens the detail screen. When that
 * screen returns RESULT_OK, onActivityResult hands back both TextMsgBean and pubBean. A cancelled
 * detail screen or a lookup exception finishes with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * 输入撤销流水
 */
public class GetVoidWaterActivity extends TransBaseActivity {
    private TextView tv_input_tip;
    private EditText et_input_content;
    private ImageView tv_input_scaner;
    private Button bu_input_cancle;
    private Button bu_input_ok;

    private TextMsgBean textMsgBean;
    /**
     * Request code for the WaterInfoActivity launch; onActivityResult ignores results that carry
     * any other code.
     */
    private static int RESCODE_SHOW_WATER = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_text);
        // 接收参数
        textMsgBean = (TextMsgBean) getIntent().getSerializableExtra("TEXTMSGBEAN");
        // A missing bean ends the screen before any view is bound, because initViews, initData and
        // the listeners all read textMsgBean.
        if (textMsgBean == null) {
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        initViews();
        initData();
        initListener();
    }

    private void initViews() {
        View title_bar = findViewById(R.id.title_bar);
        TextView tv_title = (TextView) title_bar.findViewById(R.id.tv_title);
        tv_title.setText(textMsgBean.getTitle());
        title_bar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        // When the caller passes content, the lookup runs at once without the OK button, and the
        // edit box stays empty in that case.
        if (!StringUtils.isEmpty(textMsgBean.getContent())) {
            showWater(textMsgBean.getContent());
        }
    }

    private void initListener() {
        bu_input_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GetVoidWaterActivity.this.finish(Activity.RESULT_CANCELED);
            }
        });

        bu_input_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (textMsgBean.isCanBeNull()) {

                } else {
                    if (StringUtils.isEmpty(et_input_content.getText().toString())) {
                        ToastUtils.show(GetVoidWaterActivity.this, "输入内容不可为空");
                        return;
                    }

                    String code = et_input_content.getText().toString();
                    showWater(code);
                }
            }
        });
    }

    private void showWater(String code) {
        LoggerUtils.d("查询号码:" + code);
        Water water = null;
        try {

            // Length chooses the key. Up to six characters is padded to six with "0" and looked up
            // as an invoice number. Seven to twelve characters is padded to twelve and looked up
            // by reference number. Anything longer returns with no message.
            if (code.length() <= 6) {
                // 不超过6位按凭证号查询
                code = StringUtils.paddingString(code, 6, "0", 0);
                water = findWaterByInvoice(code);
            } else if (code.length() > 6 && code.length() <= 12) {
                code = StringUtils.paddingString(code, 12, "0", 0);
                water = findWaterByReferNum(code);
            } else {
                return;
            }

            if (water == null) {
                LoggerUtils.d("凭证号有误");
                ToastUtils.show(this, "凭证号有误，请重新输入");
            } else {
                // Status 0 is refused with the same message as a record that was not found.
                if (water.getStatus() == 0) {

                    ToastUtils.show(this, "凭证号有误，请重新输入");

                    return;
                }

                // Status 2 or 3 counts as already voided and closes the screen cancelled; any
                // other status is copied into pubBean and shown.
                if (water.getStatus() == 2 || water.getStatus() == 3) {
                    ToastUtils.show(this, "当前流水已撤销");
                    GetVoidWaterActivity.this.finish(Activity.RESULT_CANCELED);
                } else {

                    waterToPubBean(water, pubBean);

                    Intent intent = new Intent(GetVoidWaterActivity.this, WaterInfoActivity.class);
                    intent.putExtra("PUBBEAN", pubBean);
                    // The detail screen is asked only to display the record, and its RESULT_OK is
                    // what confirms the chosen record.
                    intent.putExtra("isDispOnly", "1");
                    startActivityForResult(intent, RESCODE_SHOW_WATER);
                }
            }
        } catch (Exception e) {
            // Any exception from padding, lookup or copying ends the screen cancelled after a
            // toast.
            ToastUtils.show(this, "查询交易记录失败");
            GetVoidWaterActivity.this.finish(Activity.RESULT_CANCELED);
        }
    }


    @Override
    protected void addTxnSteps() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_SHOW_WATER) {
            if (resultCode == RESULT_OK) {
                Intent data1 = new Intent();
                // The typed code is written back only when non-empty, so content preset by the
                // caller survives when the lookup ran from initData.
                if (!StringUtils.isEmpty(et_input_content.getText().toString())) {
                    textMsgBean.setContent(et_input_content.getText().toString());
                }
                data1.putExtra("TEXTMSGBEAN", textMsgBean);
                data1.putExtra("PUBBEAN", pubBean);
                // pubBean now holds the record copied by waterToPubBean, so the caller gets the
                // void target along with the input bean.
                this.finish(Activity.RESULT_OK, data1.getExtras());
            } else {
                GetVoidWaterActivity.this.finish(Activity.RESULT_CANCELED);
            }
        }
    }
}
