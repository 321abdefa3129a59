/*
 * Runs a sale-type payment that another screen starts with an amount, an optional session id and
 * an optional sub_appid. It checks that the local record store still has room, lets the user pick
 * a payment method, then passes the amount to the payment activity that matches the method and the
 * terminal's configured setup. Three steps are registered with the base class, and they share
 * state through pubBean and amountBean. The chooser and every payment activity report back through
 * onActivityResult, which either copies the chosen amount and pay type into pubBean or replaces
 * pubBean with the one the payment activity returns. The routing step reads the pay type stored
 * there.
 */
package com.braletec.cashier.activity.trans;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcSaleActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanPayActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanPayActivity;
import com.braletec.cashier.activity.trans.common.ChosePayActivity;
import com.braletec.cashier.activity.trans.compos.ComPosFaceSaleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosSaleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosScanPayActivity;
import com.braletec.cashier.activity.trans.heb.HBScanPayActivity;
import com.braletec.cashier.activity.trans.mis.MisSaleActivity;
import com.braletec.cashier.activity.trans.misb.MisbSaleActivity;
import com.braletec.cashier.activity.trans.precard.PreSaleActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoSaleActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

public class RechargeActivity extends TransBaseActivity {

    private static int RESCODE_PAY_BANKCARD = 1;
    private static int RESCODE_PAY_SCAN = 2;
    private static int RESCODE_PAY_HEB_SCAN = 3;
    private static int RESCODE_PAY_PRECARD = 4;
    private static int RESCODE_PAY_FACE = 5;
    /**
     * Used as the result code this activity finishes with when a payment activity reports failure,
     * and never as a request code.
     */
    private static int RESCODE_EXCEPTION = 6;
    /**
     * Never assigned, so it keeps the int default 0, and the chooser is started with request code
     * 0, which does not collide with codes 1 to 5.
     */
    private static int RESCODE_INPUT_AMOUNT;
    /**
     * Carries any preset amount into the chooser; after the chooser returns OK it holds the amount
     * and pay type the user picked.
     */
    private AmountBean amountBean;
    private String amount;
    /**
     * Copied into pubBean when non-null but forwarded to payment intents only when non-empty, so
     * an empty string reaches pubBean and no payment intent.
     */
    private String sessionId;
    /**
     * Forwarded only in the scan branch that targets the BMPC MQTT pinpad interface.
     */
    private String sub_appid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        boolean isModifiable = getIntent().getBooleanExtra("isModifiable", false);
        LoggerUtils.d(TAG + ": " + "amount:" + amount + ", sessionId:" + sessionId + ", isModifiable:" + isModifiable);
        sub_appid = getIntent().getStringExtra("sub_appid");
        LoggerUtils.d(TAG + ": " + "sub_appid" + sub_appid);
        amountBean = new AmountBean();
        // When "amt" is missing or empty, amountBean keeps its defaults and isModifiable is
        // ignored, so the chooser gets no preset amount.
        if (!StringUtils.isEmpty(amount)) {
            // "amt" must be a plain integer string such as "1250"; Long.valueOf throws
            // NumberFormatException for values like "12.50" or text.
            amountBean.setAmount(Long.valueOf(amount));
            amountBean.setModifiable(isModifiable);
        }
    }

    @Override
    protected void addTxnSteps() {

        // First step: blocks the sale once the stored record count reaches the configured maximum,
        // for example a maximum of 500 with 500 records stored; with 499 it goes on and creates a
        // fresh pubBean typed as SALE.
        addStep(new Runnable() {
            @Override
            public void run() {
                if (ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT) <= WaterDb.getWaterCount()) {
                    ToastUtils.show(RechargeActivity.this, "交易流水已满，请先结算");
                    // The return after finish skips initialising pubBean for a transaction that is
                    // already cancelled.
                    finish(RESULT_CANCELED);
                    return;
                }
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SALE);
                if (sessionId != null) {
                    pubBean.setSessionId(sessionId);
                }
            }
        });
        // Second step: opens the payment chooser, whose result is handled in onActivityResult
        // under RESCODE_INPUT_AMOUNT.
        addStep(new Runnable() {
            @Override
            public void run() {
                //选择支付方式
                Intent intent = new Intent(RechargeActivity.this, ChosePayActivity.class);
                intent.putExtra("AMOUNTBEAN", amountBean);
                startActivity(intent, RESCODE_INPUT_AMOUNT);
            }
        });
        // Third step: routes on the pay type that onActivityResult copied from the chooser's bean
        // into pubBean.
        addStep(new Runnable() {
            @Override
            public void run() {
                // Pay types other than 0, 1, 5, 7 and 12 match no case, and no payment activity is
                // started.
                int payType = pubBean.getPayType();
                switch (payType) {
                    case 0://银行卡
                        // A bankAppType of 3 selects routing by pinpad interface and 4 selects the
                        // self-service sale; any other value leaves this case without starting
                        // anything.
                        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                            Intent paybankIntent;
                            // COM and USB pinpads share MisbSaleActivity, and an unrecognised
                            // interface value falls through to MisSaleActivity.
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM||
                                    ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                                paybankIntent = new Intent(RechargeActivity.this, MisbSaleActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                paybankIntent = new Intent(RechargeActivity.this, ComPosSaleActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                paybankIntent = new Intent(RechargeActivity.this, BmpcSaleActivity.class);
                                // BmpcSaleActivity is reached from several cases and gets "1" from
                                // the bank-card case, "2" from the scan case and "3" from the face
                                // case.
                                paybankIntent.putExtra("paymode", "1");
                            } else {
                                paybankIntent = new Intent(RechargeActivity.this, MisSaleActivity.class);
                            }
                            //银联刷卡支付
                            paybankIntent.putExtra("amt", String.valueOf(pubBean.getAmount()));
                            if (!StringUtils.isEmpty(sessionId)) {
                                paybankIntent.putExtra("sessionId", sessionId);
                            }
                            startActivity(paybankIntent, RESCODE_PAY_BANKCARD);
                            LoggerUtils.d(TAG + ": " + "run MisSaleActivity");
                        } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                            Intent autoSaleIntent = new Intent(RechargeActivity.this, AutoSaleActivity.class);
                            autoSaleIntent.putExtra("amt", String.valueOf(pubBean.getAmount()));
                            if (!StringUtils.isEmpty(sessionId)) {
                                autoSaleIntent.putExtra("sessionId", sessionId);
                            }
                            startActivity(autoSaleIntent, RESCODE_PAY_BANKCARD);
                            LoggerUtils.d(TAG + ": " + "run AutoSaleActivity");
                        }
                        break;
                    case 1://扫码支付
                        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                            Intent paywxIntent;
                            // The code channel is checked before the pinpad interface, so a MIS or
                            // cloud-pay channel wins even with a Bluetooth or MQTT pinpad; only
                            // other channels reach the pinpad checks, and the final fallback is
                            // BmpScanPayActivity.
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 0) == AppConstant.CODEPAY_CHANNEL_MIS) {
                                //              MIS扫码
                                paywxIntent = new Intent(RechargeActivity.this, BmpScanPayActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 0) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                                //              MIS刷卡扫码
                                paywxIntent = new Intent(RechargeActivity.this, BmpcSaleActivity.class);
                                paywxIntent.putExtra("paymode", "2");
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                //              MIS刷卡扫码Pos
                                paywxIntent = new Intent(RechargeActivity.this, ComPosScanPayActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                //              MIS刷卡扫码Comps
                                paywxIntent = new Intent(RechargeActivity.this, BmpcSaleActivity.class);
                                paywxIntent.putExtra("paymode", "2");
                                // The only branch that passes sub_appid on, and only when it is
                                // non-empty.
                                if (!StringUtils.isEmpty(sub_appid)) {
                                    paywxIntent.putExtra("sub_appid", sub_appid);
                                }
                            } else {
                                //              CSB扫码
                                paywxIntent = new Intent(RechargeActivity.this, BmpScanPayActivity.class);
                            }
                            paywxIntent.putExtra("amt", String.valueOf(pubBean.getAmount()));
                            if (!StringUtils.isEmpty(sessionId)) {
                                paywxIntent.putExtra("sessionId", sessionId);
                            }
                            startActivity(paywxIntent, RESCODE_PAY_SCAN);
                        } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                            // With bankAppType 4 scan payment always goes to BmpScanPayActivity;
                            // values other than 3 and 4 start nothing in this case.
                            Intent bmpIntent = new Intent(RechargeActivity.this, BmpScanPayActivity.class);
                            bmpIntent.putExtra("amt", String.valueOf(pubBean.getAmount()));
                            if (!StringUtils.isEmpty(sessionId)) {
                                bmpIntent.putExtra("sessionId", sessionId);
                            }
                            startActivity(bmpIntent, RESCODE_PAY_SCAN);
                        }
                        break;
                    case 7://和包支付
                        // Only bankAppType 2 uses HBScanPayActivity; every other value, including
                        // 3 and 4, uses HbBmpScanPayActivity.
                        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 2) {
                            Intent hebwxIntent = new Intent(RechargeActivity.this, HBScanPayActivity.class);
                            hebwxIntent.putExtra("amt", String.valueOf(pubBean.getAmount()));
                            if (!StringUtils.isEmpty(sessionId)) {
                                hebwxIntent.putExtra("sessionId", sessionId);
                            }
                            startActivity(hebwxIntent, RESCODE_PAY_HEB_SCAN);
                        } else {
                            Intent hebscanwxIntent = new Intent(RechargeActivity.this, HbBmpScanPayActivity.class);
                            hebscanwxIntent.putExtra("amt", String.valueOf(pubBean.getAmount()));
                            if (!StringUtils.isEmpty(sessionId)) {
                                hebscanwxIntent.putExtra("sessionId", sessionId);
                            }
                            startActivity(hebscanwxIntent, RESCODE_PAY_HEB_SCAN);
                        }
                        break;
                    case 5://预制卡
                        // Unlike the other cases, the pre-made card sale does not depend on
                        // bankAppType.
                        Intent precardIntent = new Intent(RechargeActivity.this, PreSaleActivity.class);
                        //预制卡支付
                        precardIntent.putExtra("amt", String.valueOf(pubBean.getAmount()));
                        if (!StringUtils.isEmpty(sessionId)) {
                            precardIntent.putExtra("sessionId", sessionId);
                        }
                        startActivity(precardIntent, RESCODE_PAY_PRECARD);
                        LoggerUtils.d(TAG + ": " + "run preSaleActivity");
                        break;
                    case 12://人脸支付
                        // Face payment is offered only when bankAppType is 3; any other value
                        // starts nothing.
                        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                            Intent intent = null;
                            if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                                intent = new Intent(RechargeActivity.this, ComPosFaceSaleActivity.class);
                            } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                                intent = new Intent(RechargeActivity.this, BmpcSaleActivity.class).putExtra("paymode", "3");
                            } else {
                                // This break leaves the whole switch, so a pinpad interface other
                                // than Bluetooth or MQTT starts no face payment.
                                break;
                            }
                            //人脸识别
                            intent.putExtra("amt", String.valueOf(pubBean.getAmount()));
                            if (!StringUtils.isEmpty(sessionId))
                                intent.putExtra("sessionId", sessionId);
                            startActivity(intent, RESCODE_PAY_FACE);
                        }
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 identifies the chooser's result.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                // When the extra is absent, pubBean keeps the amount and pay type it already had.
                amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                    pubBean.setPayType(amountBean.getPayType());
                }
            } else {
                // Any non-OK chooser result counts as a user cancel and ends the transaction with
                // RESULT_CANCELED.
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_PAY_BANKCARD || requestCode == RESCODE_PAY_SCAN
                || requestCode == RESCODE_PAY_HEB_SCAN || requestCode == RESCODE_PAY_PRECARD ||
                requestCode == RESCODE_PAY_FACE) {
            // pubBean is replaced by the payment activity's returned bean even on failure, so the
            // message shown from field 44 is the one from that result.
            pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            if (resultCode != RESULT_OK) {
                ToastUtils.show(this, pubBean.getField44());
                // Result 6 differs from RESULT_CANCELED (0), so a caller can tell a failed payment
                // from a user cancel; on RESULT_OK nothing more is done here.
                finish(RESCODE_EXCEPTION);
            }
        }
    }

}
