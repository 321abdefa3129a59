/*
 * Acts as the entry point that another app starts for a result. It reads an appName and a Chinese
 * transaction label from the launching Intent, parses the optional transData JSON, and forwards
 * the request to one transaction screen. The screen is chosen from the label and from stored
 * terminal parameters. Each forwarded launch carries a request code from the constants below.
 * onActivityResult uses that code and the returned PubBean to build a reply Intent holding
 * resultCode, resultMsg and a transData JSON string, and broadcasts the same code and message
 * inside this package before finishing. The fields appName, transId and sessId carry request
 * values across the child round trip, so directIntent must set them before any result arrives.
 */
package com.braletec.cashier.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.CancleActivity;
import com.braletec.cashier.activity.trans.RechargeActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcRefundActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcReprintLastActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcSaleActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcSettleActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcVoidActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanPayActivity;
import com.braletec.cashier.activity.trans.bmp.hbscanpay.HbBmpScanRefundActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpBillPayActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanPayActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanRefundActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanReprintLastOnlineActivity;
import com.braletec.cashier.activity.trans.common.GetTransInfoActivity;
import com.braletec.cashier.activity.trans.common.PrintTotalAndDetailsActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.activity.trans.common.RePrintWaterActivity;
import com.braletec.cashier.activity.trans.compos.ComPosBalanceActivity;
import com.braletec.cashier.activity.trans.compos.ComPosFaceSaleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosLoginActivity;
import com.braletec.cashier.activity.trans.compos.ComPosRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosSaleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosScanPayActivity;
import com.braletec.cashier.activity.trans.compos.ComPosScanPayRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosSettleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosVoidActivity;
import com.braletec.cashier.activity.trans.face.ReadFaceActivity;
import com.braletec.cashier.activity.trans.heb.HBScanPayActivity;
import com.braletec.cashier.activity.trans.heb.HBScanPayRefundActivity;
import com.braletec.cashier.activity.trans.mis.MisBalanceActivity;
import com.braletec.cashier.activity.trans.mis.MisFaceSaleActivity;
import com.braletec.cashier.activity.trans.mis.MisLoginActivity;
import com.braletec.cashier.activity.trans.mis.MisRefundActivity;
import com.braletec.cashier.activity.trans.mis.MisSaleActivity;
import com.braletec.cashier.activity.trans.mis.MisSettleActivity;
import com.braletec.cashier.activity.trans.mis.MisVoidActivity;
import com.braletec.cashier.activity.trans.misb.MisbBalanceActivity;
import com.braletec.cashier.activity.trans.misb.MisbLoginActivity;
import com.braletec.cashier.activity.trans.misb.MisbRefundActivity;
import com.braletec.cashier.activity.trans.misb.MisbSaleActivity;
import com.braletec.cashier.activity.trans.misb.MisbSettleActivity;
import com.braletec.cashier.activity.trans.misb.MisbVoidActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoBalanceActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoLoginActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoRefundActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoSaleActivity;
import com.braletec.cashier.activity.trans.selfhelp.AutoVoidActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.TransUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows nothing but an empty layout. Every path through directIntent either starts exactly one
 * child activity for a result or finishes at once, and onActivityResult always finishes, so the
 * activity lives only between the caller's launch and the child's reply.
 */
public class InvokeActivity extends Activity {
    /**
     * Tag for the android.util.Log calls; the LoggerUtils calls elsewhere do not use it.
     */
    private                 String TAG    = "InvokeActivity";
    /**
     * Copied from the launching Intent in onCreate and written back as the appName extra of the
     * reply built in onActivityResult, so the caller can match the reply to its request.
     */
    private                 String appName;
    /**
     * Holds the exact label text that directIntent switches on. onActivityResult echoes it as the
     * transId extra and logs it with the final JSON.
     */
    private                 String transId;
    /**
     * Set by whichever case finds a sessionId string in transData. resultTransData writes it back
     * under sessionId, so the caller gets its own session token in the reply JSON. When transData
     * has no sessionId, nothing sets it and no sessionId key is written.
     */
    private                 String sessId;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult's
     * switch. Each value must differ from every other one, or two kinds of reply would be built
     * the same way.
     */
    public static final int LOGIN   = 0;
    public static final int BALANCE = 1;   //查余额
    public static final int SALE    = 2;   //消费
    public static final int VOID    = 3;   //撤销
    public static final int REFUND  = 4;   //退款
    public static final int SETTLE  = 5;   //结算
    public static final int REPRINT_LASE  = 6;  //重打印末笔
    public static final int REPRINT_ANY  = 7;  //重打印任意笔
    public static final int REPRINT_SETTLE  = 8;  //重打印结算
    public static final int REPRINT_DETAILS  = 9;  //重打印明细
    public final static int DOWNLOAD_ALL_PARAM = 52; //下载全部参数

