/*
 * Looks up one stored transaction and hands it back to the caller, re-querying its outcome or
 * reprinting it when needed. The intent extras read in initDataBeforeSteps choose the path. A
 * session id, check number or reference number selects a local record; when none is given, the
 * request goes to an online reprint activity chosen by the code-pay channel setting. addTxnSteps
 * queues four steps in this order: bean init, doReverse, lookup and optional printing. A local
 * record with status 0 or below goes through dealTrans, which starts a result-query activity
 * picked from pay type, trans type, bank app type and pinpad interface, or finishes cancelled when
 * nothing matches. Results of the started activities return through onActivityResult, keyed by
 * request code.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcGetResultActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcReprintLastActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcReprintOnlineActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanGetResultActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpBillGetResultActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanGetResultActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanRefundResultActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanReprintLastOnlineActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanReprintOnlineActivity;
import com.braletec.cashier.activity.trans.compos.ComPosGetTransResultActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * Holds the lookup keys and flags between initDataBeforeSteps, the queued steps and
 * onActivityResult, and shares pubBean with its base class.
 */
public class GetTransInfoActivity extends TransBaseActivity {
    /**
     * Request codes passed to startActivity and matched in onActivityResult. Code 1 marks the
     * online reprint activities, 3 marks the printer and 0 marks the result-query activities
     * started by dealTrans.
     */
    private static int RESCODE_BMP_PRINT_ONLINE = 1;
    private static int RESCODE_PAY_SCAN = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_CONTINUE = 0;

