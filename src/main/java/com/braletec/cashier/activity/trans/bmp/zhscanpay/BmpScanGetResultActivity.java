/*
 * Polls the scan host for the final result of an earlier scan-pay transaction, then records and
 * prints it. The first step purges old records, refuses when the record store is full, and finds
 * the stored record by the original invoice number. A reversal step follows, then an async step
 * that sends transtype 4 queries through commAndWaitForResult, and a last step that marks the
 * record done and starts PrinterActivity. commAndWaitForResult loops over commSendAndRecv and
 * unPacket: it repeats while the host answers NP or RB, and it hands an NR answer to
 * BmpScanPayCloseActivity. pubBean, commBean and water are shared across these steps.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class BmpScanGetResultActivity extends CommunicateActivity {

    private String TAG = "BmpScanGetResultActivity";
    /**
     * Never assigned, so it is 0, which keeps it distinct from the print (1) and close (2) request
     * codes.
     */
    private static int RESCODE_COMM;
    private static int RESCODE_PRINT_WATER = 0x0001;
    private static int RESCODE_CLOSE = 0x0002;
    /**
     * The stored record that the first step finds and the last step updates. If no record can be
     * found, the activity is cancelled before this field is used.
     */
    private Water water;
    /**
     * When false, a pending NP or RB answer ends the query at once instead of polling again. The
     * value comes from the "isContinue" extra and defaults to true.
     */
    private boolean isContinue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        isContinue  = getIntent().getBooleanExtra("isContinue",true);
    }


    @SuppressLint("RestrictedApi")
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is consumed here, so Back never leaves this screen while the steps run.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar now = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                // Records older than MAX_TRANS_DAYS (default 7) are purged first. del is -7 by
                // default, so the cutoff string is today minus seven days in yyyyMMdd form.
                int del = 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                now.add(Calendar.DAY_OF_MONTH, del);
                String date = df.format(now.getTime());
                WaterDb.deleteByDate(date);
                //判断是否流水超过最大值
                if (maxTransCount <= WaterDb.getWaterCount()) {
                    //禁止交易，请先结算
                    ToastUtils.show(BmpScanGetResultActivity.this, "交易流水已满，请先结算");
                    // The count is taken after the purge, so purged records free space. For
                    // example, with MAX_TRANS_COUNT at 500 and 500 records remaining, the
                    // transaction is refused.
                    finish(RESULT_CANCELED);
                    return;
                }
                //取原交易数据
                if (oldPubBean != null) {
                    pubBean = oldPubBean;
                    LoggerUtils.i("oldPubBean trace:" + pubBean.getTraceNo());
                    LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());
                    //查找原交易流水
                    try {
                        // If the lookup returns null, water.getId() below throws. The catch then
                        // cancels the transaction, just as it does for a lookup error.
                        water = findWaterByInvoice(pubBean.getInvoice());
                        LoggerUtils.i("find water Id:" + water.getId());
                        LoggerUtils.i("find water invoice:" + water.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(BmpScanGetResultActivity.this, "交易失败");
                        finish(RESULT_CANCELED);
                        return;
                    }
                } else {
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(BmpScanGetResultActivity.this, "交易失败");
                    finish(RESULT_CANCELED);
                }
            }
        });
        // Runs the inherited doReverse before any result query is sent.
        addStep(new Runnable() {
            @Override
            public void run() {
                // 冲正
                doReverse();
            }
        });
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                // 通讯并等待结果
                setPacket();
                // A false result covers failed sends, rejected replies, pending answers with
                // isContinue false, and the NR hand-off. Each of these cancels this activity.
                if (!commAndWaitForResult()) {
                    finish(RESULT_CANCELED);
                    return;
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                //更新流水
                try {
                    // Reached only after a "00" result. Status 1 and sendFlag 1 are set on both
                    // the bean and the record before saving; an exception here is only logged, so
                    // printing still starts.
                    TransBaseActivity.pubBeanToWater(water, pubBean);
                    pubBean.setStatus(1);
                    water.setStatus(1);
                    water.setSendFlag(1);
                    LoggerUtils.i("updateWater Id:" + water.getId());
                    LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                    updateWater(water);
                    ToastUtils.show(BmpScanGetResultActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 打印
                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                // Print type 8 with print_qrnum copies (default 1). The PrinterActivity result
                // returns under RESCODE_PRINT_WATER, which onActivityResult here leaves to the
                // superclass.
                printerBean.setPrintType(8);
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                Intent intent = new Intent(BmpScanGetResultActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_WATER);
            }
        });

    }

    /**
     * 封包
     */
    private void setPacket() {
        JsonObject jb = new JsonObject();
        // Maps local pay types to host channel numbers: 2 to 1, 3 to 2, 4 to 4, 11 to 5, and 6 to
        // 3. Any other pay type sends no channelno.
        int payType = pubBean.getPayType();
        // 支付方式转换为后台渠道号
        switch (payType) {
            case 2://微信扫码
                jb.addProperty("channelno", "1");
                break;
            case 3://支付宝扫码
                jb.addProperty("channelno", "2");
                break;
            case 4://银联扫码
                jb.addProperty("channelno", "4");
                break;
            case 11:
                jb.addProperty("channelno", "5");
                break;
            case 6:
                jb.addProperty("channelno", "3");
                break;
            default:
                break;
        }
        jb.addProperty("transtype", "4");
        jb.addProperty("countno", pubBean.getCountNo());
        // Unlike the close request, the serial number here is the BMP trace number, and countno
        // comes from pubBean.
        jb.addProperty("terminal_serialno", pubBean.getBmpTraceNo());
        try {
            // Uses the same MAC scheme as the close request, but with transtype 4. For BMP trace
            // 000045 the plaintext is "40.00000045", and if signing throws the query goes out
            // without macdata.
            byte[] mac = RSAUtils.encryptByPublicKey((jb.get("transtype").getAsString()
                            + "0.00"
                            + jb.get("terminal_serialno").getAsString()).getBytes(),
                    BmpSecretKey.getServerPublicKey());
            jb.addProperty("macdata", Base64Util.encode(mac));
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sendData = jb.toString();
        LoggerUtils.d("sendData:" + sendData);
        // Framing matches the close request: HTTP with TPDU and bus code, MIS with only the "HQ"
        // prefix, or a six-digit length prefix for the direct scan host.
        if (commBean.isHttp()) {
            commBean.setAdd2Len(true);
            commBean.setSendData(ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01")
                    + BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendData)));
        } else {
            if (ParamsUtil.getBoolean("hostMisMode", false)) {
                String afterData = "HQ" + sendData;
                commBean.setAdd2Len(true);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(afterData)));
            } else {
                commBean.setIp(ParamsUtil.getString("hostScanIp"));
                commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                String afterData = String.format("%06d", sendData.length()) + sendData;
                commBean.setAdd2Len(false);
                commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(afterData)));
            }
        }
    }

    /**
     * 解包
     */
    private void unPacket() {
        String recvData = commBean.getRecvData();
        if (commBean.isHttp()) {
            // HTTP replies drop their first 14 hex characters before GBK decoding. MIS replies are
            // decoded whole, and direct replies are used as they are.
            byte[] recvBuf = BytesUtils.hexStringToBytes(recvData.substring(14));
            try {
                recvData = new String(recvBuf, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        } else if (ParamsUtil.getBoolean("hostMisMode", false)) {
            byte[] recvBuf = BytesUtils.hexStringToBytes(recvData);
            try {
                recvData = new String(recvBuf, "GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData = null;
            }
        }
        if (recvData == null) {
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        }
        try {
            JSONObject json = new JSONObject(recvData);
            if (json.has("respcode")) pubBean.setResCode(json.getString("respcode"));
            if (json.has("result"))
                pubBean.setField44(json.getString("result"));
            if (json.has("transname"))
                pubBean.setTransName(json.getString("transname"));
            if (json.has("merchant_code"))
                pubBean.setShopID(json.getString("merchant_code"));
            if (json.has("terminal_code"))
                pubBean.setPosID(json.getString("terminal_code"));
            // Date and time are replaced only when the host sends a non-empty value; otherwise the
            // original transaction's values are kept.
            if (json.has("transdate") && !StringUtils.isEmpty(json.getString("transdate")))
                pubBean.setDate(json.getString("transdate"));
            if (json.has("transtime") && !StringUtils.isEmpty(json.getString("transtime")))
                pubBean.setTime(json.getString("transtime"));
            if (json.has("abctraceno"))
                pubBean.setTraceNo(json.getString("abctraceno"));
            if (json.has("abcbatchno"))
                pubBean.setBatchNo(json.getString("abcbatchno"));
            if (json.has("rrn"))
                pubBean.setSystemRefNum(json.getString("rrn"));
            // Maps the channel number back to a pay type and, except for channel 3, to a
            // transaction type. A non-numeric channelno throws JSONException, and the outer catch
            // cancels.
            if (json.has("channelno")) {
                // 后台渠道号转换为支付方式
                switch (json.getInt("channelno")) {
                    case 1:
                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
                        break;
                    case 2:
                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
                        break;
                    case 3:
                        pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
                        break;
                    case 4:
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
                        break;
                    case 5:
                        pubBean.setPayType(AppConstant.PAYTYPE_QBCP);
                        pubBean.setTransType(AppConstant.TransType.ZH_QBCP_SCAN);
                        break;
                    default:
                        break;
                }
            }
            if (json.has("orderid")) pubBean.setCodeOrderNo(json.getString("orderid"));
            if (json.has("payamount")) {
                try {
                    String payamountStr = json.getString("payamount");
                    // The amount loses its decimal point before parsing, so "12.34" becomes 1234.
                    // A value that still won't parse leaves the real amount unchanged.
                    pubBean.setRealAmount(Long.valueOf(payamountStr.replace(".", "")));
                } catch (Exception e) {

                }
            }
            if (json.has("macdata")) {
                try {
                    byte[] macBuf = RSAUtils.decryptByPrivateKey(Base64Util.decode(json.getString("macdata")), BmpSecretKey.getClientPrivateKey());
                    // The expected plaintext is "4" + amount + BMP trace number + respcode. A
                    // mismatch, a decryption error, or a missing amount or respcode key cancels
                    // the activity.
                    String block = "4"
                            + json.getString("amount")
                            + pubBean.getBmpTraceNo()
                            + json.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(macBuf));
                    if (!block.equals(new String(macBuf))) {
                        ToastUtils.toastOnUiThread(this, "数据校验失败!");
                        finish(RESULT_CANCELED);
                        return;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(this, "数据校验失败!");
                    finish(RESULT_CANCELED);
                    return;
                }
            } else if ("00".equals(pubBean.getResCode())) {
                // A "00" reply without macdata is rejected, while other codes may arrive unsigned.
                ToastUtils.toastOnUiThread(this, "数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(this, "交易失败, 返回数据有误!");
            finish(RESULT_CANCELED);
        }
    }

    /**
     * 通讯、解包、判断状态
     * 支付中时按需每3秒重新查询，通讯失败最多重试3次
     *
     * @return 交易成功时返回true
     */
    private boolean commAndWaitForResult() {
        // Up to three failed sends are allowed, and only a failed commSendAndRecv decrements
        // tryCnt. The loop also stops once mContext is null.
        int tryCnt = 3;
        while (tryCnt > 0 && mContext != null) {
            // Each round starts with an empty recvData rather than the previous reply.
            commBean.setRecvData("");
            if (commSendAndRecv()) {
                // FF and the failure text are set in advance. If unPacket exits before reading
                // respcode, the checks below then see a failure rather than the previous poll's
                // code.
                pubBean.setResCode("FF");
                pubBean.setField44("交易失败");
                unPacket();
                // NP or RB means the payment is still pending. With isContinue the thread sleeps 3
                // seconds and polls again; continue skips the decrement, so tryCnt does not limit
                // pending polls.
                if ("NP".equals(pubBean.getResCode()) || "RB".equals(pubBean.getResCode())) {
                    if (!isContinue) {
                        return false;
                    }
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (Exception e) {

                    }
                    continue;
                } else if ("NR".equals(pubBean.getResCode())) {
                    // NR hands commBean to BmpScanPayCloseActivity under RESCODE_CLOSE and returns
                    // false. The async step therefore also finishes with RESULT_CANCELED.
                    Intent intent = new Intent(BmpScanGetResultActivity.this, BmpScanPayCloseActivity.class);
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CLOSE);
                    return false;
                } else if ("00".equals(pubBean.getResCode())) {
                    // Only "00" yields true; any other code ends polling as a failure.
                    return true;
                }else {
                    return false;
                }
            }
            tryCnt--;
        }
        return false;
    }

    /**
     * RESCODE_COMM and RESCODE_CLOSE results are handled the same way: a RESULT_OK Intent replaces
     * commBean, while a null bean or any other result code cancels. Other request codes, such as
     * printing, go only to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_CLOSE) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}