    /**
     * Codes for wallet and scan payment flows. The numbers are not declared in order (43 comes
     * before 10), which is harmless because only distinctness matters to the result switch.
     */
    public static final       int BILL_PAY = 43;   // 订单支付
    public static final       int WX_BILLPAY = 10;   //微信账单查询
    public static final       int WX_SCANPAY = 11;   //微信扫码支付
    public static final       int WX_REFUND = 12;   //微信退款
    public static final       int WX_LAST = 13;   //微信末笔查询
    public static final       int AL_BILLPAY = 14;   //支付宝账单查询
    public static final       int AL_SCANPAY = 15;   //支付宝扫码支付
    public static final       int AL_REFUND = 16;   //支付宝退款
    public static final       int AL_LAST = 17;   //支付宝末笔查询
    public static final       int SCAN_LAST_RESULT = 53;   //扫码末笔查询
    public static final       int SCAN_LAST_CLOSE = 54;   //扫码末笔关闭
    public static final       int ZH_WX_BILLPAY = 18;   //微信bmp账单查询
    public static final       int ZH_WX_SCANPAY = 19;   //微信bmp扫码支付
    public static final       int ZH_WX_REFUND = 20;   //微信bmp退款
    public static final       int ZH_WX_LAST = 21;   //微信末笔查询
    public static final       int ZH_WX_LASTREFUND = 22;   //微信末笔退款
    public static final       int ZH_WX_CLOSE = 23;   //微信bmp关闭
    public static final       int ZH_AL_BILLPAY = 24;   //支付宝bmp账单查询
    public static final       int ZH_AL_SCANPAY = 25;   //支付宝bmp扫码支付
    public static final       int ZH_AL_REFUND = 26;   //支付宝bmp退款
    public static final       int ZH_AL_LAST = 27;   //支付宝末笔查询
    public static final       int ZH_AL_LASTREFUND = 28;   //支付宝末笔退款
    public static final       int ZH_AL_CLOSE = 29;   //支付宝bmp关闭
    public static final       int ZH_UN_BILLPAY = 30;   //银联bmp账单查询
    public static final       int ZH_UN_SCANPAY = 31;   //银联bmp扫码支付
    public static final       int ZH_UN_REFUND = 32;   //银联bmp退款
    public static final       int ZH_UN_VOID = 33;   //银联bmp撤销
    public static final       int ZH_UN_LAST = 34;   //银联末笔查询
    public static final       int ZH_UN_LASTREFUND = 35;   //银联末笔退款
    public static final       int ZH_UN_CLOSE = 36;   //银联bmp关闭
    public static final       int INSTALMENT = 37;   //银行卡分期
    public static final       int GETTRANSINFO = 38;   //获取交易流水
    /**
     * AGGREGATE_PAY covers both the aggregate-pay and the plain-sale labels, and AGGREGATE_REFUND
     * covers both the aggregate-refund and the plain-return labels. Replies for each pair are
     * therefore formatted identically.
     */
    public final static int AGGREGATE_PAY = 39; // 聚合支付
    public final static int AGGREGATE_REFUND = 40; // 聚合退款
    /**
     * SCAN_PAY and SCAN_REFUND are shared by the generic scan cases and the Hebei scan cases.
     * onActivityResult cannot tell which of the two launched the child.
     */
    public final static int SCAN_PAY = 41; // 扫码支付
    public final static int SCAN_REFUND = 42; // 扫码退款
    /**
     * The reprint, print-data and print-detail codes get a bare success reply in onActivityResult,
     * with no transaction fields filled from the PubBean.
     */
    public final static int REPRINT = 45; // 重打印流水
    public static final int PRINTDATA = 44; // 打印数据
    public final static int PRINTDETAIL = 46; // 打印明细

    /**
     * FACEBIO replies are built from the child's amt, picBase64 and bioResult extras rather than
     * from PubBean fields.
     */
    public static final int FACEBIO = 47; // 活体识别
    public static final int FACESALE = 48; // 人脸支付

    public static final int DOWNLOAD_BMPKEK = 50; // BMPKEK
    public static final int DOWNLOAD_KEK = 51; // DOWNLOAD_KEK

    public static final int GETBILLPAYURL= 55;
    public final static int PARAM_SETTING = 99; // 参数设置

