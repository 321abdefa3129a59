/*
 * Sign-in screen that checks the typed account and password against values kept in ParamsUtil,
 * then opens the system manager, maintenance or operator MainActivity screen. initData fills in
 * the saved operator name, plus the password when remember is on, before initListener attaches the
 * watcher that clears the password on every account edit. Reversing that order would wipe the
 * restored password. The eye button toggles whether the password is readable, and the remember
 * button writes its flag to ParamsUtil at once.
 */
package com.braletec.cashier.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.manager.MaintainManagerActivity;
import com.braletec.cashier.activity.manager.SystemManagerActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

public class SignInActivity extends BaseActivity implements View.OnClickListener{

    private ImageView iv_login_eye;
    private ImageView iv_login_remember;
    private EditText et_login_user;
    private EditText et_login_password;
    private LinearLayout ll_login_eye;
    private LinearLayout ll_login_remember;
    private Button but_login;
    private TextView tv_app_name;
    /**
     * Tracks whether the password is shown; it starts false, so the first tap reveals it.
     */
    private boolean eye=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Zero turns the inherited idle timer off, so the sign-in screen stays open.
        setTimeOut(0);
        initViews();
        initData();
        initListener();
    }

    private void initViews() {
        tv_app_name=(TextView)findViewById(R.id.tv_app_name);
        et_login_user=(EditText)findViewById(R.id.et_login_user);
        et_login_password=(EditText)findViewById(R.id.et_login_password);
        but_login=(Button)findViewById(R.id.but_login);

        ll_login_eye=(LinearLayout)findViewById(R.id.ll_login_eye);
        ll_login_remember=(LinearLayout)findViewById(R.id.ll_login_remember);

        iv_login_eye=(ImageView)findViewById(R.id.iv_login_eye);
        iv_login_remember=(ImageView)findViewById(R.id.iv_login_remember);
    }

    private void initData() {
        tv_app_name.setText(MyApplication.getInstance().getAppName());
        String login_name = ParamsUtil.getString("login_name", "");
        if (!StringUtils.isEmpty(login_name)) {
            et_login_user.setText(login_name);
        }
        // The saved password is filled in only while the remember flag is set; otherwise the
        // checkbox shows unticked.
        if (ParamsUtil.getBoolean("login_is_remember_password", false)) {
            iv_login_remember.setImageResource(R.drawable.checkmark15);
            String login_password = ParamsUtil.getString("login_password", "");
            if (!StringUtils.isEmpty(login_password)) {
                et_login_password.setText(login_password);
            }
        } else {
            iv_login_remember.setImageResource(R.drawable.checkmark21);
        }

    }

    private void initListener() {
        but_login.setOnClickListener(this);
        ll_login_eye.setOnClickListener(this);
        ll_login_remember.setOnClickListener(this);

        et_login_user.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change to the account text, typed or pasted, empties the password field, so
                // a password filled in for one account is not kept after the account text changes.
                et_login_password.getText().clear();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.but_login:
                Login();
                break;
            case R.id.ll_login_eye:
                if (!eye) {
                    iv_login_eye.setImageResource(R.drawable.eye6);
                    // Switching the variation toggles masking: VISIBLE_PASSWORD shows the
                    // characters, PASSWORD hides them.
                    et_login_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    eye = true;
                } else {
                    iv_login_eye.setImageResource(R.drawable.eye7);
                    et_login_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    eye =false;
                }
                break;
            case R.id.ll_login_remember:
                // The flag is read from storage instead of a field, inverted and written back at
                // once. The choice therefore persists even if sign-in never succeeds. The stored
                // password itself changes only on an operator sign-in.
                boolean is_remember_password = ParamsUtil.getBoolean("login_is_remember_password", false);
                LoggerUtils.d("LOGIN_IS_REMEMBER_PASSWORD:" + is_remember_password);
                if (is_remember_password) {
                    iv_login_remember.setImageResource(R.drawable.checkmark21);
                    ParamsUtil.setBoolean("login_is_remember_password", false);
                } else {
                    iv_login_remember.setImageResource(R.drawable.checkmark15);
                    ParamsUtil.setBoolean("login_is_remember_password", true);
                }
                break;

        }
    }

    private void Login() {
        // Both fields are trimmed, so input made only of spaces counts as empty, and outer spaces
        // are ignored in the comparisons.
        String strUser = et_login_user.getText().toString().trim();
        String strPwd = et_login_password.getText().toString().trim();
        //账号
        if (TextUtils.isEmpty(strUser)) {
            ToastUtils.show(mContext, mContext.getResources().getString(R.string.inputaccount));
            return;
        }
        //密码
        if (TextUtils.isEmpty(strPwd)) {
            ToastUtils.show(mContext, mContext.getResources().getString(R.string.inputpwd));
            return;
        }
        //系统员
        if (strUser.equals(ParamsUtil.getString(AppParam.System.sys_no)) && strPwd.equals(ParamsUtil.getString(AppParam.System.sys_pwd))) {
            startActivity(new Intent(SignInActivity.this, SystemManagerActivity.class));
        } else if (strUser.equals(ParamsUtil.getString(AppParam.System.sys_no)) && strPwd.equals("<MAINTENANCE_PASSWORD>")) {//维护员
            startActivity(new Intent(SignInActivity.this, MaintainManagerActivity.class));
        } else if (strUser.equals(ParamsUtil.getString(AppParam.System.oper_no)) && strPwd.equals(ParamsUtil.getString(AppParam.System.oper_pwd))) {//操作员
            ParamsUtil.setString("login_name", strUser);
            if (ParamsUtil.getBoolean("login_is_remember_password", false)) {
                ParamsUtil.setString("login_password", strPwd);
            } else {
                // With remember off the stored password is dropped, so initData will not fill it
                // in next time.
                ParamsUtil.remove("login_password");
            }
            ParamsUtil.setBoolean("login_status", true);
            startActivity(new Intent(SignInActivity.this, MainActivity.class));
            finish();
        } else {
            ToastUtils.show(mContext, mContext.getResources().getString(R.string.inputerr));
        }
    }
}
