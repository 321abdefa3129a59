/*
 * Queries the final result of an earlier payment by sending the stored transaction's data to the
 * host and then recording and printing the outcome. addTxnSteps queues four steps that run in
 * order. The first checks record capacity and loads the original record, the second calls
 * doReverse, the third builds and sends the query, and the fourth updates the record and starts
 * printing. The query sends a JSON block prefixed by a 4-byte channel code through setPacket.
 * commAndWaitForResult then parses each reply with unPacket. All of these share the inherited
 * pubBean and commBean and the water field set in the first step.
 */
package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class BmpcGetResultActivity extends CommunicateActivity {

    private String TAG = "BmpcGetResultActivity";
    /**
     * Request codes that onActivityResult uses to tell the communication, print and close
     * sub-activities apart; RESCODE_PRINT_WATER has no branch there.
     */
    private static int RESCODE_COMM = 0;
    private static int RESCODE_PRINT_WATER = 1;
    private static int RESCODE_CLOSE = 2;
    private Water water;
    /**
     * When true, replies of NP or RB make commAndWaitForResult wait and query again; when false,
     * the first such reply ends the query.
     */
    private boolean isContinue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Defaults to true when the extra is absent; the dialog activity passes false so that each
        // button press runs one query only.
        isContinue = getIntent().getBooleanExtra("isContinue", true);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key is swallowed so a query in progress cannot be abandoned halfway.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //屏蔽返回键
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void addTxnSteps() {
        // Step one must run before the others because it sets pubBean and water, which the later
        // steps read.
        addStep(new Runnable() {
            @Override
            public void run() {
                //流水记录满！
                int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                // Works out a purge cutoff this many days before today (7 by default), formatted
                // as yyyyMMdd, and hands it to WaterDb.deleteByDate.
                calendar.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                String saveDate = sdf.format(calendar.getTime());
                WaterDb.deleteByDate(saveDate);

                // Purging old records first frees room, so the count is checked only after it;
                // reaching the configured maximum stops the flow before any query is sent.
                if (maxTransCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(BmpcGetResultActivity.this, "交易流水已满，请先结算");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
                //查询交易要使用旧的流水号
                if (oldPubBean != null) {
                    // The query reuses the stored transaction's data, including its trace and
                    // invoice numbers, instead of creating new ones.
                    pubBean = oldPubBean;
                    LoggerUtils.i("oldPubBean trace:" + pubBean.getTraceNo());
                    LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());

                    try {
                        // The matching record is found by invoice; a lookup error or a null result
                        // that throws when the Id is logged ends the flow as a failure.
                        water = findWaterByInvoice(pubBean.getInvoice());
                        LoggerUtils.i("find water Id:" + water.getId());
                        LoggerUtils.i("find water invoice:" + water.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(BmpcGetResultActivity.this, "交易失败");
                        finish(Activity.RESULT_CANCELED);
                        return;
                    }
                } else {
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(BmpcGetResultActivity.this, "交易失败");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                //冲正
                doReverse();
            }
        });

        // Marked async because commAndWaitForResult blocks, and it may sleep between polls.
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                //结果查询
                setPacket();

                // Any result other than "00" ends the activity here, so the record-update step
                // below runs only after a successful query.
                if (!commAndWaitForResult()) {
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Copies the queried result into the stored record and marks it done (status 1)
                // and sent (sendFlag 1). A failure here is only logged, so the receipt is still
                // printed.
                try {
                    //pubBean to water
                    pubBeanToWater(water, pubBean);

                    //交易成功
                    pubBean.setStatus(1);
                    water.setStatus(1);
                    water.setSendFlag(1);

                    //updateWater
                    LoggerUtils.i("updateWater Id:" + water.getId());
                    LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                    updateWater(water);
                    ToastUtils.show(BmpcGetResultActivity.this, "交易成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                //打印小票
                PrinterBean printerBean = new PrinterBean();
                printerBean.setPubBean(pubBean);
                // Print type 8 selects the receipt layout in PrinterActivity; the copy count comes
                // from the print_qrnum setting and defaults to 1.
                printerBean.setPrintType(8);
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));

                Intent intent = new Intent(BmpcGetResultActivity.this, PrinterActivity.class);
                intent.putExtra("PRINTERBEAN", printerBean);
                startActivity(intent, RESCODE_PRINT_WATER);
                return;

            }
        });
    }

    /**
     * Builds commBean's send data as a 4-byte channel code followed by the JSON request fields.
     * Card pay types take the bank-card channel setting (default "0002"), and the scan pay types
     * take the scan-pay channel setting (default "0004").
     */
    private void setPacket() {
        //开始交易
        String channel = "";
        //组装请求包
        JsonObject field63 = new JsonObject();
        //按支付类型设置支付模式、渠道号
        switch (pubBean.getPayType()) {
            // Pay types 2, 3, 6 and 4 all use paymode "2" and differ only in channelno ("1" to
            // "4").
            case 2:
                field63.addProperty("paymode", "2");
                field63.addProperty("channelno", "1");
                channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                break;
            case 3:
                field63.addProperty("paymode", "2");
                field63.addProperty("channelno", "2");
                channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                break;
            case 6:
                field63.addProperty("paymode", "2");
                field63.addProperty("channelno", "3");
                channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                break;
            case 4:
                field63.addProperty("paymode", "2");
                field63.addProperty("channelno", "4");
                channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                break;
            // Pay types 0 and 12 send paymode "1" and "3" respectively, with no channelno field.
            case 0:
                field63.addProperty("paymode", "1");
                channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
                break;
            case 12:
                field63.addProperty("paymode", "3");
                channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
                break;
            default:
                break;
        }
        //交易类型
        field63.addProperty("transtype", "5");
        // transtype "5" and countseq "0" are fixed for every query; countno and the terminal
        // serial number identify which transaction the host looks up.
        field63.addProperty("countno", pubBean.getCountNo());
        field63.addProperty("countseq", "0");

        field63.addProperty("terminal_serialno", pubBean.getBmpTraceNo());


        //使用公钥加密
        try {
            // The MAC is the RSA-encrypted concatenation of transtype, a fixed amount "0.00" and
            // the terminal serial number. For example, serial "000123" gives the plain text
            // "50.00000123". The result is Base64-encoded into macdata; if encryption fails, the
            // request is sent without macdata.
            byte[] encryptedData = RSAUtils.encryptByPublicKey((field63.get("transtype").getAsString() +
                    "0.00" + field63.get("terminal_serialno").getAsString()).getBytes(),
                    BmpSecretKey.getServerPublicKey());

            String base64Str = Base64Util.encode(encryptedData);
            field63.addProperty("macdata", base64Str);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String field63Data = field63.toString();

        // Layout is channel bytes at offsets 0 to 3, then the JSON text from offset 4.
        byte[] packet = new byte[4 + StringUtils.length(field63Data)];
        // Only the first 4 bytes of the channel string are copied, so the channel setting needs at
        // least 4 bytes.
        System.arraycopy(channel.getBytes(), 0, packet, 0, 4);
        System.arraycopy(BytesUtils.getBytes(field63Data), 0, packet, 4, StringUtils.length(field63Data));
        commBean.setSendData(packet);
    }

    private void unPacket() {
        // The reply arrives as a hex string; the first 4 bytes are skipped as the channel prefix,
        // and the rest is decoded as GBK JSON.
        byte[] recv = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            String jsonDta = new String(BytesUtils.subBytes(recv, 4, recv.length - 4), "GBK");
            LoggerUtils.d("jsondata:" + jsonDta);
            JSONObject jsonObject = new JSONObject(jsonDta);

            // Each field is copied into pubBean only when present, so anything missing keeps the
            // value set before the call. For example, commAndWaitForResult pre-sets the response
            // code to "FF".
            if (jsonObject.has("respcode"))
                pubBean.setResCode(jsonObject.getString("respcode"));
            if (jsonObject.has("result"))
                pubBean.setField44(jsonObject.getString("result"));
            if (jsonObject.has("transname")) {
                String transname = jsonObject.getString("transname");
            }

            if (jsonObject.has("merchant_code"))
                pubBean.setShopID(jsonObject.getString("merchant_code"));
            if (jsonObject.has("terminal_code"))
                pubBean.setPosID(jsonObject.getString("terminal_code"));
            if (jsonObject.has("transdate"))
                pubBean.setDate(jsonObject.getString("transdate"));
            if (jsonObject.has("transtime"))
                pubBean.setTime(jsonObject.getString("transtime"));
            if (jsonObject.has("abctraceno"))
                pubBean.setTraceNo(jsonObject.getString("abctraceno"));
            if (jsonObject.has("abcbatchno"))
                pubBean.setBatchNo(jsonObject.getString("abcbatchno"));
            if (jsonObject.has("abcvoucherno"))
                pubBean.setInvoice(jsonObject.getString("abcvoucherno"));
            if (jsonObject.has("rrn"))
                pubBean.setSystemRefNum(jsonObject.getString("rrn"));
            if (jsonObject.has("channelno")) {
                int payType = jsonObject.getInt("channelno");
                // Maps the host's channel number back to the app's pay-type constants; numbers
                // outside 0 to 4 leave the pay type unchanged.
                switch (payType) {
                    case 0:
                        pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                        break;
                    case 1:
                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        break;
                    case 2:
                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        break;
                    case 3:
                        pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
                        break;
                    case 4:
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        break;
                }
            }
            //"orderid":"XXXX"
            if (jsonObject.has("orderid"))
                pubBean.setCodeOrderNo(jsonObject.getString("orderid"));
            //"origorderId":"xxxx"//退款退款传原订单
            if (jsonObject.has("origorderId")) {
                // For a refund reply, the order id just read moves into the refund order number,
                // and origorderId becomes the order number. If orderid was absent, the earlier
                // order number is the one moved.
                pubBean.setCodeRefundOrderNo(pubBean.getCodeOrderNo());
                pubBean.setCodeOrderNo(jsonObject.getString("origorderId"));
            }
            if (jsonObject.has("payamount")) {
                String payAmount = jsonObject.getString("payamount");
                try {
                    // Converts yuan to fen. For example, "12.5" becomes 12.50 and then 1250. A
                    // value with more than two decimals makes setScale throw, and the real amount
                    // is then left as it was.
                    BigDecimal realAmountTmp = new BigDecimal(payAmount);
                    realAmountTmp = realAmountTmp.setScale(2);
                    realAmountTmp = realAmountTmp.multiply(new BigDecimal(100));
                    long realAmount = realAmountTmp.longValue();
                    pubBean.setRealAmount(realAmount);
                    LoggerUtils.d("real amount:" + pubBean.getRealAmount());
                } catch (Exception e) {

                }
            }
            if (jsonObject.has("user_id"))
                pubBean.setUserId(jsonObject.getString("user_id"));

            if (jsonObject.has("sub_openid"))
                pubBean.setSubOpenId(jsonObject.getString("sub_openid"));
            else if (!StringUtils.isEmpty(pubBean.getUserId())) {
                // Without sub_openid, the user id doubles as the sub open id.
                pubBean.setSubOpenId(pubBean.getUserId());
            }

            // The reply is accepted only if macdata decrypts with the client private key to
            // transtype, amount, terminal_serialno and respcode joined together. A missing
            // macdata, a decrypt error or a mismatch forces response code "FF" and ends the
            // activity.
            if (jsonObject.has("macdata")) {
                //解密
                try {
                    String macdata = jsonObject.getString("macdata");
                    LoggerUtils.d("macdata:" + macdata);
                    byte[] dataForDecrypt = Base64Util.decode(macdata);
                    byte[] decryptedData = RSAUtils.decryptByPrivateKey(dataForDecrypt, BmpSecretKey.getClientPrivateKey());

                    // The amount defaults to "0.00" when the reply omits it, so it matches what
                    // the host would have signed.
                    String amount = "0.00";
                    if (jsonObject.has("amount"))
                        amount = jsonObject.getString("amount");

                    //使用解密后的数据进行校对
                    String dataForChk = jsonObject.getString("transtype") + amount +
                            jsonObject.getString("terminal_serialno") + jsonObject.getString("respcode");
                    LoggerUtils.d("block:" + dataForChk);
                    LoggerUtils.d("decryptedData:" + new String(decryptedData));
                    if (!dataForChk.equals(new String(decryptedData))) {
                        pubBean.setResCode("FF");
                        ToastUtils.toastOnUiThread(BmpcGetResultActivity.this, "数据校验失败!");
                        finish(Activity.RESULT_CANCELED);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    pubBean.setResCode("FF");
                    ToastUtils.toastOnUiThread(BmpcGetResultActivity.this, "数据校验失败!");
                    finish(Activity.RESULT_CANCELED);
                    return;
                }
            } else {
                pubBean.setResCode("FF");
                ToastUtils.toastOnUiThread(BmpcGetResultActivity.this, "数据校验失败!");
                finish(Activity.RESULT_CANCELED);
                return;
            }
        } catch (Exception e) {
            // Any parse failure, such as invalid JSON or a reply shorter than 4 bytes, ends the
            // activity with a toast.
            e.printStackTrace();
            ToastUtils.showLong(this, "返回数据有误！");
            finish(Activity.RESULT_CANCELED);
        }

    }

    /**
     * Sends the query and interprets the response code: "00" returns true; "NR" opens
     * BmpcCloseActivity; NP or RB repeats the query every 3 seconds if isContinue is set; every
     * other code returns false. Only send or receive failures decrement the counter, so three such
     * failures in total end the loop.
     */
    private boolean commAndWaitForResult() {
        boolean isSuccess = false;
        //重试3次数据
        int resendCount = 3;

        while (resendCount > 0 && mContext != null) {
            // Clears the previous reply so a failed exchange cannot be parsed as stale data.
            commBean.setRecvData("");
            if (commSendAndRecv()) {
                //为了容错，先默认数据为未知
                pubBean.setResCode("FF");
                pubBean.setField44("交易失败");
                // The response code and field 44 are reset to "FF" and a failure text before
                // parsing, so a reply that omits them counts as a failure.
                unPacket();

                if ("NP".equals(pubBean.getResCode()) || "RB".equals(pubBean.getResCode())) {
                    //无结果，继续查询
                    if (isContinue) {
                        try {
                            // The counter is not decremented on this path, so the loop keeps
                            // polling for as long as the host replies NP or RB.
                            Thread.sleep(3000);
                        } catch (Exception e) {

                        }
                        continue;
                    } else {
                        isSuccess = false;
                        break;
                    }
                } else if ("NR".equals(pubBean.getResCode())) {
                    //冲正
                    Intent intent = new Intent(BmpcGetResultActivity.this, BmpcCloseActivity.class);
                    // The close request goes to the hostScanIp and hostScanPort settings rather
                    // than the address used for the query.
                    commBean.setIp(ParamsUtil.getString("hostScanIp"));
                    commBean.setPort(ParamsUtil.getInt("hostScanPort"));
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CLOSE);
                    isSuccess = false;
                    break;
                } else if ("00".equals(pubBean.getResCode())) {//成功
                    isSuccess = true;
                    break;
                } else {
                    isSuccess = false;
                    break;
                }
            } else {
                //commSendAndRecv 失败时重试
                resendCount--;
                isSuccess = false;
            }
        }

        return isSuccess;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the communication or close sub-activity returns OK, its returned CommBean replaces
        // the current one; a missing bean or a cancel ends this activity.
        if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpcGetResultActivity.this, "数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpcGetResultActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
                return;
            }
        } else if (requestCode == RESCODE_CLOSE) {
            if (resultCode == Activity.RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");

                if (commBean == null) {
                    ToastUtils.show(BmpcGetResultActivity.this, "数据接收失败");
                    finish(Activity.RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpcGetResultActivity.this, "用户取消");
                finish(Activity.RESULT_CANCELED);
                return;
            }
        }
    }

}