    /**
     * Lookup keys taken from the intent; any of them may be null. The lookup step tries them in
     * this field order, and orderNo is only used when the first three are all empty.
     */
    private String sessionId;
    private String checkNo;
    private String refNo;
    private String orderNo;
    /**
     * Decides whether the last step starts the printer; it is also forwarded as a boolean extra to
     * the online reprint activities.
     */
    private boolean isPrint = false;
    /**
     * Set to true only when no local lookup key is given and the lookup step takes the online
     * path.
     */
    private boolean isOnlie = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Reads the extras before any step runs, so every step sees the final values; missing
        // extras leave the fields null.
        sessionId = getIntent().getStringExtra("sessionId");
        checkNo = getIntent().getStringExtra("checkNo");
        refNo = getIntent().getStringExtra("refNo");
        orderNo = getIntent().getStringExtra("orderNo");
        // The flag arrives as a string and only the exact value "1" turns printing on. For
        // example, "true", "0" or a missing extra all leave isPrint false.
        String print = getIntent().getStringExtra("isPrint");
        if (print != null && print.equals("1")) {
            isPrint = true;
        }
        LoggerUtils.d(TAG + "sessionId:" + sessionId + ", checkNo:" + checkNo);
        LoggerUtils.d(TAG + "refNo:" + refNo + ", orderNo:" + orderNo + ", isprint:" + isPrint);
    }

    @Override
    protected void addTxnSteps() {
        // Steps are queued in this order. pubBean has to be initialised here before the lookup
        // step writes into it with waterToPubBean or setField44.
        addStep(new Runnable() {
            @Override
            public void run() {
                initPubBean();
            }
        });

        // Runs the inherited doReverse before any record is looked up or queried.
        addStep(new Runnable() {
            @Override
            public void run() {
                doReverse();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Any one non-empty key is enough to search the local records; with all three
                // empty, the else branch goes online instead.
                if (!StringUtils.isEmpty(sessionId) || !StringUtils.isEmpty(checkNo) || !StringUtils.isEmpty(refNo)) {
                    try {
                        Water water = null;
                        // Only the first non-empty key is used. For example, with sessionId empty,
                        // checkNo "000123" and refNo set, only findWaterByInvoice("000123") is
                        // called and refNo is ignored.
                        if (!StringUtils.isEmpty(sessionId)) {
                            water = findWaterBySessionId(sessionId);
                        } else if (!StringUtils.isEmpty(checkNo)) {
                            water = findWaterByInvoice(checkNo);
                        } else if (!StringUtils.isEmpty(refNo)) {
                            water = findWaterByReferNum(refNo);
                        }
                        // When no record is found, the message text ("no such transaction record")
                        // is stored in field44 so that the caller receives a reason with the
                        // cancelled result.
                        if (water == null) {
                            ToastUtils.show(GetTransInfoActivity.this, "无此交易记录！");
                            pubBean.setField44("无此交易记录");
                            finish(RESULT_CANCELED);
                            return;
                        } else {
                            waterToPubBean(water, pubBean);
                            // A record with status 0 or below is handed to dealTrans, which either
                            // starts a query activity or finishes cancelled. A positive status is
                            // treated as already settled, so resCode "00" is set without any
                            // network call.
                            if (pubBean.getStatus() <= 0) {
                                dealTrans();
                            } else {
                                pubBean.setResCode("00");
                                pubBean.setField44("交易获取成功");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from the lookup or the bean copy ends the activity
                        // cancelled, with a "failed to get record" reason in field44.
                        ToastUtils.show(GetTransInfoActivity.this, "获取交易记录失败！");
                        pubBean.setField44("获取交易记录失败");
                        finish(RESULT_CANCELED);
                    }
                } else {
                    isOnlie = true;
                    // The channel setting defaults to 0 when it is unset. If it matches neither
                    // the MIS nor the cloudpay constant, this branch starts nothing.
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL,0)==AppConstant.CODEPAY_CHANNEL_MIS) {
                        // A given orderNo reprints that specific order, while an empty one asks
                        // the channel for its last transaction. Both use request code 1, so
                        // onActivityResult handles them the same way.
                        if (!StringUtils.isEmpty(orderNo)) {
                            Intent reprintIntent = new Intent(GetTransInfoActivity.this, BmpScanReprintOnlineActivity.class);
                            reprintIntent.putExtra("orderNo", orderNo);
                            reprintIntent.putExtra("isPrint", isPrint);
                            startActivity(reprintIntent, RESCODE_BMP_PRINT_ONLINE);
                        } else {
                            Intent reprintIntent = new Intent(GetTransInfoActivity.this, BmpScanReprintLastOnlineActivity.class);
                            reprintIntent.putExtra("isPrint", isPrint);
                            startActivity(reprintIntent, RESCODE_BMP_PRINT_ONLINE);
                        }
                    }else if(ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL,0)==AppConstant.CODEPAY_CHANNEL_CLOUDPAY){
                        if (!StringUtils.isEmpty(orderNo)) {
                            Intent reprintIntent = new Intent(GetTransInfoActivity.this, BmpcReprintOnlineActivity.class);
                            reprintIntent.putExtra("orderNo", orderNo);
                            reprintIntent.putExtra("isPrint", isPrint);
                            // paymode "2" is sent only to the cloudpay reprint activities; the MIS
                            // ones receive only orderNo and isPrint.
                            reprintIntent.putExtra("paymode","2");
                            startActivity(reprintIntent, RESCODE_BMP_PRINT_ONLINE);
                        } else {
                            Intent reprintIntent = new Intent(GetTransInfoActivity.this, BmpcReprintLastActivity.class);
                            reprintIntent.putExtra("isPrint", isPrint);
                            reprintIntent.putExtra("paymode","2");
                            startActivity(reprintIntent, RESCODE_BMP_PRINT_ONLINE);
                        }
                    }

                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Printing runs only when the caller sent isPrint "1". The printer gets the
                // current pubBean, which the lookup step filled or which onActivityResult
                // replaced.
                if (isPrint) {
                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setReprint(true);
                    // The bean is marked as a reprint with print type 8, so the printer receives
                    // the flag together with the type.
                    printerBean.setPrintType(8);
                    // The copy count comes from the system print_num parameter; when the parameter
                    // is unset, 2 copies are printed.
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                    Intent intent = new Intent(GetTransInfoActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    startActivity(intent, RESCODE_PRINT_WATER);
                }
            }
        });
    }

    /**
     * Picks a result-query activity for a record whose status is not positive. Every branch that
     * starts an activity returns straight away. Any combination that starts nothing falls through
     * to the end and finishes cancelled with "transaction not paid".
     */
    private void dealTrans(){

        //当前交易为刷卡交易
        if(pubBean.getPayType()==AppConstant.PAYTYPE_BANKCARD) {
            // Card records are queried only when bankAppType is 3 and the trans type is sale, void
            // or refund. For example, a card sale with bankAppType 4 falls through to the not-paid
            // finish.
            if(ParamsUtil.getInt(AppParam.System.bankAppType)==3) {
                if(pubBean.getTransType()==AppConstant.TransType.SALE||
                        pubBean.getTransType()==AppConstant.TransType.VOID||
                        pubBean.getTransType()==AppConstant.TransType.REFUND){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // A Bluetooth pinpad queries through ComPosGetTransResultActivity, which
                    // receives no CommBean. Any other interface except MQTT falls through
                    // unqueried.
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, ComPosGetTransResultActivity.class);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                        return;
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        // The MQTT interface queries over HTTP using the bmpc channel with a
                        // 120-second timeout. isContinue false is passed to the query activity.
                        scanBean.setHttp(true);
                        scanBean.setUrl("https://gateway.example/gateway/bmpapi/postrans");
                        scanBean.setPayChannel("bmpc");
                        scanBean.setTimeOut(120);
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpcGetResultActivity.class);
                        scanBmp.putExtra("COMMBEAN", scanBean);
                        scanBmp.putExtra("isContinue",false);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                        return;
                    }
                }
            }
        } else if(pubBean.getPayType()==AppConstant.PAYTYPE_SCANPAY || pubBean.getPayType()==AppConstant.PAYTYPE_WECHATPAY || pubBean.getPayType()==AppConstant.PAYTYPE_ALIPAY ||
                pubBean.getPayType()==AppConstant.PAYTYPE_QQPAY || pubBean.getPayType()==AppConstant.PAYTYPE_QBCP || pubBean.getPayType()==AppConstant.PAYTYPE_UNIONPAY){
            // On the MIS code channel, the trans type chooses among four query activities by
            // group: scan pay, bill pay, refund, and the SCAN_PAY_* types.
            if(ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL,0)==AppConstant.CODEPAY_CHANNEL_MIS){
                if (pubBean.getTransType()==AppConstant.TransType.SCAN_PAY||pubBean.getTransType()==AppConstant.TransType.ZH_WEIXIN_SCAN||pubBean.getTransType()==AppConstant.TransType.ZH_ALIPAY_SCAN||
                pubBean.getTransType()==AppConstant.TransType.ZH_YINLIAN_SCAN||pubBean.getTransType()==AppConstant.TransType.ZH_QBCP_SCAN){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // Scan-pay results are queried with a 120-second timeout set on a fresh
                    // CommBean.
                    Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpScanGetResultActivity.class);
                    scanBean.setTimeOut(120);
                    scanBmp.putExtra("COMMBEAN", scanBean);
                    scanBmp.putExtra("isContinue",false);
                    startActivity(scanBmp, RESCODE_CONTINUE);
                    return;
                }else if(pubBean.getTransType()==AppConstant.TransType.BILL_PAY||pubBean.getTransType()==AppConstant.TransType.ZH_WEIXIN_BILL||pubBean.getTransType()==AppConstant.TransType.ZH_ALIPAY_BILL||
                        pubBean.getTransType()==AppConstant.TransType.ZH_YINLIAN_BILL||pubBean.getTransType()==AppConstant.TransType.ZH_QBCP_BILL){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpBillGetResultActivity.class);
                    // Bill-pay queries get a longer 180-second timeout, and this intent carries no
                    // isContinue extra.
                    scanBean.setTimeOut(180);
                    scanBmp.putExtra("COMMBEAN", scanBean);
                    startActivity(scanBmp, RESCODE_CONTINUE);
                    return;
                }else if(pubBean.getTransType()==AppConstant.TransType.SCAN_REFUND||pubBean.getTransType()==AppConstant.TransType.ZH_WEIXIN_REFUND||pubBean.getTransType()==AppConstant.TransType.ZH_ALIPAY_REFUND||
                        pubBean.getTransType()==AppConstant.TransType.ZH_YINLIAN_REFUND||pubBean.getTransType()==AppConstant.TransType.ZH_QBCP_REFUND){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // Refund queries send a CommBean with no timeout set here, so the bean keeps
                    // its own default.
                    Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpScanRefundResultActivity.class);
                    scanBmp.putExtra("COMMBEAN", scanBean);
                    scanBmp.putExtra("isContinue",false);
                    startActivity(scanBmp, RESCODE_CONTINUE);
                    return;
                }else if(pubBean.getTransType()==AppConstant.TransType.SCAN_PAY_WEIXIN||pubBean.getTransType()==AppConstant.TransType.SCAN_PAY_ZHIFUBAO||pubBean.getTransType()==AppConstant.TransType.SCAN_PAY_YINLIAN){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // The SCAN_PAY_WEIXIN, SCAN_PAY_ZHIFUBAO and SCAN_PAY_YINLIAN types use
                    // HbBmpScanGetResultActivity in this channel and again in the bankAppType
                    // branch.
                    Intent scanBmp = new Intent(GetTransInfoActivity.this, HbBmpScanGetResultActivity.class);
                    scanBmp.putExtra("COMMBEAN", scanBean);
                    scanBmp.putExtra("isContinue",false);
                    startActivity(scanBmp, RESCODE_CONTINUE);
                    return;
                }
            } else if(ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL,0)==AppConstant.CODEPAY_CHANNEL_CLOUDPAY){
                //交易明细查
                CommBean scanBean = new CommBean();
                // On the cloudpay channel, every scan-type record is queried through
                // BmpcGetResultActivity over HTTP, whatever its trans type, so this branch never
                // reaches the not-paid finish.
                scanBean.setHttp(true);
                scanBean.setUrl("https://gateway.example/gateway/bmpapi/postrans");
                scanBean.setPayChannel("bmpc");
                scanBean.setTimeOut(120);
                Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpcGetResultActivity.class);
                scanBmp.putExtra("COMMBEAN", scanBean);
                scanBmp.putExtra("isContinue",false);
                startActivity(scanBmp, RESCODE_CONTINUE);
                return;
            }else if(ParamsUtil.getInt(AppParam.System.bankAppType)==3 || ParamsUtil.getInt(AppParam.System.bankAppType)==4){
                if(pubBean.getTransType()==AppConstant.TransType.SCAN_PAY||pubBean.getTransType()==AppConstant.TransType.ZH_WEIXIN_SCAN||pubBean.getTransType()==AppConstant.TransType.ZH_ALIPAY_SCAN||
                        pubBean.getTransType()==AppConstant.TransType.ZH_YINLIAN_SCAN||pubBean.getTransType()==AppConstant.TransType.ZH_QBCP_SCAN){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // Bluetooth uses ComPosGetTransResultActivity, MQTT uses the HTTP bmpc query,
                    // and any other interface value falls back to the MIS scan-result activity.
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, ComPosGetTransResultActivity.class);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        scanBean.setHttp(true);
                        scanBean.setUrl("https://gateway.example/gateway/bmpapi/postrans");
                        scanBean.setPayChannel("bmpc");
                        scanBean.setTimeOut(120);
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpcGetResultActivity.class);
                        scanBmp.putExtra("COMMBEAN", scanBean);
                        scanBmp.putExtra("isContinue",false);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                    }else{
                        // For this group, the fallback for interfaces other than Bluetooth and
                        // MQTT matches the MIS-channel scan query, including the 120-second
                        // timeout.
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpScanGetResultActivity.class);
                        scanBean.setTimeOut(120);
                        scanBmp.putExtra("COMMBEAN", scanBean);
                        scanBmp.putExtra("isContinue",false);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                    }
                    // The return sits outside the interface choice, so this group never reaches
                    // the not-paid finish at the end.
                    return;
                }else if(pubBean.getTransType()==AppConstant.TransType.BILL_PAY||pubBean.getTransType()==AppConstant.TransType.ZH_WEIXIN_BILL||pubBean.getTransType()==AppConstant.TransType.ZH_ALIPAY_BILL||
                        pubBean.getTransType()==AppConstant.TransType.ZH_YINLIAN_BILL||pubBean.getTransType()==AppConstant.TransType.ZH_QBCP_BILL){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // Bill records with a Bluetooth pinpad go to ComPosGetTransResultActivity; any
                    // other non-MQTT interface uses the bill query with a 180-second timeout.
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, ComPosGetTransResultActivity.class);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                    }else{
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpBillGetResultActivity.class);
                        scanBean.setTimeOut(180);
                        scanBmp.putExtra("COMMBEAN", scanBean);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                    }
                    // This return also sits outside the interface choice, so the not-paid finish
                    // at the end is skipped for every bill-type record in this branch.
                    return;
                }else if(pubBean.getTransType()==AppConstant.TransType.SCAN_REFUND||pubBean.getTransType()==AppConstant.TransType.ZH_WEIXIN_REFUND||pubBean.getTransType()==AppConstant.TransType.ZH_ALIPAY_REFUND||
                        pubBean.getTransType()==AppConstant.TransType.ZH_YINLIAN_REFUND||pubBean.getTransType()==AppConstant.TransType.ZH_QBCP_REFUND){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // Refund records use the same three-way interface choice, with
                    // BmpScanRefundResultActivity as the fallback.
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, ComPosGetTransResultActivity.class);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        scanBean.setHttp(true);
                        scanBean.setUrl("https://gateway.example/gateway/bmpapi/postrans");
                        scanBean.setPayChannel("bmpc");
                        scanBean.setTimeOut(120);
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpcGetResultActivity.class);
                        scanBmp.putExtra("COMMBEAN", scanBean);
                        scanBmp.putExtra("isContinue",false);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                    }else {
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpScanRefundResultActivity.class);
                        scanBmp.putExtra("COMMBEAN", scanBean);
                        scanBmp.putExtra("isContinue",false);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                    }
                    return;
                }else if(pubBean.getTransType()==AppConstant.TransType.ZH_YINLIAN_VOID){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // For ZH_YINLIAN_VOID, only the Bluetooth and MQTT interfaces return early.
                    // Any other interface reaches the not-paid finish.
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, ComPosGetTransResultActivity.class);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                        return;
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        scanBean.setHttp(true);
                        scanBean.setUrl("https://gateway.example/gateway/bmpapi/postrans");
                        scanBean.setPayChannel("bmpc");
                        scanBean.setTimeOut(120);
                        Intent scanBmp = new Intent(GetTransInfoActivity.this, BmpcGetResultActivity.class);
                        scanBmp.putExtra("COMMBEAN", scanBean);
                        scanBmp.putExtra("isContinue",false);
                        startActivity(scanBmp, RESCODE_CONTINUE);
                        return;
                    }
                }else if(pubBean.getTransType()==AppConstant.TransType.SCAN_PAY_WEIXIN||pubBean.getTransType()==AppConstant.TransType.SCAN_PAY_ZHIFUBAO||pubBean.getTransType()==AppConstant.TransType.SCAN_PAY_YINLIAN){
                    //交易明细查
                    CommBean scanBean = new CommBean();
                    // In this branch the SCAN_PAY_* group ignores the pinpad interface entirely.
                    Intent scanBmp = new Intent(GetTransInfoActivity.this, HbBmpScanGetResultActivity.class);
                    scanBmp.putExtra("COMMBEAN", scanBean);
                    scanBmp.putExtra("isContinue",false);
                    startActivity(scanBmp, RESCODE_CONTINUE);
                    return;
                }
            }
        }
        // Reached by every pay-type and trans-type combination that matched no query branch above,
        // so the caller gets a cancelled result with this reason.
        pubBean.setField44("交易未支付");
        finish(RESULT_CANCELED);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Printer results finish OK whatever resultCode the printer returned.
        if (requestCode == RESCODE_PRINT_WATER) {
            finish(RESULT_OK);
        } else if (requestCode == RESCODE_CONTINUE) {
            // The query activity's returned PUBBEAN replaces the local pubBean. With null data the
            // existing bean is kept, so a failure toast shows its old field44.
            if (data != null) pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            // On failure the query activity's field44 is shown as a toast and passed on through
            // the cancelled finish; RESULT_OK passes the updated bean on.
            if (resultCode != RESULT_OK) {
                ToastUtils.show(GetTransInfoActivity.this, pubBean.getField44());
                finish(RESULT_CANCELED);
            }else{
                finish(RESULT_OK);
            }
        } else if (requestCode == RESCODE_BMP_PRINT_ONLINE) {
            // Online reprint results are handled the same way as query results. The returned bean
            // replaces pubBean, and resultCode alone decides between OK and CANCELED.
            if (data != null) pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            if (resultCode != RESULT_OK) {
                ToastUtils.show(GetTransInfoActivity.this, pubBean.getField44());
                finish(RESULT_CANCELED);
            } else {
                finish(RESULT_OK);
            }
        }
    }
}
