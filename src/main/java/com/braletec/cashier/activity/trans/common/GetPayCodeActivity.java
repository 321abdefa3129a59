/*
 * Reads a text value, such as a payment code, from the keyboard, the Enter key or a camera scan,
 * driven by a TextMsgBean passed under the "TEXTMSGBEAN" extra. On success it returns the same
 * bean, with its content set, under that key via finish(RESULT_OK, extras). If the bean is
 * missing, the screen cancels at once. Every text change passes through a watcher that strips
 * certain punctuation and line breaks and clears over-long input. The three exits check different
 * things: the OK button checks emptiness, Enter checks the min/max range, and scanner auto-return
 * checks only the filtered result.
 */
package com.braletec.cashier.activity.trans.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.device.CameraScanner;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.zxing.listener.ScanerCallBack;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

public class GetPayCodeActivity extends TransBaseActivity {

    /**
     * Carries the screen's settings (title, tips, lengths, flags) in and the entered content back
     * out; it is changed in place and returned.
     */
    private TextMsgBean textMsgBean;

    private TextView tv_input_tip;
    private TextView tv_input_errmsg;
    private EditText et_input_content;
    private ImageView tv_input_scaner;
    private Button bu_input_cancle;
    private Button bu_input_ok;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_text);
        // Everything below reads the bean, so a missing extra must end the screen before any view
        // is set up.
        textMsgBean = (TextMsgBean) getIntent().getSerializableExtra("TEXTMSGBEAN");
        if (textMsgBean == null) {
            finish(RESULT_CANCELED);
            return;
        }
        initViews();
        initData();
        initListener();
        // Scanning starts only after the listeners exist, so scanned text goes through the same
        // filtering watcher as typed text.
        if (textMsgBean.isAutoScan()) scan();
    }

    private void initViews() {
        View title = findViewById(R.id.title_bar);
        ((TextView) title.findViewById(R.id.tv_title)).setText(textMsgBean.getTitle());
        title.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tv_input_tip = findViewById(R.id.tv_input_tip);
        tv_input_errmsg = findViewById(R.id.tv_input_errmsg);
        et_input_content = findViewById(R.id.et_input_content);
        tv_input_scaner = findViewById(R.id.tv_input_scaner);
        bu_input_cancle = findViewById(R.id.bu_input_cancle);
        bu_input_ok = findViewById(R.id.bu_input_ok);
    }

    private void initData() {
        tv_input_tip.setText(textMsgBean.getTips());
    }

    private void initListener() {
        et_input_content.addTextChangedListener(new TextWatcher() {
            // Holds the text as of onTextChanged, which equals the unfiltered text in
            // afterTextChanged; comparing the two shows whether the filter removed anything.
            String oldStr;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                oldStr = charSequence.toString();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String str = editable.toString();
                char[] chars = {'(', ')', '#', '%', '*', '!', '@', '$', '^', '&', '\n', '\r'};
                // For example, "12#3\n" becomes "123".
                for (int i = 0; i < chars.length; i++) str = str.replace(String.valueOf(chars[i]), "");

                // setText re-enters the watcher, but on that pass nothing is left to strip and the
                // strings match, so the recursion stops after one round.
                if (!oldStr.equals(str)) {
                    et_input_content.setText(str);
                    et_input_content.setSelection(et_input_content.getText().length());
                    et_input_content.requestFocus();
                }

                // A max length of zero or less means no upper limit. With max 10, an 11-character
                // entry is wiped and the error is shown.
                if (textMsgBean.getMaxLenth() <= 0) return;
                if (str.length() > textMsgBean.getMaxLenth()) {
                    et_input_content.setText("");
                    tv_input_errmsg.setText("长度错误，请重新输入！");
                }
            }
        });

        // On any focus change, including loss, the cursor moves to the end and focus is requested
        // back, so the field keeps holding focus.
        et_input_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                et_input_content.setSelection(et_input_content.getText().length());
                LoggerUtils.d("重新获取焦点:" + et_input_content.requestFocus());
            }
        });

        tv_input_scaner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scan();
            }
        });

        bu_input_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish(RESULT_CANCELED);
            }
        });
        bu_input_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked here; the minimum length is enforced on the Enter key
                // alone.
                if (!textMsgBean.isCanBeNull() && StringUtils.isEmpty(et_input_content.getText().toString())) {
                    ToastUtils.show(GetPayCodeActivity.this, "输入内容不可为空");
                    return;
                }
                textMsgBean.setContent(et_input_content.getText().toString());
                Intent intent = new Intent();
                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                finish(RESULT_OK, intent.getExtras());
            }
        });
    }

    private void scan() {
        // When firmPosType equals CASHIER_VANKE, no camera scan starts and this method does
        // nothing.
        if (ParamsUtil.getInt(AppParam.System.firmPosType) != AppConstant.CASHIER_VANKE) {
            new CameraScanner().startScan(GetPayCodeActivity.this, new ScanerCallBack() {
                @Override
                public void onTimeout() {
                    LoggerUtils.d("scanner timeout");
                }

                @Override
                public void onResult(String result) {
                    LoggerUtils.d("scanner onSuccess: " + result);
                    // The watcher runs during setText, so content is the filtered value and may be
                    // empty if the result was over-long and wiped. The screen returns when that
                    // value is non-empty or when the raw result was already empty. An over-long
                    // scan therefore leaves the screen open with the error shown.
                    et_input_content.setText(result);
                    String content = et_input_content.getText().toString();
                    if (textMsgBean.isAutoReturn() && (!content.isEmpty() || result.isEmpty())) {
                        textMsgBean.setContent(content);
                        Intent intent = new Intent();
                        intent.putExtra("TEXTMSGBEAN", textMsgBean);
                        finish(RESULT_OK, intent.getExtras());
                    }
                }

                @Override
                public void onCancel() {
                    LoggerUtils.d("scanner onCancel :");
                }
            });
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        LoggerUtils.d("event.getkeycode=" + event.getKeyCode());
        // Key code 66 is KEYCODE_ENTER. The action is not checked, and returning true consumes the
        // key so the field never receives it.
        if (event.getKeyCode() == 66) { // enter
            String input = et_input_content.getText().toString();
            // With min 6 and max 20, "12345" is rejected and cleared, while "123456" is returned.
            if ((textMsgBean.getMinLenth() > 0 && input.length() < textMsgBean.getMinLenth()) ||
                    (textMsgBean.getMaxLenth() > 0 && input.length() > textMsgBean.getMaxLenth())) {
                tv_input_errmsg.setText("长度错误，请重新输入！");
                et_input_content.setText("");
            } else {
                textMsgBean.setContent(input);
                Intent intent = new Intent();
                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                finish(RESULT_OK, intent.getExtras());
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * This screen adds no transaction steps.
     */
    @Override
    protected void addTxnSteps() {
        return;
    }
}
