/*
 * Edits the terminal's communication parameters in place: each text field and switch is loaded
 * from ParamsUtil, and every change is written straight back, with no save step. onCreate runs
 * initView, initData and initListener in that order. updateView reads the stored isHttps and
 * hostMisMode flags to choose which rows are visible, so a switch listener must persist its flag
 * before calling it. Each text field gets its own CustomTextWatcher bound to one parameter key,
 * and all are built with both guard flags false, so each keystroke is saved.
 */
package com.braletec.cashier.activity.manager;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;

public class SettingCommActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Fourteen text fields, each paired in initListener with the parameter key it edits, for
     * example et_setting_ip with hostIp and et_setting_tpdu with bankTpdu.
     */
    private EditText et_setting_ip;
    private EditText et_setting_port;
    private EditText et_setting_scanip;
    private EditText et_setting_scanport;
    private EditText et_setting_timeout;
    private EditText et_setting_tpdu;
    private EditText et_setting_mistpdu;
    private EditText et_setting_bmptpdu;
    private EditText et_setting_wxtpdu;
    private EditText et_setting_alitpdu;
    private EditText et_setting_unitpdu;
    private EditText et_setting_url;
    private EditText et_setting_urlbr;
    private EditText et_setting_precard_url;
    /**
     * Each switch mirrors one boolean parameter: isSsl, isHttps, isHeader or hostMisMode.
     * channelSwitch and hostMisMode also reshape the layout through updateView.
     */
    private Switch sslSwitch;
    private Switch channelSwitch;
    private Switch isHeaderSwitch;
    private Switch hostMisMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_comm);
        View title_bar = findViewById(R.id.title_bar);
        TextView tv_title = title_bar.findViewById(R.id.tv_title);
        tv_title.setText("通讯参数设置");
        title_bar.findViewById(R.id.im_left).setOnClickListener(this);
        // initData must run before initListener. Otherwise loading the stored values would fire
        // the watchers and switch listeners, writing the values back and calling updateView again.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        // Keeps the keyboard closed on entry even though initData focuses the IP field, and pans
        // the window instead of resizing it when the keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        et_setting_ip = findViewById(R.id.et_setting_ip);
        et_setting_port = findViewById(R.id.et_setting_port);
        et_setting_scanip = findViewById(R.id.et_setting_scanip);
        et_setting_scanport = findViewById(R.id.et_setting_scanport);
        et_setting_timeout = findViewById(R.id.et_setting_timeout);
        et_setting_tpdu = findViewById(R.id.et_setting_tpdu);
        et_setting_mistpdu = findViewById(R.id.et_setting_mistpdu);
        et_setting_bmptpdu = findViewById(R.id.et_setting_bmptpdu);
        et_setting_wxtpdu = findViewById(R.id.et_setting_wxtpdu);
        et_setting_alitpdu = findViewById(R.id.et_setting_alitpdu);
        et_setting_unitpdu = findViewById(R.id.et_setting_unitpdu);
        et_setting_url = findViewById(R.id.et_setting_url);
        et_setting_urlbr = findViewById(R.id.et_setting_urlbr);
        et_setting_precard_url = findViewById(R.id.et_setting_precard_url);
        sslSwitch = findViewById(R.id.sw_setting_isSsl);
        channelSwitch = findViewById(R.id.sw_setting_channel);
        isHeaderSwitch = findViewById(R.id.sw_setting_isheader);
        hostMisMode = findViewById(R.id.sw_setting_hostMisMode);
        // Runs from the stored flags before the switches are set, so the first layout already
        // matches the saved mode.
        updateView();
    }

    private void initData() {
        et_setting_ip.setText(ParamsUtil.getString("hostIp"));
        et_setting_port.setText(ParamsUtil.getString("hostPort"));
        et_setting_scanip.setText(ParamsUtil.getString("hostScanIp"));
        et_setting_scanport.setText(ParamsUtil.getString("hostScanPort"));
        et_setting_timeout.setText(ParamsUtil.getString("timeOut"));
        et_setting_tpdu.setText(ParamsUtil.getString("bankTpdu"));
        et_setting_mistpdu.setText(ParamsUtil.getString("misTpdu"));
        // Only url and brurl pass a second argument to ParamsUtil.getString, a default address for
        // when nothing is stored under the key.
        et_setting_url.setText(ParamsUtil.getString("url", "https://payment.example/upay/UPTP.ebf"));
        et_setting_urlbr.setText(ParamsUtil.getString("brurl", "https://payment.example/upaybr/UPTP.ebf"));
        et_setting_bmptpdu.setText(ParamsUtil.getString("bmpTpdu"));
        et_setting_wxtpdu.setText(ParamsUtil.getString("wechatTpdu"));
        et_setting_alitpdu.setText(ParamsUtil.getString("alipayTpdu"));
        et_setting_unitpdu.setText(ParamsUtil.getString("unionTpdu"));
        et_setting_precard_url.setText(ParamsUtil.getString("precardUrl"));


        // Puts each cursor at the end of its loaded text so typing appends. A port field holding
        // 8080 gets selection 4.
        et_setting_ip.setSelection(et_setting_ip.getText().length());
        et_setting_port.setSelection(et_setting_port.getText().length());
        et_setting_scanip.setSelection(et_setting_scanip.getText().length());
        et_setting_scanport.setSelection(et_setting_scanport.getText().length());
        et_setting_timeout.setSelection(et_setting_timeout.getText().length());
        et_setting_tpdu.setSelection(et_setting_tpdu.getText().length());
        et_setting_mistpdu.setSelection(et_setting_mistpdu.getText().length());
        et_setting_bmptpdu.setSelection(et_setting_bmptpdu.getText().length());
        et_setting_wxtpdu.setSelection(et_setting_wxtpdu.getText().length());
        et_setting_alitpdu.setSelection(et_setting_alitpdu.getText().length());
        et_setting_unitpdu.setSelection(et_setting_unitpdu.getText().length());
        et_setting_url.setSelection(et_setting_url.getText().length());
        et_setting_urlbr.setSelection(et_setting_urlbr.getText().length());
        et_setting_precard_url.setSelection(et_setting_precard_url.getText().length());

        et_setting_ip.requestFocus();


        sslSwitch.setChecked(ParamsUtil.getBoolean("isSsl", false));
        channelSwitch.setChecked(ParamsUtil.getBoolean("isHttps", false));
        isHeaderSwitch.setChecked(ParamsUtil.getBoolean("isHeader", false));
        hostMisMode.setChecked(ParamsUtil.getBoolean("hostMisMode", false));
    }

    /**
     * Picks URL mode or direct-host mode from the stored isHttps value, not from channelSwitch, so
     * the flag must be persisted first. Rows not named here, such as the TPDU, timeout and header
     * rows, are left as the layout declares them.
     */
    private void updateView() {
        // In URL mode only the two URL rows are shown. The IP, port, scan, MIS-mode and SSL rows
        // are hidden, so hostMisMode does not affect the layout here.
        if (ParamsUtil.getBoolean("isHttps", false)) {
            findViewById(R.id.ll_setting_url).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setting_urlbr).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setting_ip).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_port).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_hostMisMode).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_scanip).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_scanport).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_isSsl).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ll_setting_url).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_urlbr).setVisibility(View.GONE);
            findViewById(R.id.ll_setting_ip).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setting_port).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setting_isSsl).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_setting_hostMisMode).setVisibility(View.VISIBLE);
            // With isHttps false and hostMisMode true, IP, port, SSL and MIS-mode stay visible and
            // both scan rows are hidden. With hostMisMode false, the scan rows are shown as well.
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                findViewById(R.id.ll_setting_scanip).setVisibility(View.GONE);
                findViewById(R.id.ll_setting_scanport).setVisibility(View.GONE);
            } else {
                findViewById(R.id.ll_setting_scanip).setVisibility(View.VISIBLE);
                findViewById(R.id.ll_setting_scanport).setVisibility(View.VISIBLE);
            }
        }
    }

    private void initListener() {
        // Both flags false means afterTextChanged skips its restore branch and saves the field's
        // text under the key on every change.
        et_setting_ip.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_ip, "hostIp"));
        et_setting_port.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_port, "hostPort"));
        et_setting_scanip.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_scanip, "hostScanIp"));
        et_setting_scanport.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_scanport, "hostScanPort"));
        et_setting_timeout.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_timeout, "timeOut"));
        et_setting_tpdu.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_tpdu, "bankTpdu"));
        et_setting_mistpdu.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_mistpdu, "misTpdu"));
        et_setting_bmptpdu.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_bmptpdu, "bmpTpdu"));
        et_setting_wxtpdu.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_wxtpdu, "wechatTpdu"));
        et_setting_alitpdu.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_alitpdu, "alipayTpdu"));
        et_setting_unitpdu.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_unitpdu, "unionTpdu"));
        et_setting_url.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_url, "url"));
        et_setting_urlbr.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_urlbr, "brurl"));
        et_setting_precard_url.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_precard_url, "precardUrl"));

        sslSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean("isSsl", isChecked);
            }
        });

        // Persists before calling updateView, because updateView reads the flag back from
        // ParamsUtil. Swapped, the layout would match the previous state.
        channelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean("isHttps", isChecked);
                updateView();
            }
        });

        isHeaderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean("isHeader", isChecked);
            }
        });

        hostMisMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean("hostMisMode", isChecked);
                updateView();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only the title bar's back arrow is routed here, and it acts like the system back key.
        switch (v.getId()) {
            case R.id.im_left://返回
                onBackPressed();
                break;
        }
    }

    /**
     * Saves one EditText to one parameter key as the user types. If isHasTrans or isHasReverse is
     * set, it instead undoes any edit that differs, ignoring case, from the text captured before
     * the first change, and shows a toast.
     */
    private class CustomTextWatcher implements TextWatcher {
        /**
         * Holds the text seen before the first edit. It is not refreshed afterwards, because save
         * stays true.
         */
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
            // Captures only once. Loaded 5000, then typed 50001, then 500: oldStr stays 5000.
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
            // After an edit is undone, setText runs this method again. That time the text equals
            // oldStr, so it falls through and saves oldStr unchanged.
            if (isHasTrans || isHasReverse) {
                if (!s.toString().equalsIgnoreCase(oldStr)) {
                    editText.setText(oldStr);
                    editText.setSelection(editText.length());
                    ToastUtils.show(SettingCommActivity.this, "请结算");
                    return;
                }
            }
            // Stored exactly as entered, with no trimming or validation; a cleared field is saved
            // as an empty string.
            ParamsUtil.setString(key, s.toString());
        }


    }
}
