/*
 * Runs a void or refund that was requested with an amount, a session and original-transaction
 * identifiers in the launching Intent. Three steps are queued in order. The first refuses when the
 * stored record count has reached the configured maximum, and otherwise prepares pubBean as a
 * REFUND. The second launches ChoseRefundActivity to pick the kind of reversal. The third maps
 * that kind, plus the bank app type and the pinpad and code-channel settings, to a concrete void
 * or refund screen. refundType is shared state: onActivityResult fills it from the chooser's reply
 * and the third step reads it, so the chooser must answer before dispatch.
 */
package com.braletec.cashier.activity.trans;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcRefundActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcVoidActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanRefundActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanRefundActivity;
import com.braletec.cashier.activity.trans.common.ChoseRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosScanPayRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosVoidActivity;
import com.braletec.cashier.activity.trans.heb.HBScanPayRefundActivity;
import com.braletec.cashier.activity.trans.mis.MisRefundActivity;
import com.braletec.cashier.activity.trans.mis.MisVoidActivity;
import com.braletec.cashier.activity.trans.misb.MisbRefundActivity;
import com.braletec.cashier.activity.trans.misb.MisbVoidActivity;
import com.braletec.cashier.activity.trans.precard.PreRefundActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoRefundActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoVoidActivity;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * 退货页
 */
