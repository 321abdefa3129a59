package com.braletec.cashier.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.R;

import java.math.BigDecimal;

/**
 * 金额输入键盘：金额显示 + 数字/小数点/删除/清除键，以元为单位输入
 */
public class Calculater extends LinearLayout implements View.OnClickListener {
    /**
     * 整数部分最多 8 位，即 99999999.99 元（12 位金额域的分值上限 9999999999）
     */
    private static final int MAX_INTEGER_LEN = 8;
    /**
     * 最多两位小数
     */
    private static final int MAX_DECIMAL_LEN = 2;

    private static final int[] DIGIT_KEY_IDS = {
            R.id.calc_key_0, R.id.calc_key_1, R.id.calc_key_2, R.id.calc_key_3, R.id.calc_key_4,
            R.id.calc_key_5, R.id.calc_key_6, R.id.calc_key_7, R.id.calc_key_8, R.id.calc_key_9};

    private TextView tvAmount;
    private StringBuilder input = new StringBuilder();

    public Calculater(Context context) {
        this(context, null);
    }

    public Calculater(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_calculater, this, true);
        tvAmount = findViewById(R.id.calc_tv_amount);
        for (int id : DIGIT_KEY_IDS) {
            findViewById(id).setOnClickListener(this);
        }
        findViewById(R.id.calc_key_point).setOnClickListener(this);
        findViewById(R.id.calc_key_back).setOnClickListener(this);
        findViewById(R.id.calc_key_clear).setOnClickListener(this);
        refresh();
    }

    @Override
    public void onClick(View v) {
        if (!isEnabled()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.calc_key_clear) {
            input.setLength(0);
        } else if (id == R.id.calc_key_back) {
            if (input.length() > 0) {
                input.deleteCharAt(input.length() - 1);
            }
        } else if (id == R.id.calc_key_point) {
            inputPoint();
        } else {
            for (int i = 0; i < DIGIT_KEY_IDS.length; i++) {
                if (id == DIGIT_KEY_IDS[i]) {
                    inputDigit((char) ('0' + i));
                    break;
                }
            }
        }
        refresh();
    }

    private void inputDigit(char digit) {
        int point = input.indexOf(".");
        if (point >= 0) {
            if (input.length() - point - 1 >= MAX_DECIMAL_LEN) {
                return;
            }
        } else {
            // 整数部分不保留前导 0
            if ("0".equals(input.toString())) {
                input.setLength(0);
            }
            if (input.length() >= MAX_INTEGER_LEN) {
                return;
            }
        }
        input.append(digit);
    }

    private void inputPoint() {
        if (input.indexOf(".") >= 0) {
            return;
        }
        if (input.length() == 0) {
            input.append('0');
        }
        input.append('.');
    }

    private void refresh() {
        tvAmount.setText("￥" + (input.length() == 0 ? "0.00" : input.toString()));
    }

    /**
     * 输入的金额（元），固定两位小数，如 "12.30"；未输入时为 "0.00"
     */
    public String getText() {
        if (input.length() == 0) {
            return "0.00";
        }
        return new BigDecimal(input.toString()).setScale(MAX_DECIMAL_LEN).toPlainString();
    }

    /**
     * 设置金额（元），如 "12.34"
     */
    public void setText(String text) {
        input.setLength(0);
        if (text != null) {
            input.append(text);
        }
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int id : DIGIT_KEY_IDS) {
            findViewById(id).setEnabled(enabled);
        }
        findViewById(R.id.calc_key_point).setEnabled(enabled);
        findViewById(R.id.calc_key_back).setEnabled(enabled);
        findViewById(R.id.calc_key_clear).setEnabled(enabled);
    }
}
