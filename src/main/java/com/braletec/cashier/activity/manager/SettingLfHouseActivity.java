/*
 * Edits two fund supervision parameters, stored under "sellerCode" and "fundAccount", and writes
 * each edit straight to ParamsUtil with no save button. onCreate fills the fields from stored
 * values and only then attaches a CustomTextWatcher to each, so the initial setText calls are not
 * written back. Each watcher can lock its field against edits, but both are built with the lock
 * flags off.
 */
package com.braletec.cashier.activity.manager;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;

public class SettingLfHouseActivity extends BaseActivity implements View.OnClickListener {
    private EditText et_setting_seller_code;
    private EditText et_setting_fund_account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置内容
        setContentView(R.layout.activity_setting_lfhouse);

        // 初始化标题栏
        View mTitleBarView = findViewById(R.id.title_bar);
        ((TextView) mTitleBarView.findViewById(R.id.tv_title)).setText("资金监管参数设置");
        mTitleBarView.findViewById(R.id.im_left).setOnClickListener(this);

        initView();
        initData();
        initListener();
    }

    private void initView() {
        et_setting_seller_code = findViewById(R.id.et_setting_seller_code);
        et_setting_fund_account = findViewById(R.id.et_setting_fund_account);
    }

    private void initData() {
        et_setting_seller_code.setText(ParamsUtil.getString("sellerCode"));
        et_setting_fund_account.setText(ParamsUtil.getString("fundAccount"));
        // Placing the cursor at the end of the loaded text lets the user append or delete from the
        // end without tapping first.
        et_setting_seller_code.setSelection(et_setting_seller_code.getText().length());
        et_setting_fund_account.setSelection(et_setting_fund_account.getText().length());
        et_setting_seller_code.requestFocus();
    }

    private void initListener() {
        et_setting_seller_code.addTextChangedListener(new CustomTextWatcher(false,false,et_setting_seller_code,"sellerCode"));
        et_setting_fund_account.addTextChangedListener(new CustomTextWatcher(false,false, et_setting_fund_account,"fundAccount"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;
        }
    }

    /**
     * Saves its field's text under its key after each change, unless either flag is set; in that
     * case it restores the first text it saw and shows a toast.
     */
    private class CustomTextWatcher implements TextWatcher {
        private boolean save = false;
        private boolean isHasTrans;
        private boolean isHasReverse;
        private EditText editText;
        private String key;
        private String oldStr;

        public CustomTextWatcher(boolean isHasTrans, boolean isHasReverse, EditText editText, String key) {
            this.isHasTrans = isHasTrans;
            this.isHasReverse = isHasReverse;
            this.editText = editText;
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // save is never reset, so oldStr keeps only the text from before the first edit; later
            // edits are compared with that value, not with the previous keystroke.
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

            // When locked, setText(oldStr) fires this watcher again; that second pass matches
            // oldStr and takes the save branch, writing oldStr back. With both flags false, as in
            // initListener, every edit is saved, including clearing the field to empty.
            if ((isHasTrans || isHasReverse) && !s.toString().equalsIgnoreCase(oldStr)) {
                editText.setText(oldStr);
                editText.setSelection(editText.length());
                ToastUtils.show(SettingLfHouseActivity.this, "请结算");
            } else {
                ParamsUtil.setString(key, s.toString());
            }
        }
    }



}