    /**
     * Runs once per external call. It prepares the service binding and validates the two required
     * extras, then hands off to directIntent, which decides whether a child screen opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An empty layout keeps the screen blank while the request is routed and the child runs.
        setContentView(R.layout.activity_empty);


        // Binding is requested only when MyApplication's static flag reports no binding yet, so a
        // second invocation in the same process does not ask again. It happens before routing, so
        // the bind starts before any child screen opens.
        if (!MyApplication.isBindComPosService) {
            MyApplication.getInstance().bindComPosService();
        }

        // All request input comes from this Intent's string extras: appName, transId and transData
        // (a JSON text read later in directIntent).
        Intent intent = getIntent();
        //解析各个参数
        appName = intent.getStringExtra("appName");
        transId = intent.getStringExtra("transId");

        LoggerUtils.i("第三方调用：appName:" + appName + "transId:" + transId);

        // Both appName and transId are required. If either is missing, the caller receives
        // RESULT_CANCELED with no data Intent and no broadcast, unlike the unknown-label path,
        // which does broadcast.
        if (transId != null && appName != null) {
            directIntent(transId, appName, intent);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }

    }





    /**
     * Picks the target screen for one request and fills its extras. transData is parsed once, then
     * the switch on the exact label text chooses an activity class from parameters such as
     * bankAppType, MIS_PINPAD_INTERFACE and MIS_CODE_CHANNEL. It copies the fields that screen
     * needs and calls startActivityForResult. A JSONException inside a case produces resultCode
     * "-1", RESULT_CANCELED and finish, and no child starts.
     */
    private void directIntent(String transId, String appName, Intent intent) {
        // targetIntent goes to the child screen. resultIntent is used only on the paths that reply
        // straight to the caller without launching anything.
        Intent targetIntent = new Intent();
        Intent resultIntent = new Intent();
        // Starts as an empty object, so when transData is absent every has() check is false. Cases
        // that read a required key (getString or getInt) then throw JSONException and take the
        // error reply. For example, a card sale without transData fails at amt with resultCode
        // "-1".
        JSONObject jsonObject = new JSONObject();
        try {
            String transData = intent.getStringExtra("transData");
            Log.i(TAG, "transData:" + transData);
            if (transData != null) {
                // org.json throws JSONException for text that is not a JSON object, for example a
                // truncated "{\"amt\":". The catch below handles that before any routing.
                jsonObject = new JSONObject(transData);
                Log.i(TAG, "jsonObject:" + jsonObject.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.show(this, "数据有误");
            resultIntent.putExtra("appName", appName);
            resultIntent.putExtra("transId", transId);
            resultIntent.putExtra("resultCode", "-1");
            resultIntent.putExtra("resultMsg", "数据有误");
            setResult(RESULT_CANCELED, resultIntent);
            finish();
            return;
        }
        // The raw transData text goes to every target, even the cases that also copy single
        // fields. It is null when the caller sent none. The two aggregate cases later replace it
        // with the re-serialized JSON under the same key.
        targetIntent.putExtra("transData", intent.getStringExtra("transData"));// 传递数据

        // A switch on a String compares with equals, so the caller's label must match a case
        // exactly, with no extra spaces or different characters. Anything else falls to default.
        switch (transId) {
            // Sign-in routing. With bankAppType 3, the pinpad interface decides: COM or USB gives
            // Misb, Bluetooth gives ComPos, BMPC MQTT has no sign-in screen and just finishes, and
            // any other value gives Mis. bankAppType 4 uses the Auto screen. Any other bankAppType
            // finishes too.
            case "签到"://签到
                Log.i(TAG, "directIntent: 调用签到");
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                            ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                        targetIntent.setClass(this, MisbLoginActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        targetIntent.setClass(this, ComPosLoginActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        // Finishing without setResult makes Android deliver RESULT_CANCELED with a
                        // null data Intent to the caller, so these unsupported-configuration exits
                        // return no resultCode or message.
                        finish();
                        return;
                    } else {
                        targetIntent.setClass(this, MisLoginActivity.class);
                    }
                } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                    targetIntent.setClass(this, AutoLoginActivity.class);
                } else {
                    finish();
                    return;
                }
                targetIntent.putExtra("isThirdInvoke", "1");
                // LOGIN makes onActivityResult fill the full transaction JSON from the returned
                // PubBean.
                startActivityForResult(targetIntent, LOGIN);
                break;
            // Settlement is offered only when bankAppType is 3; there is no branch for 4. Unlike
            // sign-in and balance, the BMPC MQTT interface has its own settle screen here.
            case "结算":
                Log.i(TAG, "directIntent: 调用结算");
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                            ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {

                        targetIntent.setClass(this, MisbSettleActivity.class);

                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        targetIntent.setClass(this, ComPosSettleActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        targetIntent.setClass(this, BmpcSettleActivity.class);
                    } else {
                        targetIntent.setClass(this, MisSettleActivity.class);
                    }
                } else {
                    finish();
                    return;
                }
                targetIntent.putExtra("isThirdInvoke", "1");
                startActivityForResult(targetIntent, SETTLE);
                break;
            // Balance inquiry follows the same routing as sign-in: MQTT and any bankAppType other
            // than 3 or 4 finish without a child.
            case "银行卡查余":
                Log.i(TAG, "directIntent: 调用查余额");
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                            ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                        targetIntent.setClass(this, MisbBalanceActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        targetIntent.setClass(this, ComPosBalanceActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        finish();
                        return;
                    } else {
                        targetIntent.setClass(this, MisBalanceActivity.class);
                    }
                } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                    targetIntent.setClass(this, AutoBalanceActivity.class);
                } else {
                    finish();
                    return;
                }
                targetIntent.putExtra("isThirdInvoke", "1");
                startActivityForResult(targetIntent, BALANCE);
                break;
            // Card sale. It routes like sign-in, except that MQTT gets BmpcSaleActivity with
            // paymode "1". The same screen is reached with "2" from the scan cases and "3" from
            // face pay, so paymode is what distinguishes the three flows there.
            case "银行卡消费":
                try {
                    Log.i(TAG, "directIntent: 调用消费界面");
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                                ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                            targetIntent.setClass(this, MisbSaleActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            targetIntent.setClass(this, ComPosSaleActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            targetIntent.setClass(this, BmpcSaleActivity.class);
                            targetIntent.putExtra("paymode", "1");
                        } else {
                            targetIntent.setClass(this, MisSaleActivity.class);
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        targetIntent.setClass(this, AutoSaleActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");

                    // Optional fields are read with get() and cast to String, so callers must send
                    // them as JSON strings; a JSON number under sessionId would not pass the cast.
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }

                    // amt is mandatory only in this case, aggregate pay and face pay. getString
                    // converts a JSON number to text, so 12.5 arrives as "12.5". Surrounding
                    // spaces are trimmed, so " 100 " is forwarded as "100".
                    String amt = jsonObject.getString("amt");
                    Log.d(TAG, "directIntent: 接收金额-->" + amt.trim());
                    targetIntent.putExtra("amt", amt.trim());

                    // standid, cashierid, billno and productlist are passed through unchanged when
                    // present. productlist must already be a string (for example a JSON array
                    // serialized to text), not a nested array, because of the String cast.
                    if (jsonObject.has("standid")) {
                        String standId = (String)jsonObject.get("standid");
                        Log.d(TAG, "directIntent: standid -->" + standId);
                        targetIntent.putExtra("standid", standId);
                    }
                    if (jsonObject.has("cashierid")) {
                        String cashierId = (String)jsonObject.get("cashierid");
                        Log.d(TAG, "directIntent: cashierid -->" + cashierId);
                        targetIntent.putExtra("cashierid", cashierId);
                    }
                    if (jsonObject.has("billno")) {
                        String billNo = (String)jsonObject.get("billno");
                        Log.d(TAG, "directIntent: billno -->" + billNo);
                        targetIntent.putExtra("billno", billNo);
                    }
                    if (jsonObject.has("productlist")) {
                        String productList = (String)jsonObject.get("productlist");
                        Log.d(TAG, "directIntent: productlist -->" + productList);
                        targetIntent.putExtra("productlist", productList);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                // Reached only after a target class was set, because every unsupported branch
                // above returns first.
                startActivityForResult(targetIntent, SALE);
                break;
            // Void routing mirrors the card sale, with BmpcVoidActivity and paymode "1" for MQTT.
            // Every data field is optional here, including amt. The original trace number,
            // original reference number and orgBmpTrace identify the transaction being voided.
            case "银行卡撤销":
                try {
                    Log.i(TAG, "directIntent: 调用撤销界面");
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                                ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                            targetIntent.setClass(this, MisbVoidActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            targetIntent.setClass(this, ComPosVoidActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            targetIntent.setClass(this, BmpcVoidActivity.class);
                            targetIntent.putExtra("paymode", "1");
                        } else {
                            targetIntent.setClass(this, MisVoidActivity.class);
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        targetIntent.setClass(this, AutoVoidActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");

                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("orgTraceNo")) {
                        String orgTraceNo = (String) jsonObject.get("orgTraceNo");
                        Log.d(TAG, "directIntent: 接收原凭证号-->" + orgTraceNo); // 原凭证号
                        targetIntent.putExtra("orgTraceNo", orgTraceNo);
                    }
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());  // 撤销金额
                        targetIntent.putExtra("amt", string.trim());
                    }
                    if (jsonObject.has("orgRefNo")) {
                        String orgRefNo = (String) jsonObject.get("orgRefNo");
                        Log.d(TAG, "directIntent: 接收原参考号-->" + orgRefNo); // 原参考号
                        targetIntent.putExtra("orgRefNo", orgRefNo);
                    }
                    // orgBmpTrace is read only in this case; none of the other cases forward it.
                    if (jsonObject.has("orgBmpTrace")) {
                        String orgBmpTrace = (String) jsonObject.get("orgBmpTrace");
                        Log.d(TAG, "directIntent: 接收bmp流水好-->" + orgBmpTrace);
                        targetIntent.putExtra("orgBmpTrace", orgBmpTrace);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, VOID);
                break;
            // Card return. It routes like void and forwards only sessionId, amt and the original
            // reference number; an original trace number is not read in this case.
            case "银行卡退货":
                try {
                    Log.i(TAG, "directIntent: 调用退货界面");
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                                ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                            targetIntent.setClass(this, MisbRefundActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            targetIntent.setClass(this, ComPosRefundActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            targetIntent.setClass(this, BmpcRefundActivity.class);
                            targetIntent.putExtra("paymode", "1");
                        } else {
                            targetIntent.setClass(this, MisRefundActivity.class);
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        targetIntent.setClass(this, AutoRefundActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());  // 退货金额
                        targetIntent.putExtra("amt", string.trim());
                    }
                    if (jsonObject.has("orgRefNo")) {
                        String orgRefNo = (String) jsonObject.get("orgRefNo");
                        Log.d(TAG, "directIntent: 接收原参考号-->" + orgRefNo); // 原参考号
                        targetIntent.putExtra("orgRefNo", orgRefNo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, REFUND);
                break;
            // Scan pay checks MIS_CODE_CHANNEL before bankAppType, with 1 as the default when the
            // parameter is unset. The MIS channel gives BmpScanPay and the cloud-pay channel gives
            // BmpcSale with paymode "2". Any other channel falls back to the bankAppType rules:
            // with 3, Bluetooth gives ComPos, MQTT gives Bmpc and anything else gives BmpScanPay;
            // with 4 it is BmpScanPay; otherwise it finishes.
            case "扫码支付":
                try {
                    Log.i(TAG, "directIntent: 调用扫码支付界面");
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                        targetIntent.setClass(this, BmpScanPayActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                        targetIntent.setClass(this, BmpcSaleActivity.class);
                        targetIntent.putExtra("paymode", "2");
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3){
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            targetIntent.setClass(this, ComPosScanPayActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            targetIntent.setClass(this, BmpcSaleActivity.class);
                            targetIntent.putExtra("paymode", "2");
                        } else {
                            targetIntent.setClass(this, BmpScanPayActivity.class);
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        targetIntent.setClass(this, BmpScanPayActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");

                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());
                        targetIntent.putExtra("amt", string.trim());
                    }
                    // payCode and sub_appid are trimmed before forwarding, like amt. The merchant
                    // fields below are not trimmed.
                    if (jsonObject.has("payCode")) {
                        String payCode = (String) jsonObject.get("payCode");
                        Log.d(TAG, "directIntent: 支付码-->" + payCode.trim());
                        targetIntent.putExtra("payCode", payCode.trim());
                    }
                    if (jsonObject.has("sub_appid")) {
                        String subAppid = (String) jsonObject.get("sub_appid");
                        Log.d(TAG, "directIntent: subAppid-->" + subAppid.trim());
                        targetIntent.putExtra("sub_appid", subAppid.trim());
                    }
                    if (jsonObject.has("standid")) {
                        String standId = (String)jsonObject.get("standid");
                        Log.d(TAG, "directIntent: standid -->" + standId);
                        targetIntent.putExtra("standid", standId);
                    }
                    if (jsonObject.has("cashierid")) {
                        String cashierId = (String)jsonObject.get("cashierid");
                        Log.d(TAG, "directIntent: cashierid -->" + cashierId);
                        targetIntent.putExtra("cashierid", cashierId);
                    }
                    if (jsonObject.has("billno")) {
                        String billNo = (String)jsonObject.get("billno");
                        Log.d(TAG, "directIntent: billno -->" + billNo);
                        targetIntent.putExtra("billno", billNo);
                    }
                    if (jsonObject.has("productlist")) {
                        String productList = (String)jsonObject.get("productlist");
                        Log.d(TAG, "directIntent: productlist -->" + productList);
                        targetIntent.putExtra("productlist", productList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, SCAN_PAY);
                break;
            // Scan refund uses the same channel-then-bankAppType order as scan pay, choosing the
            // refund screens and paymode "2" for the Bmpc refund screen.
            case "扫码退款":
                try {
                    Log.i(TAG, "directIntent: 调用扫码退款界面");
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                        targetIntent.setClass(this, BmpScanRefundActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                        targetIntent.setClass(this, BmpcRefundActivity.class);
                        targetIntent.putExtra("paymode", "2");
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            targetIntent.setClass(this, ComPosScanPayRefundActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            targetIntent.setClass(this, BmpcRefundActivity.class);
                            targetIntent.putExtra("paymode", "2");
                        } else {
                            targetIntent.setClass(this, BmpScanRefundActivity.class);
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        targetIntent.setClass(this, BmpScanRefundActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());
                        targetIntent.putExtra("amt", string.trim());
                    }
                    // orderNo identifies the original scan order being refunded. It is forwarded
                    // at any length here, unlike the Hebei and aggregate refund cases, which need
                    // at least 8 characters.
                    if (jsonObject.has("orderNo")) {
                        String orderNO = (String) jsonObject.get("orderNo");
                        Log.d(TAG, "directIntent: 接收原参考号-->" + orderNO);
                        targetIntent.putExtra("orderNo", orderNO);    //退款交易 需要输入原交易二维码orderNo
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, SCAN_REFUND);
                break;
            // Order pay has no cloud-pay screen, so that channel finishes at once. Under
            // bankAppType 3 only the COM, USB and HNT pinpad interfaces lead to BmpBillPay; every
            // other interface finishes.
            case "订单支付":
                try {
                    Log.i(TAG, "directIntent: 调用主扫支付界面");
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_MIS) {
                        targetIntent.setClass(this, BmpBillPayActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 1) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                        finish();
                        return;
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM
                                || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB
                                || ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_HNT) {
                            targetIntent.setClass(this, BmpBillPayActivity.class);
                        } else {
                            finish();
                            return;
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        targetIntent.setClass(this, BmpBillPayActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());
                        targetIntent.putExtra("amt", string.trim());
                    }
                    if (jsonObject.has("standid")) {
                        String standId = (String)jsonObject.get("standid");
                        Log.d(TAG, "directIntent: standid -->" + standId);
                        targetIntent.putExtra("standid", standId);
                    }
                    if (jsonObject.has("cashierid")) {
                        String cashierId = (String)jsonObject.get("cashierid");
                        Log.d(TAG, "directIntent: cashierid -->" + cashierId);
                        targetIntent.putExtra("cashierid", cashierId);
                    }
                    if (jsonObject.has("billno")) {
                        String billNo = (String)jsonObject.get("billno");
                        Log.d(TAG, "directIntent: billno -->" + billNo);
                        targetIntent.putExtra("billno", billNo);
                    }
                    if (jsonObject.has("productlist")) {
                        String productList = (String)jsonObject.get("productlist");
                        Log.d(TAG, "directIntent: productlist -->" + productList);
                        targetIntent.putExtra("productlist", productList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, BILL_PAY);
                break;
            // This case reads MIS_CODE_CHANNEL with default 0, while the other scan cases use 1.
            // With the parameter unset, the outcome depends on which constant equals 0. If neither
            // channel matches, it finishes whatever bankAppType is. Only sessionId is forwarded.
            case "扫码末笔交易查询":
                try {
                    Log.i(TAG, "directIntent: 调用扫码末笔交易查询");
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 0) == AppConstant.CODEPAY_CHANNEL_MIS) {
                        targetIntent.setClass(this, BmpScanReprintLastOnlineActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL, 0) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                        targetIntent.setClass(this, BmpcReprintLastActivity.class);
                        targetIntent.putExtra("paymode", "2");
                    } else {
                        finish();
                        return;
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, SCAN_LAST_RESULT);
                break;
            // Hebei scan pay opens HBScanPay only when bankAppType is 2 and HbBmpScanPay for every
            // other value. It never finishes early, and the reply uses the shared SCAN_PAY
            // handling.
            case "河北扫码支付":
                try {
                    Log.i(TAG, "directIntent: 调用河北扫码支付界面");
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 2) {
                        targetIntent.setClass(this, HBScanPayActivity.class);
                    } else {
                        targetIntent.setClass(this, HbBmpScanPayActivity.class);
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());
                        targetIntent.putExtra("amt", string.trim());
                    }
                    if (jsonObject.has("payCode")) {
                        String payCode = (String) jsonObject.get("payCode");
                        Log.d(TAG, "directIntent: 支付码-->" + payCode.trim());
                        targetIntent.putExtra("payCode", payCode.trim());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, SCAN_PAY);
                break;
            // Hebei scan refund chooses its screen by bankAppType 2 in the same way and replies
            // under SCAN_REFUND.
            case "河北扫码退款":
                try {
                    Log.i(TAG, "directIntent: 调用河北扫码退款界面");
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 2) {
                        targetIntent.setClass(this, HBScanPayRefundActivity.class);
                    } else {
                        targetIntent.setClass(this, HbBmpScanRefundActivity.class);
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());
                        targetIntent.putExtra("amt", string.trim());
                    }
                    if (jsonObject.has("orderNo")) {
                        String orderNO = (String) jsonObject.get("orderNo");
                        Log.d(TAG, "directIntent: 接收原参考号-->" + orderNO);
                        // An orderNo shorter than 8 characters is silently dropped rather than
                        // rejected. For example, "1234567" (7 characters) is not forwarded, while
                        // "12345678" is; the child then starts without an orderNo.
                        if (orderNO != null &&  orderNO.length() >= 8) {
                            targetIntent.putExtra("orderNo", orderNO);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, SCAN_REFUND);
                break;
            // Both labels open CancleActivity. Instead of isThirdInvoke, this case forwards
            // appName and transId and replaces the raw transData with jsonObject.toString(). When
            // the caller sent no transData, that becomes "{}".
            case "聚合退款":
            case "退货":
                try {
                    Log.i(TAG, "directIntent: 聚合退款选择");
                    targetIntent.setClass(this, CancleActivity.class);
                    targetIntent.putExtra("appName", appName);
                    targetIntent.putExtra("transId", transId);
                    targetIntent.putExtra("transData", jsonObject.toString());

                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());
                        targetIntent.putExtra("amt", string.trim());
                    }
                    if (jsonObject.has("orgTraceNo")) {
                        String orgTraceNo = (String) jsonObject.get("orgTraceNo");
                        Log.d(TAG, "directIntent: 接收原凭证号-->" + orgTraceNo); // 原凭证号
                        targetIntent.putExtra("orgTraceNo", orgTraceNo);
                    }
                    // orgCheckNo 同样作为原凭证号传递
                    if (jsonObject.has("orgCheckNo")) {
                        String orgCheckNo = (String) jsonObject.get("orgCheckNo");
                        Log.d(TAG, "directIntent: 接收原凭证号-->" + orgCheckNo); // 原凭证号
                        targetIntent.putExtra("orgTraceNo", orgCheckNo);
                    }
                    if (jsonObject.has("orgRefNo")) {
                        String orgRefNo = (String) jsonObject.get("orgRefNo");
                        Log.d(TAG, "directIntent: 接收原参考号-->" + orgRefNo); // 原参考号
                        targetIntent.putExtra("orgRefNo", orgRefNo);
                    }
                    if (jsonObject.has("orderNo")) {
                        String orderNO = (String) jsonObject.get("orderNo");
                        Log.d(TAG, "directIntent: 接收原订单号-->" + orderNO); // 原订单号
                        // Same 8-character minimum as the Hebei refund. A shorter orderNo is
                        // logged but not passed on.
                        if (orderNO != null &&  orderNO.length() >= 8) {
                            targetIntent.putExtra("orderNo", orderNO);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, AGGREGATE_REFUND);
                break;
            // Both labels open RechargeActivity with amt mandatory, so a request without amt gets
            // the "-1" data-error reply. appName, transId and the re-serialized transData are
            // forwarded as in the aggregate refund case.
            case "聚合支付":
            case "消费":
                try {
                    Log.i(TAG, "directIntent: 消费选择");
                    targetIntent.setClass(this, RechargeActivity.class);
                    targetIntent.putExtra("appName", appName);
                    targetIntent.putExtra("transId", transId);
                    targetIntent.putExtra("transData", jsonObject.toString());

                    String amt = jsonObject.getString("amt");
                    Log.d(TAG, "directIntent: 接收金额-->" + amt.trim());
                    targetIntent.putExtra("amt", amt.trim());
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("sub_appid")) {
                        String subAppid = (String) jsonObject.get("sub_appid");
                        Log.d(TAG, "directIntent: subAppid-->" + subAppid.trim());
                        targetIntent.putExtra("sub_appid", subAppid.trim());
                    }
                    if (jsonObject.has("standid")) {
                        String standId = (String)jsonObject.get("standid");
                        Log.d(TAG, "directIntent: standid -->" + standId);
                        targetIntent.putExtra("standid", standId);
                    }
                    if (jsonObject.has("cashierid")) {
                        String cashierId = (String)jsonObject.get("cashierid");
                        Log.d(TAG, "directIntent: cashierid -->" + cashierId);
                        targetIntent.putExtra("cashierid", cashierId);
                    }
                    if (jsonObject.has("billno")) {
                        String billNo = (String)jsonObject.get("billno");
                        Log.d(TAG, "directIntent: billno -->" + billNo);
                        targetIntent.putExtra("billno", billNo);
                    }
                    if (jsonObject.has("productlist")) {
                        String productList = (String)jsonObject.get("productlist");
                        Log.d(TAG, "directIntent: productlist -->" + productList);
                        targetIntent.putExtra("productlist", productList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, AGGREGATE_PAY);
                break;
            // Transaction lookup needs no parameter check. Any of checkNo, refNo and orderNo may
            // be sent to select a record, and isPrint is passed on as a string.
            case "取交易数据":
                try {
                    Log.i(TAG, "directIntent: 调用取交易数据");
                    targetIntent.setClass(this, GetTransInfoActivity.class);
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    if (jsonObject.has("checkNo")) {
                        String checkNo = (String) jsonObject.get("checkNo");
                        Log.d(TAG, "directIntent: checkNo -->" + checkNo);
                        targetIntent.putExtra("checkNo", checkNo);
                    }
                    if (jsonObject.has("refNo")) {
                        String refNo = (String) jsonObject.get("refNo");
                        Log.d(TAG, "directIntent: refNo -->" + refNo);
                        targetIntent.putExtra("refNo", refNo);
                    }
                    if (jsonObject.has("orderNo")) {
                        String orderNo = (String) jsonObject.get("orderNo");
                        Log.d(TAG, "directIntent: orderNo -->" + orderNo);
                        targetIntent.putExtra("orderNo", orderNo);
                    }
                    if (jsonObject.has("isPrint")) {
                        String isPrint = (String) jsonObject.get("isPrint");
                        Log.d(TAG, "directIntent: isPrint -->" + isPrint);
                        targetIntent.putExtra("isPrint", isPrint);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, GETTRANSINFO);
                break;
            // Reprint forwards only an optional checkNo; without it the child receives no record
            // key.
            case "重打印流水":
                try {
                    Log.i(TAG, "directIntent: 调用重打印");
                    targetIntent.setClass(this, RePrintWaterActivity.class);
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject != null) {
                        if (jsonObject.has("checkNo")) {
                            String checkNo = (String) jsonObject.get("checkNo");
                            Log.i(TAG, "directIntent: checkNo -->" + checkNo);
                            targetIntent.putExtra("checkNo", checkNo);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, REPRINT);
                break;
            // startTime and endTime are passed through as text with no format check, so their
            // format is whatever PrintTotalAndDetailsActivity expects.
            case "打印明细":
                try {
                    Log.d(TAG, "directIntent: 调用打印明细");
                    targetIntent.setClass(this, PrintTotalAndDetailsActivity.class);
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject != null) {
                        if (jsonObject.has("startTime")) {
                            String startTime = (String) jsonObject.get("startTime");
                            Log.d(TAG, "directIntent: startTime -->" + startTime);
                            targetIntent.putExtra("startTime", startTime);
                        }
                        if (jsonObject.has("endTime")) {
                            String endTime = (String) jsonObject.get("endTime");
                            Log.d(TAG, "directIntent: endTime -->" + endTime);
                            targetIntent.putExtra("endTime", endTime);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, PRINTDETAIL);
                break;
            // Print data sends the job to PrinterActivity as a PrinterBean under PRINTERBEAN
            // instead of separate extras, with print type 9 set on the bean. No isThirdInvoke flag
            // is added in this case.
            case "打印数据":
                try {
                    Log.d(TAG, "directIntent: 调用打印数据");
                    targetIntent.setClass(this, PrinterActivity.class);

                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPrintType(9);

                    // getInt accepts a JSON number or a numeric string such as "2". A missing or
                    // non-numeric printNum throws JSONException and gives the "-1" reply.
                    // printData is likewise required.
                    int printNum = jsonObject.getInt("printNum");     // 打印张数
                    Log.d(TAG, "directIntent: printNum -->" + printNum);
                    printerBean.setPrintNum(printNum);
                    String printData = jsonObject.getString("printData");      // 打印数据
                    Log.d(TAG, "directIntent: printData -->" + printData);
                    printerBean.setJsonData(printData);

                    targetIntent.putExtra("PRINTERBEAN", printerBean);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, PRINTDATA);
                break;
            // Liveness check opens ReadFaceActivity with only an optional trimmed amt. The reply
            // is built from that screen's own extras in onActivityResult.
            case "活体检验":
                try {
                    Log.d(TAG, "directIntent: 活体检验界面");
                    targetIntent.setClass(this, ReadFaceActivity.class);
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("amt")) {
                        String string = jsonObject.getString("amt");
                        Log.d(TAG, "directIntent: 接收金额-->" + string.trim());
                        targetIntent.putExtra("amt", string.trim());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, FACEBIO);
                break;
            // Face pay is supported only when bankAppType is 3: Bluetooth gives ComPosFaceSale,
            // MQTT gives BmpcSale with paymode "3", and any other interface gives MisFaceSale.
            case "人脸支付":
                try {
                    Log.d(TAG, "directIntent: 人脸支付界面");
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            targetIntent.setClass(this, ComPosFaceSaleActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT){
                            targetIntent.setClass(this, BmpcSaleActivity.class);
                            targetIntent.putExtra("paymode", "3");
                        } else {
                            targetIntent.setClass(this, MisFaceSaleActivity.class);
                        }
                    } else {
                        // For any other bankAppType, the caller gets resultCode "-1" with an
                        // unsupported-transaction message, but no toast and no broadcast, unlike
                        // the default branch.
                        resultIntent.putExtra("appName", appName);
                        resultIntent.putExtra("transId", transId);
                        resultIntent.putExtra("resultCode", "-1");
                        resultIntent.putExtra("resultMsg", "不支持该交易");
                        setResult(RESULT_CANCELED, resultIntent);
                        finish();
                        return;
                    }
                    targetIntent.putExtra("isThirdInvoke", "1");
                    if (jsonObject.has("sessionId")) {
                        sessId = (String) jsonObject.get("sessionId");
                        Log.d(TAG, "directIntent: sessionId -->" + sessId);
                        targetIntent.putExtra("sessionId", sessId);
                    }
                    // amt is required here as in the card sale, so a missing amt ends in the "-1"
                    // data-error reply.
                    String amt = jsonObject.getString("amt");
                    Log.d(TAG, "directIntent: 接收金额-->" + amt.trim());
                    targetIntent.putExtra("amt", amt.trim());

                    if (jsonObject.has("standid")) {
                        String standId = (String)jsonObject.get("standid");
                        Log.d(TAG, "directIntent: standid -->" + standId);
                        targetIntent.putExtra("standid", standId);
                    }
                    if (jsonObject.has("cashierid")) {
                        String cashierId = (String)jsonObject.get("cashierid");
                        Log.d(TAG, "directIntent: cashierid -->" + cashierId);
                        targetIntent.putExtra("cashierid", cashierId);
                    }
                    if (jsonObject.has("billno")) {
                        String billNo = (String)jsonObject.get("billno");
                        Log.d(TAG, "directIntent: billno -->" + billNo);
                        targetIntent.putExtra("billno", billNo);
                    }
                    if (jsonObject.has("productlist")) {
                        String productList = (String)jsonObject.get("productlist");
                        Log.d(TAG, "directIntent: productlist -->" + productList);
                        targetIntent.putExtra("productlist", productList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(this, "数据有误");
                    resultIntent.putExtra("appName", appName);
                    resultIntent.putExtra("transId", transId);
                    resultIntent.putExtra("resultCode", "-1");
                    resultIntent.putExtra("resultMsg", "数据有误");
                    setResult(RESULT_CANCELED, resultIntent);
                    finish();
                    return;
                }
                startActivityForResult(targetIntent, FACESALE);
                break;
            // For an unknown label, the caller gets resultCode "-99". This is the only path in
            // directIntent that also sends the in-package broadcast, here with a null TRANSDATA.
            default:
                Log.d(TAG, "directIntent: 不支持该交易:" + appName + "-" +transId);
                ToastUtils.show(this, "不支持该交易:" + appName + "-" +transId);

                resultIntent.putExtra("appName", appName);
                resultIntent.putExtra("transId", transId);
                resultIntent.putExtra("resultCode", "-99");
                resultIntent.putExtra("resultMsg", "不支持该交易");
                sendResultBroadcast(resultIntent.getStringExtra("resultCode"), resultIntent.getStringExtra("resultMsg"),null);
                setResult(RESULT_CANCELED, resultIntent);
                finish();
                break;
        }
    }

    /**
     * 处理目标activity回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Builds the reply for whichever child just returned. resultCode "0" is given only when
        // the child returned RESULT_OK, attached a PUBBEAN, and the request code's branch upgrades
        // the result. Every path broadcasts, sets the result and finishes, so the activity never
        // stays open after a child returns.
        Intent intent = new Intent();
        JSONObject jsonObject = new JSONObject();

        intent.putExtra("appName", appName);
        intent.putExtra("transId", transId);

        // 交易数据
        PubBean pubBean = null;

        if (data != null) {
            // The PubBean is read only when a data Intent exists. A child that finishes without
            // setResult data leaves pubBean null.
            pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
        }
        Log.i(TAG, "onActivityResult: resultCode-->" + resultCode);
        // Any non-OK child result gives "-1". The message is the PubBean's field44 text when
        // present and non-empty, otherwise the generic failure text. No transData extra is
        // attached on this path, and the broadcast carries "{}".
        if(resultCode != RESULT_OK){
            intent.putExtra("resultCode", "-1");
            intent.putExtra("resultMsg", "交易失败");
            if (pubBean != null) {
                if (!StringUtils.isEmpty(pubBean.getField44())) {
                    intent.putExtra("resultMsg", pubBean.getField44());
                }
            }
        } else {
            // The OK path starts at "-99" so any branch that does not confirm success leaves a
            // failure code in place.
            intent.putExtra("resultCode", "-99");
            intent.putExtra("resultMsg", "交易失败");
            // Without a PubBean, every request code stays at "-99", including FACEBIO and the
            // print codes whose branches do not read the bean. Those children must also return
            // PUBBEAN to get "0".
            if (pubBean == null) {
            } else {
                switch (requestCode) {    //判断请求码，将返回结果，封装成json
                    case LOGIN: // 签到
                    case BALANCE: //查余额
                    case SALE: //消费
                    case REFUND: //退款
                    case VOID:  //撤销
                    case SETTLE: //结算
                    case REPRINT_LASE: // 重打末笔
                    case REPRINT_ANY: // 重打印任意笔
                    case AGGREGATE_PAY: // 聚合支付
                    case AGGREGATE_REFUND: // 聚合退款
                    case SCAN_PAY: // 扫码支付
                    case SCAN_REFUND: // 扫码退款
                    case BILL_PAY: // 订单支付
                    case SCAN_LAST_RESULT:  //扫码末笔查询
                    case GETTRANSINFO: // 取交易数据
                    case REPRINT_DETAILS:
                    case FACESALE: // 人脸支付
                        try {
                            // resultTransData copies the PubBean into the JSON. Success
                            // additionally requires resCode "00"; any other resCode leaves the
                            // outer code at "-99" while transData still holds the child's own
                            // resCode and message.
                            resultTransData(requestCode, pubBean, jsonObject);    //将返回结果，封装成json
                            if (jsonObject.has("resCode") && jsonObject.getString("resCode").equals("00")) {
                                if (!StringUtils.isEmpty(pubBean.getElecInvoiceStr())) {
                                    // When the electronic invoice string starts with a fixed query
                                    // URL prefix, only the part after the prefix replaces resMsg.
                                    // For prefix + "ABC123", resMsg becomes "ABC123"; any other
                                    // invoice string is sent whole.
                                    if (pubBean.getElecInvoiceStr().startsWith("http://invoice.example:8181/inv-api/api/queryBilling/")) {
                                        jsonObject.put("resMsg", pubBean.getElecInvoiceStr().substring("http://invoice.example:8181/inv-api/api/queryBilling/".length()));
                                    } else {
                                        jsonObject.put("resMsg", pubBean.getElecInvoiceStr());
                                    }
                                }
                                intent.putExtra("resultCode", "0");
                                intent.putExtra("resultMsg", "交易成功");
                            }
                        } catch (JSONException e) {
                            Log.d(TAG, "onActivityResult: handle-->json失败");
                            e.printStackTrace();
                        }
                        break;
                    case FACEBIO:
                        try {
                            // The liveness reply always reports success with resCode "00" once the
                            // bean exists. amt, bioResult and picBase64 come straight from the
                            // child's extras, and org.json drops any of them that are null.
                            String amt = data.getStringExtra("amt");
                            String picBase64 = data.getStringExtra("picBase64");
                            String bioResult = data.getStringExtra("bioResult");
                            Log.d(TAG, "FACEBIO onActivityResult: amt=" + amt);
                            // The image and result values are logged only as "***" or null, so
                            // their content never reaches the log.
                            Log.d(TAG, "FACEBIO onActivityResult: picBase64=" + (picBase64 != null ? "***" : null));
                            Log.d(TAG, "FACEBIO onActivityResult: bioResult=" + (bioResult != null ? "***" : null));

                            jsonObject.put("resCode", "00");
                            jsonObject.put("resMsg", "交易成功");
                            jsonObject.put("amt", amt);
                            jsonObject.put("bioResult", bioResult);
                            jsonObject.put("picBase64", picBase64);

                            intent.putExtra("resultCode", "0");
                            intent.putExtra("resultMsg", "交易成功");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            intent.putExtra("resultCode", "-1");
                            intent.putExtra("resultMsg", "交易失败, 未知交易");
                        }
                        break;
                    case REPRINT:
                    case PRINTDATA:
                    case PRINTDETAIL:
                        // Print requests report success from RESULT_OK alone; no transaction
                        // fields are added, so transData is "{}".
                        intent.putExtra("resultCode", "0");
                        intent.putExtra("resultMsg", "交易成功");
                        break;
                    default:
                        intent.putExtra("resultCode", "-1");
                        intent.putExtra("resultMsg", "交易失败, 未知交易");
                }
            }
            Log.i(TAG, "onActivityResult: 交易类型:" + transId + "\n,jsonObject.toString()-->" + jsonObject.toString());
            // transData is attached only on the OK path; failures reply with code and message
            // alone.
            intent.putExtra("transData", jsonObject.toString());
        }
        // The broadcast goes out before setResult and finish, with the same code and message as
        // the reply Intent plus the JSON text.
        sendResultBroadcast(intent.getStringExtra("resultCode"), intent.getStringExtra("resultMsg"),jsonObject.toString());
        // The child's own resultCode is passed through, so a caller can see RESULT_OK while the
        // resultCode extra is "-99". Callers must check the extra, not just the activity result.
        setResult(resultCode, intent);
        finish();
    }

    /**
     * 封装回调数据，
     *
     *
     * @param pubBean 交易信息
     * @param jsonObject 封装返回数据json
     */
    private void resultTransData(int requestCode, PubBean pubBean, JSONObject jsonObject) throws JSONException {
        if (sessId != null) {
            jsonObject.put("sessionId", sessId);
        }
        jsonObject.put("resCode","FF");
        LoggerUtils.d("resultTransData resCode:" + pubBean.getResCode());
        jsonObject.put("resCode",pubBean.getResCode());

        // resMsg is a fixed success text for resCode "00"; otherwise it is the bean's field44
        // message.
        if("00".equals(pubBean.getResCode())){
            jsonObject.put("resMsg","交易成功");
        } else {
            jsonObject.put("resMsg",pubBean.getField44());
        }
        // Merchant name and ID, terminal ID and operator number come from the bean as they are.
        jsonObject.put("merchantName",pubBean.getShopName());
        jsonObject.put("merchantID",pubBean.getShopID());
        jsonObject.put("terminalID",pubBean.getPosID());
        jsonObject.put("operID",pubBean.getCurrentOperNo());
        jsonObject.put("cardIssuer", pubBean.getIssuerCode());
       try {
           // 无卡号时用订单号代替卡号
           if (pubBean.getPayType() != AppConstant.PAYTYPE_BANKCARD && StringUtils.isEmpty(pubBean.getPan())) {
               if (!StringUtils.isEmpty(pubBean.getCodeOrderNo())){
                   // Long order numbers keep their first character plus the last 16. A
                   // 20-character "ABCDEFGHIJKLMNOPQRST" becomes "A" + "EFGHIJKLMNOPQRST", 17
                   // characters. Orders of 16 characters or fewer are sent whole.
                   if (StringUtils.length(pubBean.getCodeOrderNo()) > 16) {
                       int length = StringUtils.length(pubBean.getCodeOrderNo());
                       jsonObject.put("cardNo", pubBean.getCodeOrderNo().substring(0,1) + pubBean.getCodeOrderNo().substring(length - 16));

                   } else {
                       jsonObject.put("cardNo", pubBean.getCodeOrderNo());
                   }
               }
           } else {
               // Bank-card payments, or any payment that has a card number, report the card number
               // as stored in the bean.
               jsonObject.put("cardNo", pubBean.getPan());
           }
       } catch (Exception e) {

       }
        jsonObject.put("cardInputMethod", pubBean.getCardInputMode());
        jsonObject.put("expDate", pubBean.getExpDate());
        LoggerUtils.d("transtype="+pubBean.getTransType());
        // Only the first element of the array returned by getTransName is sent as transName.
        jsonObject.put("transName", TransUtils.getTransName(pubBean.getTransType())[0]);
        jsonObject.put("batchNo", pubBean.getBatchNo());
        jsonObject.put("traceNo", pubBean.getTraceNo());
        jsonObject.put("checkNo", pubBean.getInvoice());
        jsonObject.put("refNo", pubBean.getSystemRefNum());
        jsonObject.put("authCode", pubBean.getAuthCode());
        jsonObject.put("transDate", pubBean.getDate());
        // 交易日期为 MMdd 或 yyMMdd 时补齐年份
        String currentDate = TimeUtils.getTimeNow("yyyyMMdd");
        // Short dates are widened to 8 digits from today's date. A 4-character MMdd value gets the
        // current four-digit year in front, and a 6-character yyMMdd value gets the first two
        // digits of the current year. Other lengths keep the raw value put just above.
        if (pubBean.getDate().length() == 4) {
            jsonObject.put("transDate",currentDate.substring(0,4) + pubBean.getDate());
        } else if (pubBean.getDate().length() == 6){
            jsonObject.put("transDate",currentDate.substring(0,2) + pubBean.getDate());
        }
        jsonObject.put("transTime", pubBean.getTime());
        // amt and orgAmt use the formatted field getters and are added only when the underlying
        // amount object exists.
        if (pubBean.getAmount() != null) {
            jsonObject.put("amt", pubBean.getAmountField());
        }
        jsonObject.put("accountBalance", pubBean.getBalance());
        jsonObject.put("orgRefNo", pubBean.getOldRefnum());

        jsonObject.put("orderNo", pubBean.getCodeOrderNo());

        if (pubBean.getOldAmount() != null) {
            jsonObject.put("orgAmt", pubBean.getOldAmountField());
        }
        // refundOrderNo is filled for scan refunds; orderNo above holds the original scan order
        // number.
        jsonObject.put("refundOrderNo", pubBean.getCodeRefundOrderNo());

        // Concatenating "" turns the numeric pay type into a string, so callers always read
        // payType as text.
        jsonObject.put("payType",pubBean.getPayType() + "");
        jsonObject.put("cardType",pubBean.getCardType());
        jsonObject.put("userId",pubBean.getUserId());
        jsonObject.put("subOpenId",pubBean.getSubOpenId());
    }

    /**
     * Sends the outcome as a broadcast under RESCODE, RESMSG and TRANSDATA. TRANSDATA may be null,
     * as in the unknown-label path, or "{}" when nothing was filled.
     */
    public void sendResultBroadcast(String code,String msg,String transData){
        Log.d("sendResult", "resCode=" + code + ", resMsg=" + msg + ", data=" + transData);

        Bundle bundle = new Bundle();
        bundle.putString("RESCODE", code);
        bundle.putString("RESMSG",msg);
        bundle.putString("TRANSDATA",transData);

        Intent intent = new Intent("com.braletec.cashier.service.myReciver");
        // FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in stopped packages get the intent.
        // setPackage then limits delivery to receivers inside this app's own package, so other
        // apps never see the result data.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

}
