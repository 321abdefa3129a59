/*
 * Scans a code with the camera and returns it to the caller. The TextMsgBean passed in supplies
 * the character set for the scanner and comes back under the same TEXTMSGBEAN extra with the
 * scanned text as its content. A timeout or a cancel ends the activity with RESULT_CANCELED and no
 * data.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.device.CameraScanner;
import com.braletec.cashier.zxing.listener.ScanerCallBack;
import com.braletec.utils.LoggerUtils;

public class ScanCodeActivity extends TransBaseActivity {
    private TextMsgBean textMsgBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        textMsgBean = (TextMsgBean) getIntent().getSerializableExtra("TEXTMSGBEAN");
        // Without the bean there is no character set for the scanner and nowhere to put the
        // result, so the activity ends cancelled.
        if (textMsgBean == null) {
            finish(RESULT_CANCELED);
            return;
        }
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // The scanner decodes using the character set taken from the caller's bean.
                CameraScanner scanner = new CameraScanner(textMsgBean.getCharacterSet());
                scanner.startScan(ScanCodeActivity.this, new ScanerCallBack() {
                    @Override
                    public void onTimeout() {
                        LoggerUtils.d("scanner timeout");
                        finish(RESULT_CANCELED);
                    }

                    @Override
                    public void onResult(String result) {
                        LoggerUtils.d("scanner onSuccess: " + result);
                        textMsgBean.setContent(result);
                        // The bean is wrapped in an Intent only to build the extras Bundle that
                        // finish returns to the caller.
                        Intent intent = new Intent();
                        intent.putExtra("TEXTMSGBEAN", textMsgBean);
                        finish(RESULT_OK, intent.getExtras());
                    }

                    @Override
                    public void onCancel() {
                        LoggerUtils.d("scanner onCancel :");
                        finish(RESULT_CANCELED);
                    }
                });
            }
        });
    }
}
