/*
 * Edits system counters and limits kept in ParamsUtil: the trace, batch and invoice numbers, the
 * maximum transaction count and days, and the air and bus codes. The fields are found, filled from
 * storage, and only then given one CustomTextWatcher each, so loading the values triggers no
 * writes. Each later change is saved at once under its field's key without checks, because every
 * watcher is built with both lock flags false.
 */
package com.braletec.cashier.activity.manager;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;

public class SettingSystemActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_setting_trace;
    private EditText et_setting_batch;
    private EditText et_setting_invoice;
    private EditText et_setting_maxcount;
    private EditText et_setting_maxdays;
    private EditText et_setting_airCode;
    private EditText et_setting_busCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_system);
        View view_title = findViewById(R.id.title_bar);
        TextView tv_title = view_title.findViewById(R.id.tv_title);
        tv_title.setText("系统参数设置");
        view_title.findViewById(R.id.im_left).setOnClickListener(this);
        initView();
        initData();
        initListener();
    }

    /**
     * 初始化view
     */
    private void initView() {
        // ADJUST_PAN pans the window instead of resizing it when the keyboard appears, and
        // STATE_ALWAYS_HIDDEN keeps the keyboard hidden when the screen is entered.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        et_setting_trace = findViewById(R.id.et_setting_trace);
        et_setting_batch = findViewById(R.id.et_setting_batch);
        et_setting_invoice = findViewById(R.id.et_setting_invoice);
        et_setting_maxcount = findViewById(R.id.et_setting_maxcount);
        et_setting_maxdays = findViewById(R.id.et_setting_maxdays);
        et_setting_airCode = findViewById(R.id.et_setting_airCode);
        // The bus code field uses the layout id et_setting_bussCode.
        et_setting_busCode = findViewById(R.id.et_setting_bussCode);
    }

    /**
     * 初始化data
     */
    private void initData() {
        et_setting_trace.setText(ParamsUtil.getString(AppParam.System.traceNo));
        et_setting_batch.setText(ParamsUtil.getString(AppParam.System.batchNo));
        et_setting_invoice.setText(ParamsUtil.getString(AppParam.System.invoice));
        et_setting_maxcount.setText(ParamsUtil.getString(AppParam.System.MAX_TRANS_COUNT));
        // Max days is read as an int with default 7, so with nothing stored the field shows 7; the
        // other fields show their stored strings.
        et_setting_maxdays.setText(ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS,7)+"");
        et_setting_airCode.setText(ParamsUtil.getString(AppParam.System.air_code));
        et_setting_busCode.setText(ParamsUtil.getString(AppParam.System.bus_code));
        et_setting_trace.setSelection(et_setting_trace.getText().length());
        et_setting_batch.setSelection(et_setting_batch.getText().length());
        et_setting_invoice.setSelection(et_setting_invoice.getText().length());
        et_setting_maxcount.setSelection(et_setting_maxcount.getText().length());
        et_setting_maxdays.setSelection(et_setting_maxdays.getText().length());
        et_setting_airCode.setSelection(et_setting_airCode.getText().length());
        et_setting_busCode.setSelection(et_setting_busCode.getText().length());
        et_setting_busCode.requestFocus();
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        // Each watcher receives both a field and a key. Its revert path writes to the field it was
        // given, so each field must be paired with its own key.
        et_setting_trace.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_trace, AppParam.System.traceNo));
        et_setting_batch.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_batch, AppParam.System.batchNo));
        et_setting_invoice.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_invoice, AppParam.System.invoice));
        et_setting_maxcount.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_maxcount, AppParam.System.MAX_TRANS_COUNT));
        et_setting_maxdays.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_maxdays, AppParam.System.MAX_TRANS_DAYS));
        et_setting_airCode.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_airCode, AppParam.System.air_code));
        et_setting_busCode.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_busCode, AppParam.System.bus_code));
    }

    /**
     * 监听事件
     */
    private class CustomTextWatcher implements TextWatcher {
        /**
         * oldStr is recorded at the first edit only, so a revert restores the value loaded on
         * opening rather than the previous keystroke.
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
            // With a lock flag set, text other than oldStr (case ignored) is reverted with a 请结算
            // toast, and unchanged text is saved. All watchers here pass false, so the else branch
            // stores each edit.
            if (isHasTrans || isHasReverse) {
                if (!s.toString().equalsIgnoreCase(oldStr)) {
                    editText.setText(oldStr);
                    editText.setSelection(editText.length());
                    ToastUtils.show(SettingSystemActivity.this, "请结算");
                    return;
                } else {
                    ParamsUtil.setString(key,s.toString());
                }
            } else {
                // Every intermediate text is stored, including an empty field; for example,
                // clearing the batch number stores an empty string.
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
