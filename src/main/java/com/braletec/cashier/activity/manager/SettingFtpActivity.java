/*
 * Edits the FTP connection parameters. Host, port, user and password fields are each saved under
 * their AppParam.Comm key as they change, and a dialog stores the server system as an integer
 * index. initData fills the fields before initListener attaches the watchers, so loading writes
 * nothing back.
 */
package com.braletec.cashier.activity.manager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.ViewUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

public class SettingFtpActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout ll_setting_ftpsystem;
    private EditText et_setting_ip;
    private EditText et_setting_port;
    private EditText et_setting_username;
    private EditText et_setting_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_ftp);
        View title_bar = findViewById(R.id.title_bar);
        TextView tv_title = title_bar.findViewById(R.id.tv_title);
        tv_title.setText("FTP参数设置");
        title_bar.findViewById(R.id.im_left).setOnClickListener(this);
        initView();
        initData();
        initListener();
    }

    private void initView() {
        // Keeps the keyboard closed on entry even though initData focuses the IP field; ADJUST_PAN
        // moves the window rather than resizing it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        ll_setting_ftpsystem = findViewById(R.id.ll_setting_ftpsystem);
        et_setting_ip = findViewById(R.id.et_setting_ip);
        et_setting_port = findViewById(R.id.et_setting_port);
        et_setting_username = findViewById(R.id.et_setting_username);
        et_setting_password = findViewById(R.id.et_setting_password);

    }

    private void initData() {
        // No fallback values are passed here; each field shows whatever ParamsUtil.getString
        // returns for its key.
        et_setting_ip.setText(ParamsUtil.getString(AppParam.Comm.FTP_IP));
        et_setting_port.setText(ParamsUtil.getString(AppParam.Comm.FTP_PORT));
        et_setting_username.setText(ParamsUtil.getString(AppParam.Comm.FTP_USER));
        et_setting_password.setText(ParamsUtil.getString(AppParam.Comm.FTP_PASSWORD));

        et_setting_ip.requestFocus();

    }


    private void initListener() {
        et_setting_ip.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_ip, AppParam.Comm.FTP_IP));
        et_setting_port.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_port, AppParam.Comm.FTP_PORT));
        et_setting_username.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_username, AppParam.Comm.FTP_USER));
        // Every watcher passes false for both flags, so each field, including the password, is
        // saved exactly as typed on every change.
        et_setting_password.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_password, AppParam.Comm.FTP_PASSWORD));

        ll_setting_ftpsystem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left://返回
                onBackPressed();
                break;
            case R.id.ll_setting_ftpsystem:
                // A tap that ViewUtils.isFastClick() reports as too fast is ignored, so only one
                // dialog opens.
                if (ViewUtils.isFastClick()) {
                    return;
                }
                // The stored index marks the checked row; with nothing stored it falls back to 0,
                // the first item.
                int checkedIndex = ParamsUtil.getInt(AppParam.Comm.FTP_SYSTEM, 0);
                // Array position is the stored value: which=0 saves 0 and which=1 saves 1.
                // Reordering this array changes the meaning of settings already saved.
                final String[] items = new String[]{"Linux", "Windows"};
                QMUIDialog.CheckableDialogBuilder builder = new QMUIDialog.CheckableDialogBuilder(this);
                builder.setTitle("FTP服务器系统")
                        .setCheckedIndex(checkedIndex)
                        .addItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ParamsUtil.setInt(AppParam.Comm.FTP_SYSTEM, which);
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                break;
        }
    }

    /**
     * Saves one EditText under one key as the user types. When isHasTrans or isHasReverse is set,
     * it undoes any edit that differs, ignoring case, from the first-seen text.
     */
    private class CustomTextWatcher implements TextWatcher {
        private String oldStr;
        private boolean isHasTrans;
        private boolean isHasReverse;
        private EditText editText;
        private String key;
        private boolean save = false;//是否保存了最初的字符串

        public CustomTextWatcher(boolean isHasTrans, boolean isHasReverse, EditText editText, String key) {
            this.isHasTrans = isHasTrans;
            this.isHasReverse = isHasReverse;
            this.editText = editText;
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Only the first change records oldStr; later changes leave it as the loaded value.
            if (!save) {
                oldStr = s.toString();
                save = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


        @Override
        public void afterTextChanged(Editable s) {
            if (isHasTrans || isHasReverse) {
                // After an edit is undone, setText runs this method again with text equal to
                // oldStr, which then falls through and saves the restored value.
                if (!s.toString().equalsIgnoreCase(oldStr)) {
                    editText.setText(oldStr);
                    editText.setSelection(editText.length());
                    ToastUtils.show(SettingFtpActivity.this, "请结算");
                    return;
                }
            }
            ParamsUtil.setString(key, s.toString());
        }


    }

}
