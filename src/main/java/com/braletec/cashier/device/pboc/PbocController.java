/*
 * Drives one card transaction through a PBOC/EMV kernel reached over an Android remote interface,
 * and holds the card data it returns. The constructor obtains the kernel and builds one
 * PBOCHandler. startPBOC then passes in the amount, merchant parameters and a kernel flow chosen
 * from the transaction type. Each kernel callback records the current PBOCStep and sets
 * pbocStateChanged, and most of them hand the step to the activity when it implements
 * PBOCCallBack. The activity answers through the import methods, which only act in the matching
 * step. Online requests and replies fill the ARQC, TC and reversal field 55 strings and the tag
 * fields.
 */
package com.braletec.cashier.device.pboc;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Constants.PbocConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.interfaces.PBOCCallBack;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.utils.Tlv2Map;
import com.evretec.utils.TlvUtil;
import com.zacloud.deviceservice.aidl.CandidateAppInfo;
import com.zacloud.deviceservice.aidl.CheckCardListener;
import com.zacloud.deviceservice.aidl.IPBOC;
import com.zacloud.deviceservice.aidl.OnlineResultHandler;
import com.zacloud.deviceservice.aidl.PBOCHandler;

import java.util.List;
import java.util.Map;

public class PbocController {

    private final String TAG = "PbocController";

    /**
     * Returns the object built most recently by the constructor, or null if none has been built
     * yet; nothing else assigns the static field.
     */
    public static PbocController getInstance() {
        return instance;
    }

    private static PbocController instance;

    /**
     * Even if the kernel cannot be obtained, the object is still built and published as the
     * instance; ipboc and pbocHandler then stay null, and startPBOC reports that PBOC is not
     * initialised.
     */
    public PbocController(TransBaseActivity activity) {
        this.activity = activity;

        try {
            ipboc = DeviceHelper.getPBOC();
            initPBOC();
        } catch ( RemoteException e) {
            e.printStackTrace();
        } catch ( DeviceSecurityException e) {
            e.printStackTrace();
        }

        instance = this;
    }

    /**
     * PBOC流程步骤
     */
    public enum PBOCStep {
        /**
         * Starting value, and the value startPBOC resets to; no kernel callback sets it.
         */
        None,
        RequestAmount,//请输入金额
        SelectApplication,//选择应用
        ConfirmCardInfo,//确认卡片信息
        RequestInputPIN,//请输入密码
        ConfirmCertInfo,//确认持卡人证件信息
        RequestOnlineProcess,//等待联机
        TransactionResult//交易结束
    }

    /**
     * Built once in initPBOC and passed to every startPBOC call, so all kernel callbacks of every
     * run land in the same anonymous handler.
     */
    private PBOCHandler pbocHandler;
    private IPBOC ipboc;
    private TransBaseActivity activity;
    /**
     * Read only by startPBOC to pick the kernel flow; if it is left null, none of the comparisons
     * match and the simple flow is used.
     */
    private AppConstant.TransType transType;
    /**
     * Written by each kernel callback and reset by startPBOC; every import method except
     * inputOnlineResult compares against it before talking to the kernel.
     */
    private PBOCStep pbocStep = PBOCStep.None;
    /**
     * Becomes true when any handler callback or the online result callback runs, and false after
     * the activity imports an answer. This lets a reader tell a new kernel request from one that
     * was already answered.
     */
    private boolean pbocStateChanged = true;//PBOC监听流程是否改变
    /**
     * 是否联机PIN
     */
    private boolean pbocIsOnlinePin;
    /**
     * Decimal digits in the unit the kernel expects; startPBOC parses it and sends 0 when it is
     * null or not a whole number.
     */
    private String amount;
    /**
     * Holds the last kernel result code as a decimal string, for example "0"; it is empty until
     * the first result or online request.
     */
    private String pbocResult = "";
    private String pbocCertType;
    private String pbocCertInfo;
    /**
     * TLV hex with some tags removed, built from the kernel's ARQC data in onRequestOnlineProcess.
     */
    private String arqcField55;
    /**
     * Set only when the online result is accepted, and then holds the kernel's unfiltered result
     * TLV.
     */
    private String tcField55;
    /**
     * Rewritten on every online result callback, whatever the result, from the reversal TLV with
     * tags 9B and 50 removed.
     */
    private String reversalField55;

