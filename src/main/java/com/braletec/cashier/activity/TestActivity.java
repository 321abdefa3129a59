/*
 * Runs a test sale as an ordered series of TransBaseActivity steps. initDataBeforeSteps reads the
 * amount and session id from the launching Intent. The first step refuses the sale when the
 * stored-record count has reached MAX_TRANS_COUNT, and otherwise prepares pubBean as a SALE. The
 * second step opens SeekCardActivity for a contactless-only read with request code 0.
 * onActivityResult copies the card fields into pubBean on success, and otherwise shows a cancel
 * toast and finishes with RESULT_CANCELED.
 */
package com.braletec.cashier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.SeekCardActivity;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

public class TestActivity extends TransBaseActivity {
    private static int RESCODE_PAY_BANKCARD = 1;
    private static int RESCODE_PAY_SCAN = 2;
    private static int RESCODE_INPUT_AMOUNT;

    private String amount;
    private String sessionId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        // Both extras come back null if the launcher did not supply them.
        amount = getIntent().getStringExtra("amount");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d(TAG + ": amount:" + amount + ", sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Example: with the first-run limit of 1000 and 1000 stored records, 1000 <= 1000
                // holds, so the sale is refused. The return then skips initPubBean.
                if (ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT) <= WaterDb.getWaterCount()) {
                    ToastUtils.show(TestActivity.this, "交易流水已满，请先结算");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SALE);
                // The session id is copied only when it was supplied, so pubBean keeps whatever
                // initPubBean set in all other cases.
                if (sessionId != null) {
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                //刷卡
                CardBean cardBean = new CardBean();
                // Only RF is enabled, so SeekCardActivity is asked for a contactless card alone.
                cardBean.setSupportMag(false);
                cardBean.setSupportIc(false);
                cardBean.setSupportRF(true);
                Intent intent = new Intent(TestActivity.this, SeekCardActivity.class);
                intent.putExtra("CARDBEAN", cardBean);
                // Request code 0 is the value onActivityResult checks for.
                startActivity(intent, 0);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 0){
            if(resultCode == Activity.RESULT_OK){
                CardBean cardBean = (CardBean)intent.getSerializableExtra("CARDBEAN");
                // If the result is OK but carries no CardBean, pubBean is left unchanged and the
                // activity stays open.
                if(cardBean!=null) {
                    pubBean.setPan(cardBean.getPan());
                    pubBean.setExpDate(cardBean.getExpDate());
                    pubBean.setTrackData1(cardBean.getTk1());
                    pubBean.setTrackData2(cardBean.getTk2());
                    pubBean.setTrackData3(cardBean.getTk3());
                    pubBean.setCardInputMode(cardBean.getMod());
                }
            }else{
                // Any result other than RESULT_OK, including a plain back press, counts as a user
                // cancel and ends this flow.
                ToastUtils.show(TestActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
            }
        }
    }
}
