/*
 * Asks for a typed password described by a PassWordBean under the PASSWORDBEAN key and returns the
 * bean with the entered text on success. onCreate cancels at once if the bean is missing. It then
 * binds views, sets the tip and input type, and installs the button handlers in that order,
 * because each step uses the bean and the views set before it. The OK handler applies the
 * empty-input rule, then checks the entry against one of three stored system passwords, depending
 * on getCheckPassWord, before finishing with RESULT_OK. Cancel finishes with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * 输入密码控制页面
 */
public class InputPassWordActivity extends TransBaseActivity {
    private TextView tv_psw_tip;
    private EditText et_psw_content;
    private Button bu_psw_cancle;
    private Button bu_psw_ok;

    private PassWordBean passWordBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_password);
        // 接收参数
        passWordBean = (PassWordBean) getIntent().getSerializableExtra("PASSWORDBEAN");
        if (passWordBean == null) {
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
        tv_title.setText(passWordBean.getTitle());
        title_bar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputPassWordActivity.this.onBackPressed();
            }
        });

        tv_psw_tip = (TextView) findViewById(R.id.tv_psw_tip);
        et_psw_content = (EditText) findViewById(R.id.et_psw_content);
        bu_psw_cancle = (Button) findViewById(R.id.bu_psw_cancle);
        bu_psw_ok = (Button) findViewById(R.id.bu_psw_ok);
    }

    private void initData() {
        tv_psw_tip.setText(passWordBean.getTips());
        // Any non-zero checking mode switches the field to masked numeric input; mode 0 keeps the
        // input type from the layout.
        if (passWordBean.getCheckPassWord() != 0) {
            et_psw_content.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }

    }

    private void initListener() {
        bu_psw_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputPassWordActivity.this.finish(Activity.RESULT_CANCELED);
            }
        });

        bu_psw_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passWordBean.isCanBeNull()) {
                    // 可以为空，则返回空的密码

                } else {
                    if (StringUtils.isEmpty(et_psw_content.getText().toString())) {
                        ToastUtils.show(InputPassWordActivity.this, "密码不可为空");
                        return;
                    }
                }
                // 验证密码
                if (passWordBean.getCheckPassWord() != 0) {
                    // Mode 0 skips verification. Modes 1, 2 and 3 each compare the entry with a
                    // different system parameter, with a built-in default passed to
                    // ParamsUtil.getString. Any other non-zero mode is always refused.
                    switch (passWordBean.getCheckPassWord()) {
                        case 1:
                            // 安全密码
                            if (!et_psw_content.getText().toString().equals(ParamsUtil.getString(AppParam.System.security_pwd, "888888"))) {
                                ToastUtils.show(InputPassWordActivity.this, "安全密码不正确");
                                // A mismatch keeps the screen open so the user can retry, and
                                // nothing is stored or returned.
                                return;
                            }
                            break;
                        case 2:
                            // 主管密码
                            if (!et_psw_content.getText().toString().equals(ParamsUtil.getString(AppParam.System.dir_pwd, "123456"))) {
                                ToastUtils.show(InputPassWordActivity.this, "主管密码不正确");
                                return;
                            }
                            break;
                        case 3:
                            //管理员密码
                            if (!et_psw_content.getText().toString().equals(ParamsUtil.getString(AppParam.System.sys_pwd, "99999999"))) {
                                ToastUtils.show(InputPassWordActivity.this, "管理员密码不正确");
                                return;
                            }
                            break;
                        default:
                            ToastUtils.show(InputPassWordActivity.this, "密码错误");
                            return;

                    }
                }
                // Only an entry that passed the checks reaches this point. The entry is stored as
                // typed, and it may be empty when isCanBeNull allows that.
                passWordBean.setContent(et_psw_content.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("PASSWORDBEAN", passWordBean);
                InputPassWordActivity.this.finish(Activity.RESULT_OK, intent.getExtras());

            }
        });
    }


    @Override
    protected void addTxnSteps() {


    }

}
