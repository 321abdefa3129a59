/*
 * Collects a transaction amount on a calculator-style view and returns it in cents inside the
 * AmountBean under the AMOUNTBEAN key. onCreate reads the bean first, or creates an empty one when
 * it is absent, because initView uses its timeout, title, preset amount and limits. Pressing next
 * runs checkAmt, converts the text to a long and finishes with RESULT_OK. A failed check only
 * shows a toast and leaves the screen open.
 */
package com.braletec.cashier.activity.trans.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.view.Calculater;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.math.BigDecimal;

/**
 * 输入金额页面
 */
public class InputAmountActivity extends TransBaseActivity {
    private AmountBean amountBean;
    private Calculater calculater; //输入组件
    private Button bu_input_next; // 确定按钮

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_amount);
        initData();
        initView();

    }

    private void initData() {
        amountBean = (AmountBean) this.getIntent().getSerializableExtra("AMOUNTBEAN");
        if (amountBean == null) {
            amountBean = new AmountBean();
        }
    }

    private void initView() {
        setTimeOut(amountBean.getTimeOut());
        View title_bar = findViewById(R.id.title_bar);
        if (StringUtils.isEmpty(amountBean.getTitle()))
            ((TextView) title_bar.findViewById(R.id.tv_title)).setText("输入金额");
        else
            ((TextView) title_bar.findViewById(R.id.tv_title)).setText(amountBean.getTitle());
        title_bar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputAmountActivity.this.onBackPressed();
            }
        });

        calculater = (Calculater) findViewById(R.id.input_calculater);
        // A preset amount above zero is shown formatted, and only in that case can the bean lock
        // the field against editing.
        if (amountBean.getAmount() > 0) {
            calculater.setText(FormatUtils.formatAmount(String.valueOf(amountBean.getAmount())));
            calculater.setEnabled(amountBean.getModifiable());
        }
        bu_input_next = (Button) findViewById(R.id.bu_input_next);

        bu_input_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!checkAmt()) return;
                // Dropping the decimal point turns two-decimal text into cents, and Long.valueOf
                // discards the zero prefix again, e.g. "12.50" becomes "00000000000012 50" without
                // the space and then 1250.
                String money = "000000000000" + calculater.getText().toString().replace(".", "");
                amountBean.setAmount(Long.valueOf(money));

                // 把结果返回给上层，并关闭本界面
                Intent intent = new Intent();
                intent.putExtra("AMOUNTBEAN", amountBean);

                InputAmountActivity.this.finish(Activity.RESULT_OK, intent.getExtras());

            }
        });
    }

    // check 输入金额
    private boolean checkAmt() {
        try {
            // setScale(2) without a rounding mode throws when the text has more than two decimals,
            // and empty or non-numeric text throws in the constructor. Both cases reach the catch
            // and reject the input.
            BigDecimal bigDecimal = new BigDecimal(calculater.getText()).setScale(2);
            // The maximum is held in cents and read as a two-decimal value, e.g. 100000 compares
            // as 1000.00.
            if (bigDecimal.compareTo(BigDecimal.valueOf(amountBean.getMaxAmount(), 2)) > 0) {
                ToastUtils.show(InputAmountActivity.this, "金额超限！");
                return false;
            }
            // The minimum is compared in cents, so with a minimum of 1 an entry of 0.00 is
            // refused.
            if (bigDecimal.multiply(new BigDecimal("100")).longValue() < amountBean.getMinAmount()) {
                ToastUtils.show(InputAmountActivity.this, "请输入金额！");
                return false;
            }
            return true;
        } catch (Exception e) {
            ToastUtils.show(InputAmountActivity.this, "请输入金额！");
            return false;
        }
    }

    @Override
    protected void addTxnSteps() {


    }
}
