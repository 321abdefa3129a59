/*
 * Receives an external request carrying a "transType" code and a JSON "transData" string. It picks
 * a transaction screen from the stored bankAppType and MIS_PINPAD_INTERFACE parameters, then
 * starts that screen for result. When the screen returns, onActivityResult turns the returned
 * PubBean into a JSON reply, using resultTransData on success and packErrResult on failure. The
 * reply goes back to the caller through setResult and is also broadcast inside this app's own
 * package. The transType field is saved in onCreate and read again in onActivityResult. That is
 * how the reply is labeled with the type that was requested.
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
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcRefundActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcSaleActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcSettleActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcVoidActivity;
import com.braletec.cashier.activity.trans.common.PrintTotalActivity;
import com.braletec.cashier.activity.trans.common.RePrintWaterActivity;
import com.braletec.cashier.activity.trans.compos.ComPosBalanceActivity;
import com.braletec.cashier.activity.trans.compos.ComPosLoginActivity;
import com.braletec.cashier.activity.trans.compos.ComPosRefundActivity;
import com.braletec.cashier.activity.trans.compos.ComPosSaleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosSettleActivity;
import com.braletec.cashier.activity.trans.compos.ComPosVoidActivity;
import com.braletec.cashier.activity.trans.mis.MisBalanceActivity;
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
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.TransUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TransActivity extends Activity {

    /**
     * Request codes for startActivityForResult, one per supported transType string ("01"→SALE,
     * "51"→LOGIN, "62"→REPRINT_SETTLE and so on). onActivityResult switches on them to choose how
     * to build the reply.
     */
    public static final int SALE = 1;
    public static final int VOID = 2;
    public static final int REFUND = 3;
    public static final int BALANCE = 4;
    public static final int LOGIN = 51;
    public static final int SETTLE = 52;
    public static final int REPRINT = 61;
    public static final int REPRINT_SETTLE = 62;

    private String TAG = "TransActivity";
    /**
     * When non-null, resultTransData copies this into the success reply as "sessionId". When null,
     * that key is left out.
     */
    private String sessId;
    /**
     * Kept from the launching intent so onActivityResult can echo the same code in both the result
     * intent and the broadcast.
     */
    private String transType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        // The bind is only requested while the application-wide flag says the ComPos service is
        // not yet bound. This avoids a second bind on each new request.
        if (!MyApplication.isBindComPosService) {
            MyApplication.getInstance().bindComPosService();
        }
        Intent oldIntent = getIntent();
        transType = oldIntent.getStringExtra("transType");
        LoggerUtils.i("第三方调用：transType:" + transType);
        // Without a transType nothing is dispatched. The caller gets RESULT_CANCELED with no data
        // and no broadcast is sent.
        if (transType != null) {
            directIntent(transType, oldIntent);
        } else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Builds the two-key reply used for every failure and for the reprint-settlement success. For
     * example, ("FF", "数据有误") gives {"rspCode":"FF","rspMsg":"数据有误"}. If a put fails, the partly
     * built object is still returned.
     */
    private String packErrResult(String rspCode, String rspMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("rspCode", rspCode);
            json.put("rspMsg", rspMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * 根据交易类型跳转到对应交易界面：
     * 01：消费，02：撤销，03：退货，04：余额查询，51：签到，52：结算，61：重打印，62：重打印结算单
     *
     * @param transType 交易类型
     * @param oldIntent 第三方调用的intent
     */
    private void directIntent(String transType, Intent oldIntent) {
        // intent is the forward request to the chosen transaction screen. itent1 carries only a
        // failure reply back to the caller when dispatch stops early.
        Intent intent = new Intent();
        Intent itent1 = new Intent();
        // Starts as an empty object, so a missing transData still lets key lookups run. Fields
        // that are required, such as transAmount for a sale, then throw and take the error path.
        JSONObject jsonObject = new JSONObject();
        try {
            String str = oldIntent.getStringExtra("transData");
            Log.i(TAG, "transData:" + str);
            if (str != null) {
                jsonObject = new JSONObject(str);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            ToastUtils.show(TransActivity.this, "数据有误");
            itent1.putExtra("transType", transType);
            String errMsg = "数据有误";
            String errCode = "FF";
            itent1.putExtra("transData", packErrResult(errCode, errMsg));
            setResult(Activity.RESULT_CANCELED, itent1);
            finish();
            return;
        }
        // The raw transData string is forwarded unchanged alongside the individual extras, so the
        // target screen receives both.
        intent.putExtra("transData", oldIntent.getStringExtra("transData"));
        switch (transType) {
            case "01":
                try {
                    Log.i(TAG, "directIntent: 调用消费界面");
                    // Routing used by sale, void and refund. With bankAppType 3, a COM or USB
                    // pinpad goes to the Misb screen, Bluetooth goes to ComPos, and BMPC MQTT goes
                    // to Bmpc with paymode "1". Any other interface value, including the default
                    // 0, goes to Mis. bankAppType 4 uses the Auto screen. Any other app type
                    // finishes without setResult, so the caller sees RESULT_CANCELED with null
                    // data.
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                                ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                            intent.setClass(TransActivity.this, MisbSaleActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            intent.setClass(TransActivity.this, ComPosSaleActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            intent.setClass(TransActivity.this, BmpcSaleActivity.class);
                            intent.putExtra("paymode", "1");
                        } else {
                            intent.setClass(TransActivity.this, MisSaleActivity.class);
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        intent.setClass(TransActivity.this, AutoSaleActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    // Every branch that starts a transaction screen sets this flag to "1".
                    intent.putExtra("isThirdInvoke", "1");
                    // 接收金额
                    String amount = jsonObject.getString("transAmount");
                    // transAmount is required for a sale: getString throws JSONException when the
                    // key is absent, and that leads to the "FF" error reply. The value is
                    // forwarded trimmed, so " 100 " is sent as "100".
                    Log.d(TAG, "directIntent: 接收金额-->" + amount.trim());
                    intent.putExtra("amt", amount.trim());
                    // The register number and cashier number are optional. They are renamed to the
                    // "standid" and "cashierid" extras that the target screen reads.
                    if(jsonObject.has("cashPcNum")) {
                        String standId = (String) jsonObject.get("cashPcNum");
                        Log.d(TAG, "directIntent: standid -->"+standId);
                        intent.putExtra("standid", standId);
                    }
                    if(jsonObject.has("cashierNum")) {
                        String cashierId = (String) jsonObject.get("cashierNum");
                        Log.d(TAG, "directIntent: cashierid -->"+cashierId);
                        intent.putExtra("cashierid", cashierId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(TransActivity.this, "数据有误");
                    itent1.putExtra("transType", transType);
                    String errMsg = "数据有误";
                    String errCode = "FF";
                    itent1.putExtra("transData", packErrResult(errCode, errMsg));
                    setResult(Activity.RESULT_CANCELED, itent1);
                    finish();
                    return;
                }
                // The SALE request code is what makes onActivityResult build a full transaction
                // reply for this screen.
                startActivityForResult(intent, SALE);
                break;

            case "02": // 撤销交易
                try {
                    Log.i(TAG, "directIntent: 调用撤销界面");
                    // Same routing as the sale branch, but it ends at the void screens.
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                                ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                            intent.setClass(TransActivity.this, MisbVoidActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            intent.setClass(TransActivity.this, ComPosVoidActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            intent.setClass(TransActivity.this, BmpcVoidActivity.class);
                            intent.putExtra("paymode", "1");
                        } else {
                            intent.setClass(TransActivity.this, MisVoidActivity.class);
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        intent.setClass(TransActivity.this, AutoVoidActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    intent.putExtra("isThirdInvoke", "1");
                    // 接收金额
                    if (jsonObject.has("transAmount")) {
                        String amount = jsonObject.getString("transAmount");
                        Log.d(TAG, "directIntent: 接收金额-->" + amount.trim());
                        intent.putExtra("amt", amount.trim());
                    }
                    if (jsonObject.has("oldPostrace")) {
                        String oldTrace = (String) jsonObject.get("oldPostrace");
                        Log.d(TAG, "directIntent: 接收原凭证号-->" + oldTrace);
                        intent.putExtra("orgTraceNo", oldTrace);
                    }
                    if (jsonObject.has("cashPcNum")) {
                        String standid = (String) jsonObject.get("cashPcNum");
                        Log.d(TAG, "directIntent: standid -->" + standid);
                        intent.putExtra("standid", standid);
                    }
                    if (jsonObject.has("cashierNum")) {
                        String cashierid = (String) jsonObject.get("cashierNum");
                        Log.d(TAG, "directIntent: cashierid -->" + cashierid);
                        intent.putExtra("cashierid", cashierid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(TransActivity.this, "数据有误");
                    itent1.putExtra("transType", transType);
                    String errMsg = "数据有误";
                    String errCode = "FF";
                    itent1.putExtra("transData", packErrResult(errCode, errMsg));
                    setResult(Activity.RESULT_CANCELED, itent1);
                    finish();
                    return;
                }
                // Only reached when routing and field reading both succeeded; every earlier
                // failure has already returned.
                startActivityForResult(intent, VOID);
                break;

            case "03": // 退货交易
                try {
                    Log.i(TAG, "directIntent: 调用退货界面");
                    // Same routing again, this time to the refund screens.
                    if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                        if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                                ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                            intent.setClass(TransActivity.this, MisbRefundActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                            intent.setClass(TransActivity.this, ComPosRefundActivity.class);
                        } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                            intent.setClass(TransActivity.this, BmpcRefundActivity.class);
                            intent.putExtra("paymode", "1");
                        } else {
                            intent.setClass(TransActivity.this, MisRefundActivity.class);
                        }
                    } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                        intent.setClass(TransActivity.this, AutoRefundActivity.class);
                    } else {
                        finish();
                        return;
                    }
                    intent.putExtra("isThirdInvoke", "1");
                    // 接收金额
                    if (jsonObject.has("transAmount")) {
                        String amount = jsonObject.getString("transAmount");
                        Log.d(TAG, "directIntent: 接收金额-->" + amount.trim());
                        intent.putExtra("amt", amount.trim());
                    }
                    // A refund can identify the original transaction by host reference
                    // (oldHostTrace, passed on as orgRefNo) and by its date (oldTransDate). Both
                    // are optional.
                    if (jsonObject.has("oldHostTrace")) {
                        String orgRefNo = (String) jsonObject.get("oldHostTrace");
                        Log.d(TAG, "directIntent: 接收原参考号-->" + orgRefNo);
                        intent.putExtra("orgRefNo", orgRefNo);
                    }
                    if (jsonObject.has("oldTransDate")) {
                        String oldTransDate = (String) jsonObject.get("oldTransDate");
                        Log.d(TAG, "directIntent: 接收原交易日期-->" + oldTransDate);
                        intent.putExtra("oldTransDate", oldTransDate);
                    }
                    if (jsonObject.has("cashPcNum")) {
                        String standid = (String) jsonObject.get("cashPcNum");
                        Log.d(TAG, "directIntent: standid -->" + standid);
                        intent.putExtra("standid", standid);
                    }
                    if (jsonObject.has("cashierNum")) {
                        String cashierid = (String) jsonObject.get("cashierNum");
                        Log.d(TAG, "directIntent: cashierid -->" + cashierid);
                        intent.putExtra("cashierid", cashierid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(TransActivity.this, "数据有误");
                    itent1.putExtra("transType", transType);
                    String errMsg = "数据有误";
                    String errCode = "FF";
                    itent1.putExtra("transData", packErrResult(errCode, errMsg));
                    setResult(Activity.RESULT_CANCELED, itent1);
                    finish();
                    return;
                }
                // Started with the REFUND request code, which onActivityResult handles the same
                // way as SALE and VOID.
                startActivityForResult(intent, REFUND);
                break;

            // No transData fields are read here, so no JSON error can occur. With bankAppType 3
            // and a BMPC MQTT pinpad there is no balance screen, and the activity finishes without
            // a result.
            case "04": // 余额查询
                Log.i(TAG, "directIntent: 调用查余额");
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                            ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                        intent.setClass(TransActivity.this, MisbBalanceActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        intent.setClass(TransActivity.this, ComPosBalanceActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        finish();
                        return;
                    } else {
                        intent.setClass(TransActivity.this, MisBalanceActivity.class);
                    }
                } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                    intent.setClass(TransActivity.this, AutoBalanceActivity.class);
                } else {
                    finish();
                    return;
                }
                intent.putExtra("isThirdInvoke", "1");
                startActivityForResult(intent, BALANCE);
                break;

            // Sign-in follows the balance routing: BMPC MQTT is not supported and finishes without
            // a result.
            case "51": // 签到
                Log.i(TAG, "directIntent: 调用签到");
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                            ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                        intent.setClass(TransActivity.this, MisbLoginActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        intent.setClass(TransActivity.this, ComPosLoginActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        finish();
                        return;
                    } else {
                        intent.setClass(TransActivity.this, MisLoginActivity.class);
                    }
                } else if (ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
                    intent.setClass(TransActivity.this, AutoLoginActivity.class);
                } else {
                    finish();
                    return;
                }
                intent.putExtra("isThirdInvoke", "1");
                startActivityForResult(intent, LOGIN);
                break;

            // Settlement does support BMPC MQTT, but without the paymode extra. Only bankAppType 3
            // is routed; app type 4 finishes without a result.
            case "52": // 结算
                Log.i(TAG, "directIntent: 调用结算");
                if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
                    if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM ||
                            ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                        intent.setClass(TransActivity.this, MisbSettleActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                        intent.setClass(TransActivity.this, ComPosSettleActivity.class);
                    } else if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                        intent.setClass(TransActivity.this, BmpcSettleActivity.class);
                    } else {
                        intent.setClass(TransActivity.this, MisSettleActivity.class);
                    }
                } else {
                    finish();
                    return;
                }
                intent.putExtra("isThirdInvoke", "1");
                startActivityForResult(intent, SETTLE);
                break;

            // Reprinting does not depend on app type or pinpad. An optional oldPostrace picks the
            // receipt and is passed on as checkNo.
            case "61": // 重打印
                try {
                    Log.i(TAG, "directIntent: 调用重打印");
                    intent.setClass(TransActivity.this, RePrintWaterActivity.class);
                    intent.putExtra("isThirdInvoke", "1");
                    if (jsonObject != null && jsonObject.has("oldPostrace")) {
                        String oldPostrace = (String) jsonObject.get("oldPostrace");
                        Log.i(TAG, "directIntent: oldPostrace -->" + oldPostrace);
                        intent.putExtra("checkNo", oldPostrace);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtils.show(TransActivity.this, "数据有误");
                    itent1.putExtra("transType", transType);
                    String errMsg = "数据有误";
                    String errCode = "FF";
                    itent1.putExtra("transData", packErrResult(errCode, errMsg));
                    setResult(Activity.RESULT_CANCELED, itent1);
                    finish();
                    return;
                }
                startActivityForResult(intent, REPRINT);
                break;

            // Opens the settlement-totals print screen with printFlag "2". onActivityResult
            // answers this request with a fixed "00" success rather than reading the PubBean.
            case "62": // 重打印结算单
                Log.i(TAG, "directIntent: 重打印结算单");
                intent.setClass(TransActivity.this, PrintTotalActivity.class);
                intent.putExtra("isThirdInvoke", "1");
                intent.putExtra("printFlag", "2");
                startActivityForResult(intent, REPRINT_SETTLE);
                break;

            // An unrecognized code is the only case in this method that both broadcasts the "FF"
            // reply and returns it through setResult before finishing.
            default:
                Log.d(TAG, "directIntent: 不支持该交易:" + transType);
                ToastUtils.show(TransActivity.this, "不支持该交易");
                itent1.putExtra("transType", transType);
                String errMsg = "不支持该交易";
                String errCode = "FF";
                itent1.putExtra("transData", packErrResult(errCode, errMsg));
                sendResultBroadcast(transType, itent1.getStringExtra("transData"));
                setResult(Activity.RESULT_CANCELED, itent1);
                finish();
                break;
        }
    }

    /**
     * Builds the reply for any started screen and passes its resultCode through to the caller
     * unchanged. On failure the defaults "FF"/"交易失败" are replaced by the PubBean's resCode and
     * field44 when they are non-empty. For example, a cancel with resCode "55" and an empty
     * field44 gives {"rspCode":"55","rspMsg":"交易失败"}.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Intent intent = new Intent();
        // Stays "{}" when the screen returns RESULT_OK without a PubBean, or when resultTransData
        // throws.
        String rspTransData = "{}";
        JSONObject rspData = new JSONObject();
        PubBean pubBean = null;
        if (data != null) {
            // The transaction screens hand their outcome back as a serialized PubBean under the
            // "PUBBEAN" extra. Without a data intent, pubBean stays null.
            pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
        }
        Log.i(TAG, "onActivityResult: resultCode-->" + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            // 非成功
            String errCode = "FF";
            String errMsg = "交易失败";
            if (pubBean != null) {
                if (!StringUtils.isEmpty(pubBean.getResCode())) {
                    errCode = pubBean.getResCode();
                }
                if (!StringUtils.isEmpty(pubBean.getField44())) {
                    errMsg = pubBean.getField44();
                }
            }
            rspTransData = packErrResult(errCode, errMsg);
        } else if (pubBean != null) {
            // Every request code except REPRINT_SETTLE builds the full field set. A code this
            // class never issued gets rspCode "-1".
            switch (requestCode) {
                case SALE:
                case VOID:
                case REFUND:
                case BALANCE:
                case LOGIN:
                case SETTLE:
                case REPRINT:
                    try {
                        rspTransData = resultTransData(requestCode, pubBean, rspData);
                    } catch (JSONException e) {
                        Log.d(TAG, "onActivityResult: handle-->json失败");
                        e.printStackTrace();
                    }
                    break;
                case REPRINT_SETTLE:
                    // 重打印结算单
                    rspTransData = packErrResult("00", "交易成功");
                    break;
                default:
                    rspTransData = packErrResult("-1", "交易失败, 未知交易");
            }
        }
        Log.i(TAG, "onActivityResult: 交易类型:" + transType + "\n," +
                "rspTransData-->" + rspTransData);
        intent.putExtra("transType", transType);
        intent.putExtra("transData", rspTransData);

        // The broadcast carries the same JSON string that is put into the result intent.
        sendResultBroadcast(transType, rspTransData);

        setResult(resultCode, intent);
        finish();
    }

    /**
     * Fills rspData from the PubBean and returns it as a string. Android's JSONObject.put removes
     * a key when the value is null, so any PubBean getter that returns null leaves its key out of
     * the reply. "rspMsg" is "交易成功" for resCode "00"; otherwise it is the host message in field44.
     */
    private String resultTransData(int requestCode, PubBean pubBean, JSONObject rspData) throws JSONException {
        if (sessId != null) {
            rspData.put("sessionId", sessId);
        }
        // Placeholder only; the next put replaces it, or removes the key when resCode is null.
        rspData.put("rspCode", "FF");
        LoggerUtils.d("resultTransData resCode:" + pubBean.getResCode());
        rspData.put("rspCode", pubBean.getResCode());
        if ("00".equals(pubBean.getResCode())) {
            rspData.put("rspMsg", "交易成功");
        } else {
            rspData.put("rspMsg", pubBean.getField44());
        }
        // The display name is the first element of the array that TransUtils returns for the
        // PubBean's transaction type.
        rspData.put("transName", TransUtils.getTransName(pubBean.getTransType())[0]);
        // For non-bank-card payments with no PAN, the order number is returned as cardNo. Longer
        // order numbers are cut to their first character plus their last 16. For example, the
        // 20-character "A1234567890123456789" becomes "A4567890123456789". Any exception here is
        // swallowed, and cardNo is then left out.
        try {
            // 非卡交易且无卡号时，以订单号作为卡号返回
            if (pubBean.getPayType() != AppConstant.PAYTYPE_BANKCARD && StringUtils.isEmpty(pubBean.getPan())) {
                if (!StringUtils.isEmpty(pubBean.getCodeOrderNo())) {
                    if (StringUtils.length(pubBean.getCodeOrderNo()) > 16) {
                        int codeOrderNoLength = StringUtils.length(pubBean.getCodeOrderNo());
                        rspData.put("cardNo", pubBean.getCodeOrderNo().substring(0, 1)
                                + pubBean.getCodeOrderNo().substring(codeOrderNoLength - 16));
                    } else {
                        rspData.put("cardNo", pubBean.getCodeOrderNo());
                    }
                }
            } else {
                rspData.put("cardNo", pubBean.getPan());
            }
        } catch (Exception e) {
        }
        // transAmount, totalAmount and settleAmount all carry the same formatted amount field.
        // They are only written when the PubBean has an amount.
        if (pubBean.getAmount() != null) {
            rspData.put("transAmount", pubBean.getAmountField());
            rspData.put("totalAmount", pubBean.getAmountField());
            rspData.put("settleAmount", pubBean.getAmountField());
        }

        // The host may send the date as MMdd or yyMMdd. A 4-character date gets the current
        // four-digit year in front. A 6-character date gets the current year's first two digits in
        // front. Any other length is kept as received.
        rspData.put("transDate", pubBean.getDate());
        String str = TimeUtils.getTimeNow("yyyyMMdd");
        if (pubBean.getDate().length() == 4) {
            //MMdd
            rspData.put("transDate", str.substring(0, 4) + pubBean.getDate());
        } else if (pubBean.getDate().length() == 6) {
            //yyMMdd
            rspData.put("transDate", str.substring(0, 2) + pubBean.getDate());
        }
        rspData.put("transTime", pubBean.getTime());
        rspData.put("expDate", pubBean.getExpDate());
        rspData.put("referNo", pubBean.getSystemRefNum()); // 参考号
        rspData.put("orgReferNo", pubBean.getOldRefnum()); // 原参考号
        rspData.put("orgTraceNo", pubBean.getOldInvoice());
        rspData.put("authNo", pubBean.getAuthCode());
        rspData.put("terminalId", pubBean.getPosID());
        rspData.put("merchantId", pubBean.getShopID());
        rspData.put("merchantName", pubBean.getShopName());
        rspData.put("acquirerBank", pubBean.getAcqCenterCode());
        rspData.put("issuerBank", pubBean.getIssuerCode());
        rspData.put("posOperId", pubBean.getCurrentOperNo());
        rspData.put("traceNo", pubBean.getInvoice());
        rspData.put("batchNo", pubBean.getBatchNo());
        // The first two characters of the entry mode are mapped to swipingCard: "01"→M, "90"→S,
        // "05"→I, "07"→C. Any other prefix, or a null mode, leaves swipingCard out.
        String cardInputMode = pubBean.getCardInputMode();

        if (cardInputMode != null) {
            if ("01".equals(cardInputMode.substring(0, 2))) {
                rspData.put("swipingCard", "M");
            } else if ("90".equals(cardInputMode.substring(0, 2))) {
                rspData.put("swipingCard", "S");
            } else if ("05".equals(cardInputMode.substring(0, 2))) {
                rspData.put("swipingCard", "I");
            } else if ("07".equals(cardInputMode.substring(0, 2))) {
                rspData.put("swipingCard", "C");
            }
        }
        // Every reply built here reports the transaction as online.
        rspData.put("offlineTrans", "0");
        return rspData.toString();
    }

    /**
     * The transType argument only appears in the log. RESCODE and RESMSG are fixed strings, and
     * only TRANSDATA changes between calls.
     */
    public void sendResultBroadcast(String transType, String transData) {
        Log.d("sendResult", "transType=" + transType + ", data=" + transData);
        Bundle bundle = new Bundle();
        bundle.putString("RESCODE", "0");
        bundle.putString("RESMSG", "transType");
        bundle.putString("TRANSDATA", transData);

        //创建一个intent
        Intent intent = new Intent("com.braletec.cashier.service.myReciver");
        // FLAG_INCLUDE_STOPPED_PACKAGES also reaches receivers in stopped packages. setPackage
        // limits delivery to receivers inside this app's own package.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(getPackageName());
        //把bundle对象放到intent中
        intent.putExtras(bundle);
        //发送广播
        sendBroadcast(intent);
    }
}
