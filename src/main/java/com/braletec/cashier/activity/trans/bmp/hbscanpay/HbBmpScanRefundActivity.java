/*
 * Runs a scan-code refund as a chain of steps registered through addStep. The chain prunes old
 * transaction records and rejects the refund when the store is full. It asks for a supervisor
 * password unless the caller passed isThirdInvoke "1", and it takes the amount and original order
 * number from the intent or from input screens. It then saves a pending record, packs and sends a
 * TLV request, parses the reply, marks the record done and prints. pubBean carries the transaction
 * data between steps, commBean carries the request and reply bytes, and onActivityResult stores
 * each screen's result or cancels the activity.
 */
package com.braletec.cashier.activity.trans.bmp.hbscanpay;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.BmpTlv;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HbBmpScanRefundActivity extends TransBaseActivity {

    /**
     * Request codes passed to startActivity and matched in onActivityResult, so each value must
     * stay distinct from the others.
     */
    private static int RESCODE_INPUT_AMOUNT = 1;
    private static int RESCODE_INPUT_TEXT = 2;
    private static int RESCODE_PRINT_WATER = 3;
    private static int RESCODE_CONTINUE = 4;
    private static int RESCODE_CLOSE = 5;
    private static int RESCODE_INPUT_PASSWORD = 6;
    private static int RESCODE_COMM = 0;


    /**
     * Record for this refund; it is reloaded by invoice after insertion so the later update works
     * on the stored row.
     */
    private Water water;
    private CommBean commBean;
    /**
     * Amount, original order number, session ID and invoke flag come from intent extras; a null
     * amount or order number makes the flow ask the user instead.
     */
    private String amount;
    private String orgOrderNo;
    private String sessionId;
    private String isThirdInvoke;
    private String TAG = "HbBmpScanRefundActivity";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        amount = getIntent().getStringExtra("amt");
        orgOrderNo = getIntent().getStringExtra("orderNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("ReadFaceActivity: amount" + amount + ", orgOrderNo:" + orgOrderNo +", sessionId:" + sessionId);

        isThirdInvoke = getIntent().getStringExtra("isThirdInvoke");
        LoggerUtils.d("ReadFaceActivity: isThirdInvoke" + isThirdInvoke );
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                // Old records are deleted before the count check, so pruning can free room: with
                // the default of 7 days, rows dated before the yyyyMMdd date seven days ago are
                // removed.
                int SystemWaterCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar mDate = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                int days = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                mDate.add(Calendar.DAY_OF_MONTH, 0 - days);
                WaterDb.deleteByDate(simpleDateFormat.format(mDate.getTime()));
                // Refuses the refund when the remaining record count has reached MAX_TRANS_COUNT.
                if (SystemWaterCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(HbBmpScanRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                commBean = new CommBean();
                initPubBean();
                // A trace number shorter than 20 characters is passed to paddingString with length
                // 20, the string "20" and mode 0 before being stored back.
                if (pubBean.getBmpTraceNo().length() < 20) {
                    String traceNo = StringUtils.paddingString(pubBean.getBmpTraceNo(),
                            20, "20", 0);
                    pubBean.setBmpTraceNo(traceNo);
                }
                pubBean.setTransType(AppConstant.TransType.SCAN_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                // A caller-supplied session ID that already belongs to a saved record cancels the
                // refund; any exception from the lookup is swallowed, so the ID is still set.
                if (sessionId != null) {
                    try {
                        Water water = findWaterBySessionId(sessionId);
                        if (water != null) {
                            ToastUtils.show(HbBmpScanRefundActivity.this, "交易会话ID重复");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception e) {
                    }
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Only an isThirdInvoke of exactly "1" skips the supervisor password; a null or
                // any other value shows the password screen.
                if (!"1".equals(isThirdInvoke)) {
                    PassWordBean passWordBean = new PassWordBean("扫码退款", "请输入主管密码", false);
                    passWordBean.setCheckPassWord(2);
                    Intent intent = new Intent(HbBmpScanRefundActivity.this, InputPassWordActivity.class);
                    intent.putExtra("PASSWORDBEAN", passWordBean);
                    startActivity(intent, RESCODE_INPUT_PASSWORD);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                if (amount != null) {
                    // Long.valueOf throws NumberFormatException if the amt extra is not a plain
                    // integer string.
                    pubBean.setAmount(Long.valueOf(amount));
                } else {
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(HbBmpScanRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                if (orgOrderNo != null) {
                    pubBean.setCodeOrderNo(orgOrderNo);
                } else {
                    TextMsgBean textMsgBean = new TextMsgBean("扫码退货", "请扫描或输入原订单号", false);
                    // Auto-scan and auto-return are enabled only when firmPosType is 0, 1, 2 or 3;
                    // other values leave manual input.
                    if (ParamsUtil.getInt(AppParam.System.firmPosType) == 0 || ParamsUtil.getInt(AppParam.System.firmPosType) == 1
                            || ParamsUtil.getInt(AppParam.System.firmPosType) == 2 || ParamsUtil.getInt(AppParam.System.firmPosType) == 3) {//带扫码功能
                        textMsgBean.setAutoScan(true);
                        textMsgBean.setAutoReturn(true);
                    }
                    Intent intent = new Intent(HbBmpScanRefundActivity.this, GetPayCodeActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_TEXT);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                doReverse();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {

                try {
                    // addInvoiceNo runs before getWater so the record carries the invoice used to
                    // look it up again below.
                    addInvoiceNo();
                    String order = pubBean.getCodeOrderNo();
                    LoggerUtils.d("order:" + order);

                    // Order type comes from the 13th character (index 12) of a 16-character order
                    // number: '8' WeChat, '7' Alipay, '6' UnionPay; any other length or character
                    // keeps the generic SCAN_REFUND type here. The same rule appears in setPacket
                    // and onActivityResult and must stay consistent there.
                    if (order.length() == 16) {
                        char payType = order.charAt(12);
                        if (payType == '8') {
                            pubBean.setTransType(AppConstant.TransType.SCAN_WEIXIN_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        } else if (payType == '7') {
                            pubBean.setTransType(AppConstant.TransType.SCAN_ZHIFUBAO_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        } else if (payType == '6') {
                            pubBean.setTransType(AppConstant.TransType.SCAN_YINLIAN_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        }
                    }

                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);

                    LoggerUtils.e("addwater invoice:" + pubBean.getInvoice());
                    // A record that cannot be read back by its invoice counts as a save failure
                    // and cancels the refund before anything is sent.
                    water = findWaterByInvoice(pubBean.getInvoice());
                    if (water == null) throw new Exception("交易流水为空");


                }catch (Exception e){
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(HbBmpScanRefundActivity.this, "交易失败, 流水保存失败");
                    finish(RESULT_CANCELED);
                }

            }
        });


        addStep(new Runnable() {
            @Override
            public void run() {
                //packet
                setPacket();
                // setPacket calls finish on an unsupported order or a packing error, so the
                // finished check stops the send.
                if (finished) return;
                // addTraceNo is called only after the request has been packed with the current
                // trace number.
                addTraceNo();
                Intent intent = new Intent(HbBmpScanRefundActivity.this, CommunicateActivity.class);
                // Host address and port for scan transactions are read from the hostScanIp and
                // hostScanPort parameters.
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                //unpacket
                unPacket();
            }
        });

        //保存流水
        addStep(new Runnable() {
            @Override
            public void run() {

                try {
                    LoggerUtils.d("updateWater");
                    // Copies the reply data into the record and sets status and send flag to 1; a
                    // failure here is only logged, and the receipt is still printed.
                    pubBeanToWater(water, pubBean);
                    water.setStatus(1);
                    water.setSendFlag(1);
                    updateWater(water);
                    ToastUtils.show(HbBmpScanRefundActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //print
                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                // Print type 8 with the copy count from print_qrnum, defaulting to 1.
                printerBean.setPrintType(8);
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                Intent intent = new Intent(HbBmpScanRefundActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_WATER);
            }
        });

    }



    private void setPacket() {

        // Decides the header transaction code from the order type: for example an order whose 13th
        // character is '7' becomes an Alipay refund sent with code 52.
        String order = pubBean.getCodeOrderNo();
        LoggerUtils.d("order:" + order);
        // transaction code sent in the packet header, chosen by order type
        int transCode;
        if (order.length() == 16) {
            char payType = order.charAt(12);
            if (payType == '8') {
                pubBean.setTransType(AppConstant.TransType.SCAN_WEIXIN_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                transCode = 50;
            } else if (payType == '7') {
                pubBean.setTransType(AppConstant.TransType.SCAN_ZHIFUBAO_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                transCode = 52;
            } else if (payType == '6') {
                pubBean.setTransType(AppConstant.TransType.SCAN_YINLIAN_REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                transCode = 72;
            } else {
                // Unlike the earlier step, an unrecognised type character or a length other than
                // 16 cancels the refund here.
                ToastUtils.toastOnUiThread(this, "不支持该订单类型退货");
                finish(RESULT_CANCELED);
                return;
            }
        } else {
            ToastUtils.toastOnUiThread(this, "错误的二维码");
            finish(RESULT_CANCELED);
            return;
        }

        BmpTlv bmpTlv = new BmpTlv();
        try {
            // Request fields are tag "001" set to "F", the amount, the trace number, the POS and
            // shop IDs, and the original order number under tag "801".
            bmpTlv.addStrData("001", "F");
            bmpTlv.addStrData("004", pubBean.getAmountField());
            bmpTlv.addStrData("011", pubBean.getBmpTraceNo());
            bmpTlv.addStrData("041", pubBean.getPosID());
            bmpTlv.addStrData("042", pubBean.getShopID());
            bmpTlv.addStrData("801", pubBean.getCodeOrderNo());

            // transCode is narrowed to a byte for the packet header; 50, 52 and 72 all fit.
            byte[] requestData = bmpTlv.pack((byte) transCode, true);
            commBean.setSendData(requestData);
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
        }
    }


    private void unPacket() {

        BmpTlv bmpTlv = new BmpTlv();
        // The reply arrives as a hex string; 5 leading bytes are skipped and the length argument
        // is rdata.length - 13, so a 100-byte reply hands 87 bytes starting at offset 5 to the TLV
        // parser.
        byte rdata[] = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            bmpTlv.parseRecvTlv(BytesUtils.subBytes(rdata, 5, rdata.length - 5 - 8));
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return;
        }

        // Response code is tag "039" and the host's message is tag "044"; both are kept on pubBean
        // for the caller and the receipt.
        String resCode = bmpTlv.getTLVFieldData("039");
        String field44 = bmpTlv.getTLVFieldData("044");

        pubBean.setResCode(resCode);
        pubBean.setField44(field44);

        // Any code other than "00" cancels and clears the reversal flag, except "81", which also
        // marks the terminal as logged out and sets the reversal flag again; the toast shows the
        // code followed by field 44 or a generic failure text.
        if (!resCode.equals("00")) {
            setReversalFlg(false);
            if ("81".equals(resCode)) {
                ParamsUtil.setBoolean(AppParam.System.isLogin, false);
                setReversalFlg(true);
            }
            ToastUtils.toastOnUiThread(this, resCode + (field44 == null ? "交易失败" : field44));
            finish(RESULT_CANCELED);
            return;
        } else {
            // Only an approved reply clears the stored reversal.
            clearReversal();
        }
        // The host's order number (tag "801") replaces the one entered, and the refund order
        // number (tag "804") is saved for the record and receipt.
        String rTlv801 = bmpTlv.getTLVFieldData("801");
        Log.d(TAG, "订单号:" + "rTlv801:" + rTlv801);
        pubBean.setCodeOrderNo(rTlv801);
        String rTlv804 = bmpTlv.getTLVFieldData("804");
        Log.d(TAG, "退款订单号:" + "rTlv804:" + rTlv804);
        pubBean.setCodeRefundOrderNo(rTlv804);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch either writes the returned data into pubBean or commBean, or cancels with a
        // user-cancel message.
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                // A missing AmountBean on RESULT_OK leaves the amount unchanged.
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(HbBmpScanRefundActivity.this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }

        } else if (requestCode == RESCODE_INPUT_TEXT) {
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    // The scanned or typed order number is checked right away with the same
                    // 16-character, index-12 rule, so an unsupported order is rejected before the
                    // record is saved.
                    pubBean.setCodeOrderNo(textMsgBean.getContent());

                    String order = pubBean.getCodeOrderNo();
                    if (order.length() == 16) {
                        char payType = order.charAt(12);
                        if (payType == '8') {
                            pubBean.setTransType(AppConstant.TransType.SCAN_WEIXIN_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        } else if (payType == '7') {
                            pubBean.setTransType(AppConstant.TransType.SCAN_ZHIFUBAO_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        } else if (payType == '6') {
                            pubBean.setTransType(AppConstant.TransType.SCAN_YINLIAN_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        } else {
                            ToastUtils.toastOnUiThread(this, "不支持该订单类型退货");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    } else {
                        ToastUtils.toastOnUiThread(this, "错误的二维码");
                        finish(RESULT_CANCELED);
                        return;
                    }
                }
            } else {
                ToastUtils.show(HbBmpScanRefundActivity.this, "用户取消");
                // Field 44 is set to the cancel text so that callers reading pubBean see why the
                // refund stopped.
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_PASSWORD) {
            // Only a non-OK password result matters; a correct password needs no data.
            if (resultCode != RESULT_OK) {
                ToastUtils.show(HbBmpScanRefundActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned CommBean replaces the local one because it carries the reply data
                // that unPacket decodes.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(HbBmpScanRefundActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(HbBmpScanRefundActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CONTINUE) {
            // pubBean is replaced by the one returned under RESCODE_CONTINUE, and its field 44
            // becomes the failure message when the result is not OK.
            pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            if (resultCode != RESULT_OK) {
                ToastUtils.show(HbBmpScanRefundActivity.this, pubBean.getField44());
                finish(RESULT_CANCELED);
                return;
            } else {
                finish(RESULT_OK);
            }
        }
    }
}
