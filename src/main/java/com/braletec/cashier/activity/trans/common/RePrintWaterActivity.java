/*
 * Reprints the receipt for one stored transaction. The invoice to look up comes from the checkNo
 * extra in initDataBeforeSteps. Three steps then run in order: prepare the shared pubBean, fill it
 * from the matching record, and hand it to PrinterActivity marked as a reprint. Returning from the
 * printer finishes the activity with RESULT_OK.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

public class RePrintWaterActivity extends TransBaseActivity {
    private static int RESCODE_INPUT_AMOUNT;
    private static int RESCODE_PAY_BANKCARD = 1;
    private static int RESCODE_PAY_SCAN = 2;
    private static int RESCODE_PRINT_WATER = 3;
    /**
     * Invoice number from the checkNo extra; when empty or null, the lookup falls back to
     * findLastSuccWater.
     */
    private String invoice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        invoice = getIntent().getStringExtra("checkNo");
        LoggerUtils.d(TAG + "invoice:" + invoice);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // pubBean has to be initialized here because the next step copies the record into
                // it.
                initPubBean();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    Water water;
                    if (StringUtils.isEmpty(invoice)) {
                        water = findLastSuccWater();
                    } else {
                        water = findWaterByInvoice(invoice);
                    }
                    // On success pubBean carries response code "00" and a message in field44. When
                    // nothing is found, or the lookup throws, a toast is shown, field44 records
                    // the reason and the activity finishes cancelled.
                    if (water != null) {
                        waterToPubBean(water, pubBean);
                        pubBean.setResCode("00");
                        pubBean.setField44("交易获取成功");

                    } else {
                        ToastUtils.show(RePrintWaterActivity.this, "无此交易记录！");
                        pubBean.setField44("无此交易记录");

                        finish(RESULT_CANCELED);
                    }

                } catch (Exception e) {
                    ToastUtils.show(RePrintWaterActivity.this, "获取交易记录失败！");
                    pubBean.setField44("获取交易记录失败");

                    finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                PrinterBean bean = new PrinterBean();
                bean.setPubBean(pubBean);
                bean.setReprint(true);
                bean.setPrintType(8);
                // The copy count comes from the print_num setting and defaults to 2 when that
                // setting is unset.
                bean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                Intent intent = new Intent(RePrintWaterActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", bean);
                startActivity(intent, RESCODE_PRINT_WATER);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the printer, success or not, ends the activity with RESULT_OK.
        if (requestCode == RESCODE_PRINT_WATER) {
            finish(RESULT_OK);
        }
    }
}
