/*
 * Edits four merchant parameters kept in ParamsUtil: shop id, POS id, shop name and countno.
 * onCreate finds the fields and fills them with the stored values, and only then attaches one
 * CustomTextWatcher per field, so loading does not write anything back. Each watcher stores its
 * field's whole text under its own key on every change, without validation; an emptied field is
 * stored as an empty string.
 */
package com.braletec.cashier.activity.manager;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;

public class SettingShopActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_setting_shopid;
    private EditText et_setting_posid;
    private EditText et_setting_shopname;
    private EditText et_setting_countno;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_shop);
        View view_title = findViewById(R.id.title_bar);
        TextView tv_title = view_title.findViewById(R.id.tv_title);
        tv_title.setText("商户参数设置");
        view_title.findViewById(R.id.im_left).setOnClickListener(this);
        initView();
        // initData runs before initListener, so the loaded text is not saved again and each
        // watcher's oldStr becomes the loaded value.
        initData();
        initListener();
    }

    /**
     * 初始化view
     */
    private void initView() {
        et_setting_shopid = findViewById(R.id.et_setting_shopid);
        et_setting_posid = findViewById(R.id.et_setting_posid);
        et_setting_shopname = findViewById(R.id.et_setting_shopname);
        et_setting_countno = findViewById(R.id.et_setting_countno);
    }

    /**
     * 初始化data
     */
    private void initData() {
        et_setting_shopid.setText(ParamsUtil.getString(AppParam.System.shopId));
        et_setting_posid.setText(ParamsUtil.getString(AppParam.System.posId));
        et_setting_shopname.setText(ParamsUtil.getString(AppParam.System.shopName));
        et_setting_countno.setText(ParamsUtil.getString(AppParam.System.countno));
        // The cursors go to the end of each loaded value so typing appends to it.
        et_setting_shopid.setSelection(et_setting_shopid.getText().length());
        et_setting_posid.setSelection(et_setting_posid.getText().length());
        et_setting_shopname.setSelection(et_setting_shopname.getText().length());
        et_setting_countno.setSelection(et_setting_countno.getText().length());
        et_setting_shopid.requestFocus();
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        et_setting_shopid.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_shopid, AppParam.System.shopId));
        et_setting_posid.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_posid, AppParam.System.posId));
        et_setting_shopname.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_shopname, AppParam.System.shopName));
        et_setting_countno.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_countno, AppParam.System.countno));
    }

    /**
     * 监听事件
     */
    private class CustomTextWatcher implements TextWatcher {
        /**
         * oldStr is captured once, at the first edit, so it holds the value shown when the screen
         * opened. Later keystrokes and the restoring setText do not replace it.
         */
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
            // With either flag set, the field is locked: text that differs from oldStr (case
            // ignored) is put back with a 请结算 toast, and only unchanged text is stored. All four
            // watchers are built with both flags false, so every edit takes the else path.
            if (isHasTrans || isHasReverse) {
                if (!s.toString().equalsIgnoreCase(oldStr)) {
                    editText.setText(oldStr);
                    editText.setSelection(editText.length());
                    ToastUtils.show(SettingShopActivity.this, "请结算");
                    return;
                } else {
                    ParamsUtil.setString(key,s.toString());
                }
            } else {
                // Each keystroke writes the whole current text; for example, typing 12 stores 1
                // and then 12.
                ParamsUtil.setString(key,s.toString());
            }
        }
    }

    /**
     * 监听事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;
        }
    }
}
