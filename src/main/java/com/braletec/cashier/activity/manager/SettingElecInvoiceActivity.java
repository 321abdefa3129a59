/*
 * Edits the electronic invoice settings. A switch stored under AppParam.System.isElecInvoce shows
 * or hides the commodity rows. The commodity name is picked from a fixed three-item dialog, and
 * the commodity code is typed into a field saved on every change. Values are loaded before the
 * listeners are attached, so loading writes nothing back.
 */
package com.braletec.cashier.activity.manager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.ViewUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

public class SettingElecInvoiceActivity extends BaseActivity implements View.OnClickListener {
    private Switch sw_setting_isElecInvoce;
    private LinearLayout ll_setting_commodity_name;
    private LinearLayout ll_setting_commodity_code;
    /**
     * Set only here in onCreate and by the dialog reached through ll_setting_commodity_name.
     */
    private TextView et_setting_commodity_name;
    private EditText et_setting_commodity_code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_elec_invoice);
        View title_bar = findViewById(R.id.title_bar);
        TextView tv_title = title_bar.findViewById(R.id.tv_title);
        tv_title.setText("电子发票设置");
        title_bar.findViewById(R.id.im_left).setOnClickListener(this);
        sw_setting_isElecInvoce = findViewById(R.id.sw_setting_isElecInvoce);
        ll_setting_commodity_name = findViewById(R.id.ll_setting_commodity_name);
        ll_setting_commodity_code = findViewById(R.id.ll_setting_commodity_code);
        et_setting_commodity_name = findViewById(R.id.et_setting_commodity_name);
        et_setting_commodity_code = findViewById(R.id.et_setting_commodity_code);


        // Set before the switch has a listener, so this neither persists the value again nor runs
        // the visibility code.
        sw_setting_isElecInvoce.setChecked(ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false));
        et_setting_commodity_name.setText(ParamsUtil.getString(AppParam.System.commodityName));
        et_setting_commodity_code.setText(ParamsUtil.getString(AppParam.System.commodityCode));
        ll_setting_commodity_name.setOnClickListener(this);
        // Only the code field is watched; the name changes through the dialog in onClick.
        et_setting_commodity_code.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_commodity_code, AppParam.System.commodityCode));
        // Initial visibility copies the switch, and the listener below applies the same rule to
        // later toggles.
        if (sw_setting_isElecInvoce.isChecked()) {
            ll_setting_commodity_name.setVisibility(View.VISIBLE);
            ll_setting_commodity_code.setVisibility(View.VISIBLE);
        } else {
            ll_setting_commodity_name.setVisibility(View.GONE);
            ll_setting_commodity_code.setVisibility(View.GONE);
        }

        sw_setting_isElecInvoce.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Persists first, then both rows follow the new state. Turning invoices off hides
                // the name and code rows but leaves their stored values in place.
                ParamsUtil.setBoolean(AppParam.System.isElecInvoce, isChecked);
                if (isChecked) {
                    ll_setting_commodity_name.setVisibility(View.VISIBLE);
                    ll_setting_commodity_code.setVisibility(View.VISIBLE);
                } else {
                    ll_setting_commodity_name.setVisibility(View.GONE);
                    ll_setting_commodity_code.setVisibility(View.GONE);
                }
            }
        });


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left://返回
                onBackPressed();
                break;
            case R.id.ll_setting_commodity_name:
                // When ViewUtils.isFastClick() reports true, the tap is dropped, so repeated taps
                // do not stack dialogs.
                if (ViewUtils.isFastClick()) {
                    return;
                }
                // The item text itself is stored, not its index: choosing which=2 saves items[2].
                final String[] items = new String[]{"餐饮", "住宿", "交通"};
                // No checked index is passed, so the dialog does not preselect the current stored
                // name.
                QMUIDialog.CheckableDialogBuilder builder = new QMUIDialog.CheckableDialogBuilder(this);
                builder
                        .setTitle("请选择商品类型")
                        .addItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ParamsUtil.setString(AppParam.System.commodityName, items[which]);
                                // Reads the value back from ParamsUtil, so the label shows what
                                // was actually stored.
                                et_setting_commodity_name.setText(ParamsUtil.getString(AppParam.System.commodityName));
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                break;
        }
    }

    /**
     * Saves one EditText under one key on every change, unless a trans or reverse flag makes it
     * undo edits and show a toast. The single instance here passes false for both flags.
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
            // oldStr is taken only before the first change and then kept for this watcher's
            // lifetime.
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
                // The comparison ignores case, so with a flag set, retyping ab as AB is kept
                // rather than undone.
                if (!s.toString().equalsIgnoreCase(oldStr)) {
                    editText.setText(oldStr);
                    editText.setSelection(editText.length());
                    ToastUtils.show(SettingElecInvoiceActivity.this, "请结算");
                    return;
                }
            }
            ParamsUtil.setString(key, s.toString());
        }


    }
}
