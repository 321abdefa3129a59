/*
 * Collects a face-recognition result for a face sale through steps registered in order. The first
 * step creates pubBean as FACE_SALE. The amount is then taken from the launch extra or entered by
 * the cashier. An external face-detection activity is launched, and onActivityResult stores the
 * picture and result it returns. The last step hands amount, session ID, face data and pubBean
 * back to the caller.
 */
package com.braletec.cashier.activity.trans.face;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadFaceActivity extends TransBaseActivity {
    /**
     * Request codes for amount entry and the face-detection activity.
     */
    private static int RESCODE_INPUT_AMOUNT = 0;
    private static int RESCODE_TRANS_DOING = 1;

    private String amount;
    private String sessionId;
    /**
     * Filled from the face activity's result and returned by the last step.
     */
    private String picBase64;
    private String bioResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.FACE_SALE);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                if (amount != null) {
                    // An amt extra is parsed as a long, so "100" gives 100. Without one,
                    // InputAmountActivity is shown and onActivityResult stores the entered amount.
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(ReadFaceActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    ReadFaceActivity.this.startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Targets the face-detection activity by explicit component. resolveActivity
                // checks that it exists, so an absent app ends in a toast and RESULT_CANCELED
                // instead of a launch attempt.
                ComponentName cn = new ComponentName("com.abc.facedect", "com.abc.facedect.MainActivity");
                intent.setComponent(cn);
                if (getPackageManager().resolveActivity(intent, 0) != null) {
                    //构造数据
                    Bundle bundle = new Bundle();
                    bundle.putString("appName", "测试应用");
                    bundle.putString("transId", "刷脸消费");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Only the amount, in pubBean's field format, goes into transData.
                        jsonObject.put("amt", pubBean.getAmountField());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "start face :" + jsonObject.toString());
                    bundle.putString("transData", jsonObject.toString());
                    intent.putExtras(bundle);
                    ReadFaceActivity.this.startActivity(intent, RESCODE_TRANS_DOING);
                } else {
                    ToastUtils.show(ReadFaceActivity.this, "不支持人脸识别");
                    ReadFaceActivity.this.finish(RESULT_CANCELED);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The session ID is added only when it came in; bioResult and picBase64 are those
                // returned by the face activity.
                Bundle mbundle = new Bundle();
                mbundle.putString("amt", pubBean.getAmountField());
                if (sessionId != null) {
                    mbundle.putString("sessionId", sessionId);
                }
                mbundle.putString("bioResult", bioResult);
                mbundle.putString("picBase64", picBase64);
                mbundle.putSerializable("PUBBEAN", pubBean);
                ReadFaceActivity.this.finish(Activity.RESULT_OK, mbundle);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelling amount entry, or a non-OK face result, ends with RESULT_CANCELED; field44
        // holds the reason for face failures.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == Activity.RESULT_OK) {
                AmountBean amountBean = (AmountBean) intent.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_DOING) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    // The face activity returns the picture and result under pic and bio_rslt.
                    // Logs record only whether each is present, never the contents.
                    picBase64 = intent.getStringExtra("pic");
                    bioResult = intent.getStringExtra("bio_rslt");
                    Log.d(TAG, "picBase64:" + (picBase64 != null ? "***" : null));
                    Log.d(TAG, "bioResult:" + (bioResult != null ? "***" : null));
                } else {
                    pubBean.setField44("返回数据有误");
                    ToastUtils.show(this, pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            } else {
                pubBean.setField44("人脸识别失败");
                ToastUtils.show(this, pubBean.getField44());
                finish(RESULT_CANCELED);
            }
        }
    }


}
