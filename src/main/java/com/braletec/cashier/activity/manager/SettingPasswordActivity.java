/*
 * Presents three password change rows and opens ChangePasswordActivity for each. It passes a title
 * and a "reset_pwd_type" code, and for two of the rows an operator number in "reset_pwd_operno".
 * All extras are strings, and this class stores nothing itself.
 */
package com.braletec.cashier.activity.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.utils.ViewUtils;

public class SettingPasswordActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置内容
        setContentView(R.layout.activity_setting_password);

        // 初始化标题栏
        View mTitleBarView = findViewById(R.id.title_bar);
        ((TextView) mTitleBarView.findViewById(R.id.tv_title)).setText("密码管理设置");
        mTitleBarView.findViewById(R.id.im_left).setOnClickListener(this);

        findViewById(R.id.ll_setting_syspwd).setOnClickListener(this);
        findViewById(R.id.ll_setting_dirpwd).setOnClickListener(this);
        findViewById(R.id.ll_setting_securitypwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;

            case R.id.ll_setting_syspwd://修改管理员密码
                // Each row is skipped when ViewUtils.isFastClick() returns true, so repeated taps
                // do not open several change screens.
                if (ViewUtils.isFastClick()) break;
                Intent intent = new Intent(this, ChangePasswordActivity.class);
                intent.putExtra("reset_pwd_title", "修改管理员密码");
                // The administrator row sends type "2" with operator "99"; the supervisor row
                // below sends "3" with "00".
                intent.putExtra("reset_pwd_type", "2");
                intent.putExtra("reset_pwd_operno", "99");
                startActivity(intent);
                break;
            case R.id.ll_setting_dirpwd://修改主管操作员密码
                if (ViewUtils.isFastClick()) break;
                // The intent variable declared in the first case is reassigned here, since all
                // cases of a Java switch share one scope.
                intent = new Intent(this, ChangePasswordActivity.class);
                intent.putExtra("reset_pwd_title", "修改主管操作员密码");
                intent.putExtra("reset_pwd_type", "3");
                intent.putExtra("reset_pwd_operno", "00");
                startActivity(intent);
                break;
            case R.id.ll_setting_securitypwd://修改安全密码
                if (ViewUtils.isFastClick()) break;
                intent = new Intent(this, ChangePasswordActivity.class);
                intent.putExtra("reset_pwd_title", "修改安全密码");
                // The security row sends type "6" and no "reset_pwd_operno" extra, so reading that
                // extra with getStringExtra returns null.
                intent.putExtra("reset_pwd_type", "6");
                startActivity(intent);
                break;
        }

    }
}