public class CancleActivity extends TransBaseActivity {
    /**
     * Request codes passed to startActivity and matched in onActivityResult. Each group of
     * reversal screens has its own code, so a reply can be told apart from the chooser's.
     */
    private static int RESCODE_PAY_VOID = 1;
    private static int RESCODE_PAY_REFUND = 2;
    private static int RESCODE_PAY_SCAN = 3; // 扫码退货
    private static int RESCODE_PAY_HEBSCAN = 4; // 扫码退货
    private static int RESCODE_PAY_PRECARD = 5; // 预授权退货
    private static int RESCODE_PAY_CASH = 6; // 现金退货
    private static int RESCODE_PAY_PROMOTION_VOID = 7; //商户代金券撤销
    private static int RESCODE_PAY_PROMOTION_REFUND = 8; //商户代金券退货
    /**
     * Identifies the chooser's reply. It is the only code that sets refundType rather than
     * replacing pubBean.
     */
    private static int RESCODE_CHOSE_REFUND = 0;
    /**
     * Copied from the launching Intent, and any of them may be null. The dispatcher forwards each
     * one only when StringUtils.isEmpty reports it non-empty.
     */
    private String amount, orgTraceNo, orgRefNo, orgOrderNo, orgBmpTrace, sessionId;
    /**
     * Picks the branch: 0 is void, 1 card refund, 2 and 3 scan-code refunds, 4 pre-authorization
     * refund, and any other value cancels. As an int field it starts at 0, so until the chooser
     * answers it reads as void.
     */
    private int refundType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Calls super first, then reads the extras, which are only logged here and are used later by
     * the steps.
     */
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // The amount and order number arrive under "amt" and "orderNo". They are forwarded under
        // the same keys, so downstream screens read them by the same names.
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        orgTraceNo = getIntent().getStringExtra("orgTraceNo");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        orgOrderNo = getIntent().getStringExtra("orderNo");
        orgBmpTrace = getIntent().getStringExtra("orgBmpTrace");
        // 日志
        LoggerUtils.d(TAG + ": amount:" + amount + ", sessionId:"
                + sessionId);
        LoggerUtils.d(TAG + ": orgTraceNo:" + orgTraceNo+ ", orgRefNo:"
                + orgRefNo+ ", orgOrderNo:"
                + orgOrderNo);



    }



    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Example: with a maximum of 500 and 500 stored records, 500 <= 500, so the flow
                // is cancelled with a prompt to settle first. At 499 stored records it proceeds.
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                int count = WaterDb.getWaterCount();
                if (maxCount <= count) {
                    ToastUtils.show(CancleActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                } else {
                    // After initPubBean, pubBean is typed as REFUND. sessionId is applied only
                    // when the Intent carried one; otherwise pubBean keeps what initPubBean gave
                    // it.
                    initPubBean();
                    pubBean.setTransType(AppConstant.TransType.REFUND);
                    if (sessionId != null) {
                        pubBean.setSessionId(sessionId);
                    }
                }
            }
        });
        //选择退货类型
        addStep(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(CancleActivity.this, ChoseRefundActivity.class);
                // Uses RESCODE_CHOSE_REFUND, so onActivityResult stores the chosen REFUNDTYPE; any
                // reply other than RESULT_OK cancels the whole flow.
                startActivity(intent, RESCODE_CHOSE_REFUND);
            }
        });
        //根据不同的退货类型执行相应操作
        addStep(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;
                // Each branch builds one Intent, adds "isThirdInvoke" and the non-empty
                // identifiers it needs, and starts it under that branch's request code.
                switch (refundType) {
                    case 0: {
                        // 撤销
                        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                            // Only bank app type 3 consults the pinpad interface, read with a
                            // default of 0. Normal COM or USB goes to MisbVoidActivity. Otherwise
                            // Bluetooth selects ComPos, BMPC MQTT selects Bmpc with paymode "1",
                            // and any other value selects Mis.
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_NOMAL_COM
                                    && ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                    intent = new Intent(CancleActivity.this, ComPosVoidActivity.class);
                                    LoggerUtils.d(TAG + ": run ComPosVoidActivity");
                                } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {//BMPC
                                    intent = new Intent(CancleActivity.this, BmpcVoidActivity.class);
                                    intent.putExtra("paymode", "1");
                                    LoggerUtils.d(TAG + ": run BmpcVoidActivity");
                                } else {
                                    intent = new Intent(CancleActivity.this, MisVoidActivity.class);
                                    LoggerUtils.d(TAG + ": run MisVoidActivity");
                                }
                            } else {//BMP
                                intent = new Intent(CancleActivity.this, MisbVoidActivity.class);
                                LoggerUtils.d(TAG + ": run MisbVoidActivity");
                            }
                        } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                            intent = new Intent(CancleActivity.this, AutoVoidActivity.class);
                            LoggerUtils.d(TAG + ": run AutoVoidActivity");
                        } else {
                            // A bank app type other than 3 or 4 ends the screen with plain
                            // finish(), passing no result code, unlike the default branch. The
                            // return keeps the null intent from being used.
                            finish();
                            return;
                        }
                        intent.putExtra("isThirdInvoke", "1"); //标记第三方接入
                        // An empty identifier is left out entirely rather than sent as an empty
                        // string. This void branch is the only one that also forwards orgBmpTrace.
                        if (!StringUtils.isEmpty(amount)) {
                            intent.putExtra("amt", amount);
                        }
                        if (!StringUtils.isEmpty(sessionId)) {
                            intent.putExtra("sessionId", sessionId);
                        }
                        if (!StringUtils.isEmpty(orgTraceNo)) {
                            intent.putExtra("orgTraceNo", orgTraceNo);
                        }
                        if (!StringUtils.isEmpty(orgRefNo)) {
                            intent.putExtra("orgRefNo", orgRefNo);
                        }
                        if (!StringUtils.isEmpty(orgBmpTrace)) {
                            intent.putExtra("orgBmpTrace", orgBmpTrace);
                        }
                        startActivity(intent, RESCODE_PAY_VOID);
                        break;
                    }
                    case 1: {
                        // 退货
                        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                            // Same routing as the void branch, but with the refund screens; the
                            // Bmpc screen again gets paymode "1".
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_NOMAL_COM
                                    && ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) != AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                    intent = new Intent(CancleActivity.this, ComPosRefundActivity.class);
                                } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {//BMPC
                                    intent = new Intent(CancleActivity.this, BmpcRefundActivity.class);
                                    intent.putExtra("paymode", "1");
                                } else {
                                    intent = new Intent(CancleActivity.this, MisRefundActivity.class);
                                }
                            } else {//BMP
                                intent = new Intent(CancleActivity.this, MisbRefundActivity.class);
                            }
                        } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                            intent = new Intent(CancleActivity.this, AutoRefundActivity.class);
                        } else {
                            finish();
                            return;
                        }
                        intent.putExtra("isThirdInvoke", "1"); //标记第三方接入
                        if (!StringUtils.isEmpty(amount)) {
                            intent.putExtra("amt", amount);
                        }
                        if (!StringUtils.isEmpty(sessionId)) {
                            intent.putExtra("sessionId", sessionId);
                        }
                        if (!StringUtils.isEmpty(orgTraceNo)) {
                            intent.putExtra("orgTraceNo", orgTraceNo);
                        }
                        // The card refund forwards the trace and reference numbers but not
                        // orgBmpTrace.
                        if (!StringUtils.isEmpty(orgRefNo)) {
                            intent.putExtra("orgRefNo", orgRefNo);
                        }
                        startActivity(intent, RESCODE_PAY_REFUND);
                        break;
                    }
                    case 2: {//扫码退货
                        // The code channel, read with a default of 1, decides first: MIS goes to
                        // BmpScanRefundActivity, and cloud pay goes to Bmpc with paymode "2". Only
                        // other channels fall back to the bank app type. Type 3 tests only for
                        // Bluetooth and BMPC MQTT, with no COM/USB check, type 4 uses BmpScan, and
                        // any other type finishes.
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL,
                                1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                            intent = new Intent(CancleActivity.this, BmpScanRefundActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1)
                                == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                            intent = new Intent(CancleActivity.this, BmpcRefundActivity.class);
                            intent.putExtra("paymode", "2");
                        } else {
                            if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                                if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                    intent = new Intent(CancleActivity.this, ComPosScanPayRefundActivity.class);
                                } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {//BMPC
                                    intent = new Intent(CancleActivity.this, BmpcRefundActivity.class);
                                    intent.putExtra("paymode", "2");
                                } else {
                                    intent = new Intent(CancleActivity.this, BmpScanRefundActivity.class);
                                }
                            } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                                intent = new Intent(CancleActivity.this, BmpScanRefundActivity.class);
                            } else {
                                finish();
                                return;
                            }
                        }
                        intent.putExtra("isThirdInvoke", "1"); //标记第三方接入
                        if (!StringUtils.isEmpty(amount)) {
                            intent.putExtra("amt", amount);
                        }
                        if (!StringUtils.isEmpty(sessionId)) {
                            intent.putExtra("sessionId", sessionId);
                        }
                        // Scan refunds identify the original by order number rather than by the
                        // trace and reference numbers used for card reversals.
                        if (!StringUtils.isEmpty(orgOrderNo)) {
                            intent.putExtra("orderNo", orgOrderNo);
                        }
                        startActivity(intent, RESCODE_PAY_SCAN);
                        break;
                    }
                    case 3: {//扫码退货
                        // Bank app type 2 selects HBScanPayRefundActivity, and every other type
                        // selects HbBmpScanRefundActivity. This branch therefore never ends early
                        // and always has a non-null intent.
                        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 2) {
                            intent = new Intent(CancleActivity.this, HBScanPayRefundActivity.class);
                            LoggerUtils.d(TAG + ": run HBScanPayRefundActivity");
                        } else {
                            intent = new Intent(CancleActivity.this, HbBmpScanRefundActivity.class);
                            LoggerUtils.d(TAG + ": run HbBmpScanRefundActivity");
                        }
                        intent.putExtra("isThirdInvoke", "1"); //标记第三方接入
                        if (!StringUtils.isEmpty(amount)) {
                            intent.putExtra("amt", amount);
                        }
                        if (!StringUtils.isEmpty(sessionId)) {
                            intent.putExtra("sessionId", sessionId);
                        }
                        if (!StringUtils.isEmpty(orgOrderNo)) {
                            intent.putExtra("orderNo", orgOrderNo);
                        }
                        startActivity(intent, RESCODE_PAY_HEBSCAN);
                        break;
                    }
                    case 4: {//预授权退货
                        // Pre-authorization refund ignores the bank app type and interface
                        // settings and always opens PreRefundActivity. Like case 1, it forwards
                        // the trace and reference numbers.
                        intent = new Intent(CancleActivity.this, PreRefundActivity.class);
                        LoggerUtils.d(TAG + ": run PreRefundActivity");
                        intent.putExtra("isThirdInvoke", "1"); //标记第三方接入
                        if (!StringUtils.isEmpty(amount)) {
                            intent.putExtra("amt", amount);
                        }
                        if (!StringUtils.isEmpty(sessionId)) {
                            intent.putExtra("sessionId", sessionId);
                        }
                        if (!StringUtils.isEmpty(orgTraceNo)) {
                            intent.putExtra("orgTraceNo", orgTraceNo);
                        }
                        if (!StringUtils.isEmpty(orgRefNo)) {
                            intent.putExtra("orgRefNo", orgRefNo);
                        }
                        startActivity(intent, RESCODE_PAY_PRECARD);
                        break;
                    }
                    default:
                        // Reached for any refundType outside 0–4, for example -1 when the
                        // chooser's reply lacked REFUNDTYPE.
                        finish(RESULT_CANCELED);
                        break;
                }
            }
        });
    }

    /**
     * Calls super first, then acts only on the chooser's code and the listed reversal codes;
     * replies under any other request code are passed to super only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RESCODE_CHOSE_REFUND) {
            if (resultCode == RESULT_OK) {
                // Reading with a default of -1 means a reply without REFUNDTYPE reaches the
                // dispatcher's default branch and cancels, rather than running as a void.
                refundType = intent.getIntExtra("REFUNDTYPE", -1);
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_PAY_VOID || requestCode == RESCODE_PAY_REFUND || requestCode == RESCODE_PAY_SCAN
                || requestCode == RESCODE_PAY_HEBSCAN || requestCode == RESCODE_PAY_PROMOTION_VOID
                || requestCode == RESCODE_PAY_PROMOTION_REFUND || requestCode == RESCODE_PAY_PRECARD
                || requestCode == RESCODE_PAY_CASH) {// 退货、撤销返回
            // The launched screen's PubBean replaces this activity's own, so that screen's outcome
            // becomes this screen's state. On RESULT_OK nothing further happens here.
            pubBean = (PubBean) intent.getSerializableExtra("PUBBEAN");
            if (resultCode != RESULT_OK) {// 失败则提示并结束
                // The failure prompt shows whatever text the returned bean holds in field44.
                ToastUtils.show(this, pubBean.getField44());
                finish(RESULT_CANCELED);
            }
        }
    }
}