    /**
     * Filled by pasePBOCICData from EMV tags; a value already stored stays in place when a later
     * TLV lacks that tag or has it empty.
     */
    private String APPNAME;
    private String APPLABEL;
    private String AID;
    private String ATC;
    private String TSI;
    private String CID;
    private String AC;
    private String CVMR;
    private String TVR;
    private String AIP;

    /**
     * No tag in pasePBOCICData maps to these four or to CVMR, so within this class they change
     * only through their setters.
     */
    private String AUC;
    private String ARC;
    private String TCAP;
    private String ISSAPPDATA;

    private String UNPRENUMBER;
    private String TCOUNTRYCODE;
    private String CURRENCY_CODE;
    private String SCRIPT_RESULT;

    /**
     * Stops any card detection and aborts any kernel flow left running before the handler is
     * built. When ipboc is null it returns early and leaves pbocHandler null.
     */
    private void initPBOC() {
        try {
            if (null == ipboc) {
                return;
            }
            ipboc.stopCheckCard();
            ipboc.abortPBOC();
            // The handler's methods are invoked by the remote kernel. Each method that needs
            // screen work posts it to the activity's main thread through runOnUiThread or the
            // toast helper.
            pbocHandler = new PBOCHandler.Stub() {

                @Override
                public void onTransactionResult(int result, Bundle data)
                        throws RemoteException {
                    Log.d(TAG, "pbocHandler.onTransactionResult result = " + result);
                    // The result string and TransactionResult step are stored before the switch,
                    // so they are set even for results that close the activity.
                    pbocResult = result + "";
                    pbocStep = PBOCStep.TransactionResult;
                    pbocStateChanged = true;

                    String msg = data.getString("ERROR");
                    Log.d(TAG, "onTransactionResult result = " + result + ",msg = " + msg);
                    // Only 0, EMV_COMPLETE and QPBOC_TC keep the activity open. Every other code
                    // shows a toast and finishes the activity with RESULT_CANCELED.
                    switch (result) {
                        case 0:
                            pbocResult = result + "";
                            break;

                        case 1:
                            ToastUtils.toastOnUiThread(activity, "交易拒绝[错误码:1]");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;  //交易拒绝

                        case PbocConstant.EMV_ERROR:
                            ToastUtils.toastOnUiThread(activity, "交易中止");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;  //交易中止


                        case PbocConstant.EMV_FALLBACK:  //读卡失败
                            pbocResult = result + "";
                            ToastUtils.toastOnUiThread(activity, "读卡失败");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.EMV_APP_BLOCKED:
                            ToastUtils.toastOnUiThread(activity, "应用锁定");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.EMV_AMOUNT_EXCEED_ON_RFLIMIT_CHECK:
                            ToastUtils.toastOnUiThread(activity, "请使用其它界面卡交易");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.EMV_CARD_BIN_CHECK_FAIL:
                            ToastUtils.toastOnUiThread(activity, "读卡失败（或该卡已列入黑名单)\n交易拒绝");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.EMV_CARD_BLOCKED:
                            ToastUtils.toastOnUiThread(activity, "卡片锁定");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.EMV_MULTI_CARD_ERROR:
                            ToastUtils.toastOnUiThread(activity, "多卡冲突");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.EMV_RFCARD_PASS_FAIL:
                            ToastUtils.toastOnUiThread(activity, "挥卡失败\n交易中止");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.EMV_COMPLETE:
                            pbocResult = result + "";
                            break;

                        case PbocConstant.EMV_FOREIGNCARD_NOTSUPPORT:
                            ToastUtils.toastOnUiThread(activity, "暂不支持外卡交易");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case 143:
                            ToastUtils.toastOnUiThread(activity, "卡片移位\n交易中止");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        //qpboc

                        case PbocConstant.QPBOC_ERROR:
                            ToastUtils.toastOnUiThread(activity, "读卡失败");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.QPBOC_TC:
                            pbocResult = result + "";
                            break;

                        case PbocConstant.QPBOC_CONT:
                            ToastUtils.toastOnUiThread(activity, "请插卡交易");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.QPBOC_NO_APP:
                            ToastUtils.toastOnUiThread(activity, "无应用或应用选择失败");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        case PbocConstant.QPBOC_AAC:
                            ToastUtils.toastOnUiThread(activity, "qPBOC交易拒绝");
                            activity.finish(Activity.RESULT_CANCELED);
                            break;

                        // Codes without their own case use the kernel's ERROR text when present.
                        // Otherwise the code goes into the message as two or more lowercase hex
                        // digits, for example result 200 gives "交易拒绝\n错误码[c8]".
                        default:
                            if (msg != null) {
                                msg = msg + "\n交易拒绝";
                            } else {
                                msg = String.format("交易拒绝\n错误码[%02x]", result);
                            }
                            ToastUtils.toastOnUiThread(activity, msg);
                            activity.finish(Activity.RESULT_CANCELED);
                            break;
                    }
                }


                @Override
                public void onSelectApplication(final List<String> appList) throws RemoteException {
                    Log.i(TAG, "pbocHandler.onSelectApplication");
                    pbocStep = PBOCStep.SelectApplication;
                    pbocStateChanged = true;
                    // Candidate application names go to the activity, which is expected to answer
                    // with importAppSelect. An activity without PBOCCallBack cannot answer, so the
                    // transaction is cancelled.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (activity instanceof PBOCCallBack) {
                                ((PBOCCallBack) activity).onPBOCSelectApplication(appList);
                            } else {
                                ToastUtils.toastOnUiThread(activity, "应用选择失败");
                                activity.finish(Activity.RESULT_CANCELED);
                            }
                        }
                    });

                }

                @Override
                public void onRequestOnlineProcess(Bundle data) throws RemoteException {
                    Log.i(TAG, "pbocHandler.onRequestOnlineProcess");
                    pbocStep = PBOCStep.RequestOnlineProcess;
                    pbocStateChanged = true;
                    // RESULT tells which kind of ARQC the kernel produced; both kinds are parsed
                    // into the tag fields before the filtered field 55 is stored.
                    int result = data.getInt("RESULT");
                    Log.i(TAG, "result = " + result);
                    switch (result) {
                        case PbocConstant.AARESULT_ARQC:
                            String arqcTlvData= data.getString("ARQC_TLV");
                            Log.d(TAG,"arqcTlv = "+arqcTlvData);
                            pbocResult = result + "";
                            pasePBOCICData(arqcTlvData);
                            // Mode 1 is used for the contact ARQC, so tags 84, 9F35 and 9F09 are
                            // removed as well as 9B and 50.
                            setArqcField55(removePBOCICData(arqcTlvData, 1));
                            Log.d(TAG,"arqcField55 = "+getArqcField55());
                            break;

                        case PbocConstant.QPBOC_ARQC:
                            String arqcTlv= data.getString("ARQC_TLV");
                            Log.d(TAG,"arqcTlv = "+arqcTlv);
                            pbocResult = result + "";
                            pasePBOCICData(arqcTlv);
                            // The contactless ARQC uses mode 0, so only tags 9B and 50 are
                            // removed.
                            setArqcField55(removePBOCICData(arqcTlv, 0));
                            Log.d(TAG,"arqcField55 = "+getArqcField55());
                            break;

                        default:
                            // Any other RESULT ends the activity with no toast, and arqcField55
                            // keeps whatever value it had before.
                            activity.finish(Activity.RESULT_CANCELED);

                    }
                }

                /**
                 * 请求输入PIN
                 */
                @Override
                public void onRequestInputPIN(boolean isOnlinePin, int tryFlag) throws RemoteException {

                    Log.i(TAG, "pbocHandler.onRequestInputPIN");

                    // Stored so the activity can read it through isPbocIsOnlinePin when it
                    // collects the PIN; tryFlag is only received here.
                    pbocIsOnlinePin = isOnlinePin;
                    //此处UI输入密码后才可继续
                    pbocStep = PBOCStep.RequestInputPIN;
                    pbocStateChanged = true;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (activity instanceof PBOCCallBack) {
                                ((PBOCCallBack) activity).onPBOCRequestInputPIN();
                            }
                        }
                    });
                }

                @Override
                public void onRequestAmount() throws RemoteException {
                    Log.i(TAG, "pbocHandler.onRequestAmount");
                    pbocStep = PBOCStep.RequestAmount;
                    pbocStateChanged = true;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (activity instanceof PBOCCallBack) {
                                ((PBOCCallBack) activity).onPBOCRequestAmount();
                            } else {
                                ToastUtils.toastOnUiThread(activity, "获取芯片卡交易金额失败");
                                activity.finish(Activity.RESULT_CANCELED);
                            }
                        }
                    });
                }

                @Override
                public void onConfirmCertInfo(String certType, String certInfo)
                        throws RemoteException {
                    Log.i(TAG, "pbocHandler.onConfirmCertInfo");

                    // No UI dispatch happens for this step; the activity must read the certificate
                    // fields through the getters and answer with importCertConfirmResult.
                    pbocCertType = certType;
                    pbocCertInfo = certInfo;
                    pbocStep = PBOCStep.ConfirmCertInfo;
                    pbocStateChanged = true;
                }

                @Override
                public void onConfirmCardInfo(final Bundle cardInfo) throws RemoteException {

                    Log.i(TAG, "pbocHandler.onConfirmCardInfo");
                    pbocStep = PBOCStep.ConfirmCardInfo;
                    pbocStateChanged = true;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (activity instanceof PBOCCallBack) {
                                ((PBOCCallBack) activity).onPBOCConfirmCardInfo(cardInfo);
                            }
                        }
                    });
                }

            };

        } catch (RemoteException e) {
            e.printStackTrace();

        }


    }

    /**
     * Call setTransType and setAmount first, because both are read here. The step resets to None
     * before the kernel starts, so an answer left over from an earlier run is ignored by the
     * import guards.
     */
    public void startPBOC(int cardType) throws RemoteException {
        pbocStep = PBOCStep.None;

        Bundle data = new Bundle();
        data.putInt("cardType", cardType);
        long amt = 0;
        // If amount is null, Long.valueOf throws NumberFormatException, so the catch leaves amt at
        // 0; "12a" also gives 0.
        try {
            Long val = Long.valueOf(amount);
            if (val != null) {
                amt = val.longValue();
            }
        } catch (Exception e) {
            Log.d(TAG,"get trans amount fail");
        }

        data.putLong("authAmount", amt);
        // These flags enable contactless qPBOC with forced online, and disable electronic cash, SM
        // algorithms and PBOC-first. Merchant name, merchant id and terminal id come from saved
        // parameters.
        data.putBoolean("isSupportQ", true);
        data.putBoolean("isSupportEC", false);
        data.putBoolean("isSupportSM", false);
        data.putBoolean("isQPBOCForceOnline", true);
        data.putBoolean("isSupportPBOCFirst", false);
        data.putString("merchantName", ParamsUtil.getString(AppParam.System.shopName));
        data.putString("merchantId", ParamsUtil.getString(AppParam.System.shopId));
        data.putString("terminalId", ParamsUtil.getString(AppParam.System.posId));

        // 撤销和退货沿用默认流程类型 11
        int transType = PbocConstant.SALE_VOID;
        // For SALE and BALANCE, CARD_RF picks the contactless flow (Q_PURCHASE or Q_QUERY) and any
        // other card type picks the contact flow. PREAUTH always uses PRE_AUTH, whatever the card
        // type.
        if (AppConstant.TransType.SALE == this.transType) {
            if (cardType == PbocConstant.CARD_RF) {
                transType = PbocConstant.Q_PURCHASE;
                Log.d(TAG,"Q_PURCHASE");
            } else {
                transType = PbocConstant.PURCHASE;
                Log.d(TAG,"PURCHASE");
            }
        } else if (AppConstant.TransType.BALANCE == this.transType) {
            if (cardType == PbocConstant.CARD_RF) {
                transType = PbocConstant.Q_QUERY;
                Log.d(TAG,"Q_QUERY");
            } else {
                transType = PbocConstant.CHECK_BALANCE;
                Log.d(TAG,"CHECK_BALANCE");
            }
        } else if (AppConstant.TransType.PREAUTH == this.transType) {
            transType = PbocConstant.PRE_AUTH;
            Log.d(TAG,"PRE_AUTH");
        } else if (AppConstant.TransType.VOID == this.transType) {
            Log.d(TAG,"SALE_VOID");
        } else if (AppConstant.TransType.REFUND == this.transType) {
            Log.d(TAG,"SALE_REFUND");
        } else {
            // Reached for any other type and for a null transType, since every comparison above
            // uses ==.
            transType = PbocConstant.SIMPLE_PROCESS;
            Log.d(TAG,"SIMPLE_PROCESS");
        }

        try {
            if (ipboc != null && pbocHandler != null) {
                // Card detection is stopped before the kernel starts its own card flow.
                ipboc.stopCheckCard();
                Log.i(TAG, "ipboc.startPBOC");
                ipboc.startPBOC(transType, data, pbocHandler);
            } else {
                ToastUtils.toastOnUiThread(activity, "PBOC未初始化");
                activity.finish(Activity.RESULT_CANCELED);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "启动PBOC流程失败");
            activity.finish(Activity.RESULT_CANCELED);
            // After the toast and the cancelled finish, the exception is also rethrown, so the
            // caller sees the failure too.
            throw e;
        }
    }

    /**
     * Calls stopCheckCard and then abortPBOC, the same pair initPBOC uses, and only logs a remote
     * failure.
     */
    public void abortPBOC() {
        try {
            if (ipboc != null) {
                ipboc.stopCheckCard();
                ipboc.abortPBOC();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void checkCard(Bundle param, int timeout, CheckCardListener checkCardListener) {
        try {
            // The kernel reference is fetched again on each call and replaces the field.
            // pbocHandler is not rebuilt here, so startPBOC still needs the one made by the
            // constructor.
            ipboc = DeviceHelper.getPBOC();
            if (ipboc != null) {
                ipboc.checkCard(param, timeout, checkCardListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "检卡失败");
            activity.finish(Activity.RESULT_CANCELED);
        }
    }

    public void stopCheckCard() {
        try {
            if (ipboc != null) {
                ipboc.stopCheckCard();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 导入交易金额
     */
    public void importAmount(long authAmount) {
        Log.d(TAG,"importAppSelect: " + authAmount);
        Log.d(TAG,"getPbocStep = " + pbocStep);

        // Returns silently unless the kernel is waiting for an amount, so a repeated or late call
        // does nothing.
        if (pbocStep != PBOCStep.RequestAmount) return;

        try {
            // The kernel takes an int, so the long amount is narrowed here; the flag is cleared
            // only after the call returns.
            ipboc.importAmount((int) authAmount);
            pbocStateChanged = false;
        } catch (RemoteException e1) {
            e1.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "PBOC导入金额失败");
            activity.finish(Activity.RESULT_CANCELED);
        }

    }

    /**
     * 应用选择
     */
    public void importAppSelect(int appSel) {
        Log.d(TAG,"importAppSelect: " + appSel);
        Log.d(TAG,"getPbocStep = " + pbocStep);
        // Unlike the other import methods, calling this outside SelectApplication is treated as an
        // error and cancels the transaction.
        if (pbocStep != PBOCStep.SelectApplication) {
            ToastUtils.toastOnUiThread(activity, "应用选择步骤错");
            activity.finish(Activity.RESULT_CANCELED);
            return;
        }

        try {
            // appSel is passed straight to the kernel; its range is set by the list sent to
            // onPBOCSelectApplication.
            ipboc.importAppSelect(appSel);
            pbocStateChanged = false;
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "应用选择失败");
            activity.finish(Activity.RESULT_CANCELED);
        }

    }

    /**
     * 导入输密结果
     */
    public void importPin(int state, byte[] result) {
        Log.d(TAG,"importPin: " + state);
        Log.d(TAG,"getPbocStep = " + pbocStep);
        // Ignored unless the kernel asked for a PIN.
        if (pbocStep != PBOCStep.RequestInputPIN) return;

        try {
            // The flag is cleared before the remote call here, so it stays false even if the call
            // throws.
            pbocStateChanged = false;
            // state and the PIN bytes go to the kernel unchanged.
            ipboc.importPin(state, result);
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "导入输密结果失败");
            activity.finish(Activity.RESULT_CANCELED);
        }
    }

    /**
     * 确认证书信息
     */
    public void importCertConfirmResult(int param) {
        Log.d(TAG,"importCertConfirmResult: " + param);
        Log.d(TAG,"getPbocStep = " + pbocStep);
        // Ignored unless onConfirmCertInfo set the ConfirmCertInfo step.
        if (pbocStep != PBOCStep.ConfirmCertInfo) return;

        try {
            ipboc.importCertConfirmResult(param);
            pbocStateChanged = false;
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "确认持卡人信息失败");
            activity.finish(Activity.RESULT_CANCELED);
        }
    }

    /**
     * 确认卡片信息
     */
    public void importCardConfirmResult(boolean param) {
        Log.d(TAG,"importCardConfirmResult: " + param);
        Log.d(TAG,"getPbocStep = " + pbocStep);
        // Ignored unless onConfirmCardInfo set the ConfirmCardInfo step.
        if (pbocStep != PBOCStep.ConfirmCardInfo) return;

        try {
            ipboc.importCardConfirmResult(param);
            pbocStateChanged = false;
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "确认卡片信息失败");
            activity.finish(Activity.RESULT_CANCELED);
        }
    }


    /**
     * Sends the host reply to the kernel after onRequestOnlineProcess. Unlike the other import
     * methods it has no step check, and it clears pbocStateChanged before building the bundle.
     */
    public void inputOnlineResult(boolean isOnline, String respCode, String authCode, String ic55) {
        pbocStateChanged = false;
        Log.i(TAG, "inputOnlineResult, respCode=" + respCode
                + ",online=" + isOnline + ",authCode=" + authCode + ",ic55=" + ic55);
        Bundle data = new Bundle();
        data.putBoolean("isOnline", isOnline);
        // A null response code is left out of the bundle.
        if (null != respCode) {
            data.putString("respCode", respCode);
        }
        // A null or empty auth code is replaced by "000000", so the kernel always receives six
        // characters for this key.
        if (!StringUtils.isEmpty(authCode)) {
            data.putString("authCode", authCode);
        } else {
            data.putString("authCode", "000000");
        }
        // A null field 55 is sent as an empty string rather than left out.
        if (null != ic55) {
            data.putString("field55", ic55);
        } else {
            data.putString("field55", "");
        }

        try {
            // The handler passed here gets the kernel's final decision for this online reply,
            // separate from pbocHandler.
            ipboc.inputOnlineResult(data, new OnlineResultHandler.Stub() {

                @Override
                public void onProccessResult(int result, Bundle data) throws RemoteException {
                    pbocStateChanged = true;
                    Log.i(TAG, "onProccessResult result:" + result);

                    String script = data.getString("SCRIPT_TLV");
                    String resultTlv = data.getString("RESULT_TLV");

                    // Parses the result TLV before the switch, so the tag fields are updated for
                    // approved and refused results alike.
                    pasePBOCICData(resultTlv);

                    String reversalData = data.getString("REVERSAL_TLV");
                    Log.i(TAG,"reversalTlv = "+reversalData);
                    // The reversal field 55 is rebuilt here for every result, before any case
                    // returns; removePBOCICData returns null when there is no reversal TLV.
                    setReversalField55(removePBOCICData(reversalData,0));

                    int scriptLen = 0;
                    if (script != null) {
                        scriptLen = script.length();
                    }

                    switch (result) {
                        // The only outcome that keeps the activity open; the result TLV is stored
                        // as TC field 55 without removing any tags.
                        case PbocConstant.ONLINE_RESULT_TC:
                            Log.i(TAG, "inputOnlineResult successfully!");
                            setTcField55(resultTlv);
                            break;
                        case PbocConstant.ONLINE_RESULT_AAC:
                            ToastUtils.toastOnUiThread(activity, "EMV联机数据处理失败\n交易拒绝");
                            activity.finish(Activity.RESULT_CANCELED);
                            return;
                        case PbocConstant.ONLINE_RESULT_NO_SCRIPT:
                        case PbocConstant.ONLINE_RESULT_TOO_MANY_SCRIPT:
                            ToastUtils.toastOnUiThread(activity, "交易拒绝");
                            activity.finish(Activity.RESULT_CANCELED);
                            return;
                        case PbocConstant.ONLINE_RESULT_TERMINATE:
                            ToastUtils.toastOnUiThread(activity, "交易中止");
                            activity.finish(Activity.RESULT_CANCELED);
                            return;
                        case PbocConstant.ONLINE_RESULT_SCRIPT_NOT_EXECUTE:
                        case PbocConstant.ONLINE_RESULT_SCRIPT_EXECUTE_FAIL:
                            ToastUtils.toastOnUiThread(activity, "交易失败\n脚本错误");
                            activity.finish(Activity.RESULT_CANCELED);
                            return;
                        case 11:
                            ToastUtils.toastOnUiThread(activity, "交易失败");
                            activity.finish(Activity.RESULT_CANCELED);
                            return;
                        default:
                            ToastUtils.toastOnUiThread(activity, "交易拒绝");
                            activity.finish(Activity.RESULT_CANCELED);
                            return;
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "导入联机数据失败");
            activity.finish(Activity.RESULT_CANCELED);
        }

    }

    /**
     * Passes the TLV strings to the kernel unchanged; a remote failure cancels the transaction.
     */
    public void setEMVData(List<String> tlvList) {
        try {
            ipboc.setEMVData(tlvList);
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(activity, "设置内核数据失败");
            activity.finish(Activity.RESULT_CANCELED);
        }
    }

    public String getAppTLVList(String[] tags) {
        try {
            ipboc.getAppTLVList(tags);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] getCardData(String appSel) {
        try {
            ipboc.getCardData(appSel);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A remote failure returns an empty string, not null, so callers cannot tell it apart from an
     * empty value.
     */
    public String getPBOCData(String id) {
        try {
            return ipboc.getPBOCData(id);
        } catch (RemoteException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A remote failure returns null.
     */
    public CandidateAppInfo getCandidateAppInfo() {

        try {
            return ipboc.getCandidateAppInfo();
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }

    }

    //解析芯片卡返回数据，存入对应字段

    public void pasePBOCICData(String arqvTlvData) {
        // Null or empty input leaves every field unchanged.
        if (null == arqvTlvData || arqvTlvData.length() <= 0) return;

        // The list has 23 tags, but only 14 have a branch below. 9A, 9C, 9F02, 9F03, 9F34, 9F35,
        // 9F1E, 9F09 and 9F63 are looked up and then dropped.
        String[] pboc_tags = "9F26,9F27,9F10,9F12,9F37,9F36,95,9A,9C,9F02,5F2A,82,9F1A,9F03,9F33,9F34,9F35,9F1E,84,9F09,9F63,9B,50"
                .split(",");

        // Tags are matched as upper-case hex strings exactly as written in the list, so a key
        // spelled differently in the map would not match.
        Map<String, String> map = Tlv2Map.tlv2Map(arqvTlvData);
        for (String tag : pboc_tags) {
            if (null == tag || tag.length() <= 0) continue;
            if (map.containsKey(tag)) {
                String value = map.get(tag);
                if (null != value && value.length() > 0) {
                    // For example, a TLV holding 9F26 and 9F36 sets AC and ATC; every other field
                    // keeps its previous value.
                    if (tag.equals("9F26")) {
                        setAC(value);
                    } else if (tag.equals("9F27")) {
                        setCID(value);
                    } else if (tag.equals("9F10")) {
                        setISSAPPDATA(value);
                    } else if (tag.equals("9F12")) {
                        setAPPNAME(value);
                    } else if (tag.equals("9F37")) {
                        setUNPRENUMBER(value);
                    } else if (tag.equals("9F36")) {
                        setATC(value);
                    } else if (tag.equals("95")) {
                        setTVR(value);
                    } else if (tag.equals("82")) {
                        setAIP(value);
                    } else if (tag.equals("9F1A")) {
                        setTCOUNTRYCODE(value);
                    } else if (tag.equals("9F33")) {
                        setTCAP(value);
                    } else if (tag.equals("5F2A")) {
                        setCURRENCY_CODE(value);
                    } else if (tag.equals("84")) {
                        setAID(value);
                    } else if (tag.equals("9B")) {
                        setTSI(value);
                    } else if (tag.equals("50")) {
                        setAPPLABEL(value);
                    }
                }
            }
        }

    }

    //去掉tag 9B 和50，mode为1时再去掉84、9F35、9F09

    public String removePBOCICData(String arqvTlvData, int mode) {
        // Null or empty input returns null, which then becomes the stored field 55.
        if (null == arqvTlvData || arqvTlvData.length() <= 0) return null;
        Map<String, String> map = Tlv2Map.tlv2Map(arqvTlvData);
        if (map != null) {
            Log.i(TAG, "arqvTlvData ");
            // Tags 9B and 50 are always removed. For example, a TLV with 9F26, 9B, 50 and 84 keeps
            // 9F26 and 84 in mode 0, and only 9F26 in mode 1.
            if (map.containsKey("9B")) {
                map.remove("9B");
            }

            if (map.containsKey("50")) {
                map.remove("50");
            }

            // Any mode other than 1 behaves like mode 0.
            if (mode == 1) {
                if (map.containsKey("84")) {
                    map.remove("84");
                }

                if (map.containsKey("9F35")) {
                    map.remove("9F35");
                }

                if (map.containsKey("9F09")) {
                    map.remove("9F09");
                }

            }

            // The remaining entries are encoded back into one TLV hex string, in the map's
            // iteration order.
            return TlvUtil.mapToTlvStr(map);
        }

        return null;
    }

    public AppConstant.TransType getTransType() {
        return transType;
    }

    public void setTransType(AppConstant.TransType transType) {
        this.transType = transType;
    }

    /**
     * Gives the step the kernel last reported, or None before the first callback after startPBOC.
     */
    public PBOCStep getPbocStep() {
        return pbocStep;
    }

    /**
     * Changing the step by hand changes which import method the guards accept next.
     */
    public void setPbocStep(PBOCStep pbocStep) {
        this.pbocStep = pbocStep;
    }

    public boolean isPbocStateChanged() {
        return pbocStateChanged;
    }

    /**
     * Lets a caller mark the current request as handled or not handled without calling the kernel.
     */
    public void setPbocStateChanged(boolean pbocStateChanged) {
        this.pbocStateChanged = pbocStateChanged;
    }

    public boolean isPbocIsOnlinePin() {
        return pbocIsOnlinePin;
    }

    /**
     * Normally set by onRequestInputPIN; this setter overwrites the kernel's value.
     */
    public void setPbocIsOnlinePin(boolean pbocIsOnlinePin) {
        this.pbocIsOnlinePin = pbocIsOnlinePin;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Must be set before startPBOC, which reads it once when building the start bundle.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Holds a decimal string of the last result code stored by onTransactionResult or
     * onRequestOnlineProcess.
     */
    public String getPbocResult() {
        return pbocResult;
    }

    public void setPbocResult(String pbocResult) {
        this.pbocResult = pbocResult;
    }

    public String getPbocCertType() {
        return pbocCertType;
    }

    public void setPbocCertType(String pbocCertType) {
        this.pbocCertType = pbocCertType;
    }

    public String getPbocCertInfo() {
        return pbocCertInfo;
    }

    public void setPbocCertInfo(String pbocCertInfo) {
        this.pbocCertInfo = pbocCertInfo;
    }

    /**
     * Null until an ARQC request is handled, and also after a handled request whose TLV was
     * missing.
     */
    public String getArqcField55() {
        return arqcField55;
    }

    public void setArqcField55(String arqcField55) {
        this.arqcField55 = arqcField55;
    }

    public String getTcField55() {
        return tcField55;
    }

    public void setTcField55(String tcField55) {
        this.tcField55 = tcField55;
    }

    /**
     * Refreshed on every online result, so after a later result it no longer reflects an earlier
     * one.
     */
    public String getReversalField55() {
        return reversalField55;
    }

    public void setReversalField55(String reversalField55) {
        this.reversalField55 = reversalField55;
    }

    public String getAPPNAME() {
        return APPNAME;
    }

    public void setAPPNAME(String APPNAME) {
        this.APPNAME = APPNAME;
    }

    public String getAPPLABEL() {
        return APPLABEL;
    }

    public void setAPPLABEL(String APPLABEL) {
        this.APPLABEL = APPLABEL;
    }

    public String getAID() {
        return AID;
    }

    public void setAID(String AID) {
        this.AID = AID;
    }

    public String getATC() {
        return ATC;
    }

    public void setATC(String ATC) {
        this.ATC = ATC;
    }

    public String getTSI() {
        return TSI;
    }

    public void setTSI(String TSI) {
        this.TSI = TSI;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }

    public String getAC() {
        return AC;
    }

    public void setAC(String AC) {
        this.AC = AC;
    }

    public String getCVMR() {
        return CVMR;
    }

    public void setCVMR(String CVMR) {
        this.CVMR = CVMR;
    }

    public String getTVR() {
        return TVR;
    }

    public void setTVR(String TVR) {
        this.TVR = TVR;
    }

    public String getAIP() {
        return AIP;
    }

    public void setAIP(String AIP) {
        this.AIP = AIP;
    }

    public String getAUC() {
        return AUC;
    }

    public void setAUC(String AUC) {
        this.AUC = AUC;
    }

    public String getARC() {
        return ARC;
    }

    public void setARC(String ARC) {
        this.ARC = ARC;
    }

    public String getTCAP() {
        return TCAP;
    }

    public void setTCAP(String TCAP) {
        this.TCAP = TCAP;
    }

    public String getISSAPPDATA() {
        return ISSAPPDATA;
    }

    public void setISSAPPDATA(String ISSAPPDATA) {
        this.ISSAPPDATA = ISSAPPDATA;
    }

    public String getUNPRENUMBER() {
        return UNPRENUMBER;
    }

    public void setUNPRENUMBER(String UNPRENUMBER) {
        this.UNPRENUMBER = UNPRENUMBER;
    }

    public String getTCOUNTRYCODE() {
        return TCOUNTRYCODE;
    }

    public void setTCOUNTRYCODE(String TCOUNTRYCODE) {
        this.TCOUNTRYCODE = TCOUNTRYCODE;
    }

    public String getCURRENCY_CODE() {
        return CURRENCY_CODE;
    }

    public void setCURRENCY_CODE(String CURRENCY_CODE) {
        this.CURRENCY_CODE = CURRENCY_CODE;
    }

    public String getSCRIPT_RESULT() {
        return SCRIPT_RESULT;
    }

    public void setSCRIPT_RESULT(String SCRIPT_RESULT) {
        this.SCRIPT_RESULT = SCRIPT_RESULT;
    }
}
