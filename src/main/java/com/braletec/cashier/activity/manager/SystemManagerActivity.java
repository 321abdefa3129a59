/*
 * Shows the system settings menu: onCreate sets the title bar text and registers this activity as
 * the click listener for the back icon and eleven setting rows. onClick then maps each view id to
 * one settings screen to start. The back icon calls onBackPressed. Each row starts its screen only
 * when ViewUtils.isFastClick() returns false, so a tap for which it returns true is dropped. No
 * state is kept between clicks.
 */
package com.braletec.cashier.activity.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.utils.ViewUtils;

/**
 * 功能说明：系统设置页面
 */
public class SystemManagerActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply title_bar and every ll_setting_* row used below; findViewById
        // returns null for a missing id, and the chained setOnClickListener would then throw.
        setContentView(R.layout.activity_system_manager);

        setTimeOut(0);

        // The title text and back icon are looked up inside the title bar view, so those ids
        // resolve within that sub-tree rather than across the whole window.
        View title_view = findViewById(R.id.title_bar);
        TextView tv_title = (TextView) title_view.findViewById(R.id.tv_title);
        tv_title.setText("系统设置");
        title_view.findViewById(R.id.im_left).setOnClickListener(this);

        // A row added here also needs a matching case in onClick, or its clicks fall into the
        // default branch and do nothing.
        findViewById(R.id.ll_setting_shop).setOnClickListener(this);
        findViewById(R.id.ll_setting_system).setOnClickListener(this);
        findViewById(R.id.ll_setting_comm).setOnClickListener(this);
        findViewById(R.id.ll_setting_key).setOnClickListener(this);
        findViewById(R.id.ll_setting_password).setOnClickListener(this);
        findViewById(R.id.ll_setting_print).setOnClickListener(this);
        findViewById(R.id.ll_setting_device).setOnClickListener(this);
        findViewById(R.id.ll_setting_compos).setOnClickListener(this);
        findViewById(R.id.ll_setting_mainmenus).setOnClickListener(this);
        findViewById(R.id.ll_setting_elecinvoice).setOnClickListener(this);
        findViewById(R.id.ll_setting_other).setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        // Dispatch is by view id alone; any id not listed lands in default and is ignored.
        switch (view.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;

            case R.id.ll_setting_shop:
                // isFastClick is checked on each tap before the Intent is built, so when it
                // returns true nothing is started and the page stays as it is.
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingShopActivity.class));
                }
                break;

            case R.id.ll_setting_system:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingSystemActivity.class));
                }
                break;

            case R.id.ll_setting_comm:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingCommActivity.class));
                }
                break;

            case R.id.ll_setting_key:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingKeyActivity.class));
                }
                break;

            case R.id.ll_setting_password:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingPasswordActivity.class));
                }
                break;

            case R.id.ll_setting_print:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingPrintActivity.class));
                }
                break;

            case R.id.ll_setting_device:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingDeviceActivity.class));
                }
                break;

            case R.id.ll_setting_compos:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingComPosActivity.class));
                }
                break;

            case R.id.ll_setting_mainmenus:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingMainMenusActivity.class));
                }
                break;

            case R.id.ll_setting_elecinvoice:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingElecInvoiceActivity.class));
                }
                break;
            case R.id.ll_setting_other:
                if (!ViewUtils.isFastClick()) {
                    startActivity(new Intent(this, SettingOtherActivity.class));
                }
                break;

            default:
                break;
        }
    }

}
