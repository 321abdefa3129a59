/*
 * Runs a refund as a chain of steps queued with addStep, sent over HTTP on the bmpc pay channel.
 * It first purges old transaction records and picks the transaction type from the paymode extra.
 * It then gathers the supervisor password, the amount and the original order or reference number,
 * either from intent extras or from input screens. Order numbers starting with A or a are handed
 * off to BmpScanRefundActivity. All others get a saved record, an RSA-signed JSON request, a
 * parsed and checked reply, and a final step that records, prints, polls or cancels. Shared state
 * lives in pubBean, commBean and water, and onActivityResult feeds each screen's result back into
 * them.
 */
package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanRefundActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every step reads and writes the inherited pubBean, so a step depends on the values that earlier
 * steps and onActivityResult stored there.
 */
public class BmpcRefundActivity extends TransBaseActivity {
    private String TAG = BmpcRefundActivity.class.getSimpleName();
    /**
     * These hold the intent extras read in initDataBeforeSteps; a null value makes the matching
     * step open an input screen instead.
     */
    private String paymode;
    private String amount;
    private String sessionId;
    private String orgRefNo;
    private String orgOrderNo;
    /**
     * The stored record for this refund, set in the save step and updated again once the reply is
     * known.
     */
    private Water water;
    /**
     * Created in the first step and replaced by the CommBean that CommunicateActivity returns, so
     * the reply data is read from the returned instance.
     */
    private CommBean commBean;
    /**
     * Request codes passed to startActivity; onActivityResult tells results apart only by these
     * values, so they must stay distinct.
     */
    private static int RESCODE_INPUT_AMOUNT = 0, RESCODE_INPUT_REFNUM = 2, RESCODE_INPUT_ORDER = 1, RESCODE_COMM = 3,
            RESCODE_CONTINUE = 4, RESCODE_PRINT_WATER = 5, RESCODE_QBCP_REFUND = 6, RESCODE_INPUT_PASSWORD = 7;

    /**
     * Only the exact string "1" counts as a third-party call; any other value, including null,
     * makes the password step run.
     */
    private String isThirdInvoke;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reads every caller-supplied extra before the steps are queued, so the steps can test them
     * for null.
     */
    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // The amount is kept as a string and parsed with Long.valueOf later, so a value that is
        // not an integer throws NumberFormatException there.
        amount = getIntent().getStringExtra("amt");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d(TAG + ": amount" + amount + ", sessionId:" + sessionId);

        // paymode "2" and "3" select the two non-card refund types; any other value, including
        // null, falls back to a card refund.
        paymode = getIntent().getStringExtra("paymode");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        orgOrderNo = getIntent().getStringExtra("orderNo");
        LoggerUtils.d(TAG + ": paymode" + paymode + ", orgRefNo:" + orgRefNo + ", orgOrderNo:" + orgOrderNo);

        isThirdInvoke = getIntent().getStringExtra("isThirdInvoke");
        LoggerUtils.d(TAG + ": isThirdInvoke" + isThirdInvoke);
    }

    @Override
    protected void addTxnSteps() {

        this.addStep(new Runnable() {
            @Override
            public void run() {
                //删除过期流水，并检查流水数量是否已满
                int max = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // With MAX_TRANS_DAYS set to 7 (also the default), the calendar moves back seven
                // days and that day, formatted as yyyyMMdd, is the cutoff passed to deleteByDate.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                int day = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
                calendar.add(Calendar.DAY_OF_MONTH, -day); //往前推几天
                String date = sdf.format(calendar.getTime());
                WaterDb.deleteByDate(date);
                // The count is checked after the purge, so records just deleted free space; for
                // example, with max 500 and 500 records left the refund is cancelled.
                if (max <= WaterDb.getWaterCount()) {
                    ToastUtils.show(BmpcRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }
                // The URL and the bmpc channel set here are reused by the send step and by the
                // result query.
                commBean = new CommBean();
                commBean.setHttp(true);
                commBean.setUrl("https://pay.example/gateway/bmpapi/postrans");
                commBean.setPayChannel("bmpc");

                // initPubBean must run before the type setters below, because they write into the
                // pubBean it sets up.
                initPubBean();
                if ("2".equals(paymode)) {
                    pubBean.setTransType(AppConstant.TransType.SCAN_REFUND);
                    pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
                } else if ("3".equals(paymode)) {
                    pubBean.setTransType(AppConstant.TransType.FACE_REFUND);
                    pubBean.setPayType(AppConstant.PAYTYPE_FACE);
                } else {
                    pubBean.setTransType(AppConstant.TransType.REFUND);
                    pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                }
                // A session id that already matches a stored record cancels the refund, which
                // stops the same caller request from running twice.
                if (sessionId != null) {
                    try {
                        Water refundWater = findWaterBySessionId(sessionId);
                        if (refundWater != null) {
                            ToastUtils.show(BmpcRefundActivity.this, "交易会话ID重复");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    } catch (Exception ignore) {

                    }
                    // Any exception from the lookup is ignored, so the session id is still stored
                    // even when the duplicate check could not finish.
                    pubBean.setSessionId(sessionId);
                }
            }
        });

        this.addStep(new Runnable() {
            @Override
            public void run() {
                // Third-party calls skip the supervisor password screen; otherwise the result
                // comes back under RESCODE_INPUT_PASSWORD, and any result other than OK cancels.
                if (!"1".equals(isThirdInvoke)) {
                    PassWordBean bean = new PassWordBean("扫码退款", "请输入主管密码", false);
                    bean.setCheckPassWord(2);
                    Intent intent = new Intent(BmpcRefundActivity.this, InputPassWordActivity.class);
                    intent.putExtra("PASSWORDBEAN", bean);
                    startActivity(intent, RESCODE_INPUT_PASSWORD);
                }
            }
        });

        this.addStep(new Runnable() {
            @Override
            public void run() {
                // An amount extra bypasses the input screen; otherwise onActivityResult stores the
                // entered amount, or cancels if the user backs out.
                if (amount != null) {
                    pubBean.setAmount(Long.valueOf(amount));

                } else {
                    AmountBean bean = new AmountBean();
                    Intent intent = new Intent(BmpcRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", bean);
                    startActivity(intent, RESCODE_INPUT_AMOUNT);
                }
            }
        });

        this.addStep(new Runnable() {
            @Override
            public void run() {
                // Scan refunds need the original order number, kept as codeOrderNo; every other
                // mode needs the original reference number, kept as oldRefnum.
                if ("2".equals(paymode)) {
                    if (orgOrderNo != null) {
                        pubBean.setCodeOrderNo(orgOrderNo);
                    } else {
                        TextMsgBean bean = new TextMsgBean("扫码退货", "请扫描或输入原订单号", false);
                        // For firmPosType values 0 through 3, the scan screen opens with automatic
                        // scanning and returns on its own once it reads a code.
                        if((ParamsUtil.getInt(AppParam.System.firmPosType) == 0) ||
                                (ParamsUtil.getInt(AppParam.System.firmPosType) == 1)||
                                (ParamsUtil.getInt(AppParam.System.firmPosType) == 2)||
                                (ParamsUtil.getInt(AppParam.System.firmPosType) == 3)){
                            bean.setAutoScan(true);
                            bean.setAutoReturn(true);
                        }
                        Intent intent = new Intent(BmpcRefundActivity.this, GetPayCodeActivity.class);
                        intent.putExtra("TEXTMSGBEAN", bean);
                        startActivity(intent, RESCODE_INPUT_ORDER);
                    }
                } else {
                    if (orgRefNo != null) {
                        pubBean.setOldRefnum(orgRefNo);
                    } else {
                        TextMsgBean bean = new TextMsgBean("退货", "请输入原参考号", false);
                        Intent intent = new Intent(BmpcRefundActivity.this, InputTextActivity.class);
                        intent.putExtra("TEXTMSGBEAN", bean);
                        startActivity(intent, RESCODE_INPUT_REFNUM);
                    }
                }
            }
        });

        // The order number is read here, so it must have come from the extra or from
        // RESCODE_INPUT_ORDER; paymode is tested first, so other modes never read it.
        this.addStep(new Runnable() {
            @Override
            public void run() {
                if ("2".equals(paymode) &&
                        (pubBean.getCodeOrderNo().startsWith("A") || pubBean.getCodeOrderNo().startsWith("a"))) {
                    // The whole refund is delegated, and its result arrives under
                    // RESCODE_QBCP_REFUND, where the returned PubBean replaces this one.
                    Intent intent = new Intent(BmpcRefundActivity.this, BmpScanRefundActivity.class);
                    intent.putExtra("sessionId", pubBean.getSessionId());
                    intent.putExtra("amt", pubBean.getAmountField());
                    intent.putExtra("orderNo", pubBean.getCodeOrderNo());
                    // The delegate is always told it is a third-party call, whatever this
                    // activity's own isThirdInvoke value was.
                    intent.putExtra("isThirdInvoke", "1");
                    startActivity(intent, RESCODE_QBCP_REFUND);
                } else {
                    // Only on this branch are the save, send, parse and result steps added, so a
                    // delegated refund never runs them here.
                    setSetp();
                }
            }
        });

    }

    /**
     * Adds four steps in order: save the record, send the request, parse the reply, then act on
     * the result code.
     */
    private void setSetp() {
        this.addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // For scan refunds, the first digit of the order number picks the wallet type;
                    // for example, an order number starting with 3 becomes an Alipay refund, and
                    // one starting with 5 is rejected.
                    if ("2".equals(paymode)) {
                        if (pubBean.getCodeOrderNo().startsWith("1")) {
                            // 微信退款
                            pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        } else if (pubBean.getCodeOrderNo().startsWith("3")) {
                            // 支付宝退款
                            pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        } else if (pubBean.getCodeOrderNo().startsWith("7")) {
                            // 银联二维码
                            pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
                            pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        } else {
                            ToastUtils.show(BmpcRefundActivity.this, "订单号有误");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    }
                    // The invoice number must be assigned before getWater, because the record is
                    // built from pubBean and found again by that invoice.
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);
                    LoggerUtils.i("pubBean invoice:" + pubBean.getInvoice());
                    // The in-memory record is replaced with the one looked up by the new invoice;
                    // its id is logged, and the update steps below modify it.
                    water = findWaterByInvoice(pubBean.getInvoice());
                    LoggerUtils.i("addwater Id:" + water.getId());
                    LoggerUtils.i("addwater invoice:" + water.getInvoice());
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpcRefundActivity.this, "交易失败, 流水保存失败");
                    finish(RESULT_CANCELED);
                }
            }
        });
        // setPacket fills commBean's send data just before CommunicateActivity receives it; if
        // building fails, setPacket calls finish instead.
        this.addStep(new Runnable() {
            @Override
            public void run() {
                setPacket();
                Intent intent = new Intent(BmpcRefundActivity.this, CommunicateActivity.class);
                // The request timeout is 90, while the result query started below sets 120 on the
                // same bean.
                commBean.setTimeOut(90);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });
        // Runs after RESCODE_COMM has stored the returned CommBean, whose receive data unPacket
        // parses into pubBean.
        this.addStep(new Runnable() {
            @Override
            public void run() {
                unPacket();
            }
        });
        this.addStep(new Runnable() {
            @Override
            public void run() {
                // NP and RB results save the reply fields without marking the record complete,
                // then hand the same CommBean to BmpcGetRefundResultActivity to query the outcome.
                if ("NP".equals(pubBean.getResCode()) || "RB".equals(pubBean.getResCode())) {
                    try {
                        LoggerUtils.d("updateWater");
                        pubBeanToWater(water, pubBean);
                        updateWater(water);
                        LoggerUtils.i("updateWater Id:" + water.getId());
                        LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(BmpcRefundActivity.this, BmpcGetRefundResultActivity.class);
                    commBean.setTimeOut(120);
                    intent.putExtra("COMMBEAN", commBean);
                    startActivity(intent, RESCODE_CONTINUE);
                } else if ("00".equals(pubBean.getResCode())) {
                    try {
                        pubBeanToWater(water, pubBean);
                        water.setStatus(1);
                        water.setSendFlag(1);
                        LoggerUtils.i("updateWater Id:" + water.getId());
                        LoggerUtils.i("updateWater invoice:" + water.getInvoice());
                        updateWater(water);
                        ToastUtils.show(BmpcRefundActivity.this, "交易成功");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    PrinterBean bean = new PrinterBean();
                    bean.setPubBean(pubBean);
                    bean.setPrintType(8);
                    // Print type 8 is passed to PrinterActivity, and the copy count defaults to 2
                    // when the print_num parameter is not set.
                    bean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                    Intent intent = new Intent(BmpcRefundActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", bean);
                    startActivity(intent, RESCODE_PRINT_WATER);

                } else {
                    // Any other code cancels and shows the code followed by the gateway's result
                    // text from field 44.
                    ToastUtils.toastOnUiThread(BmpcRefundActivity.this, pubBean.getResCode() + pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });
    }

    /**
     * Builds the request JSON from the pay type set earlier, adds an RSA-encrypted check block,
     * and frames it behind a four-byte channel code.
     */
    private void setPacket() {
        try {
            String channel = "";
            JSONObject packet = new JSONObject();
            // The four scan pay types send paymode 2 with the order id and their own channelno of
            // 1 to 4; pay types 0 and 12 send the original rrn with paymode 1 or 3. Any other type
            // adds neither and leaves the channel empty.
            switch (pubBean.getPayType()) {
                case 2:
                    packet.put("paymode", "2");
                    packet.put("channelno", "1");
                    packet.put("orderid", pubBean.getCodeOrderNo());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 3:
                    packet.put("paymode", "2");
                    packet.put("channelno", "2");
                    packet.put("orderid", pubBean.getCodeOrderNo());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 6:
                    packet.put("paymode", "2");
                    packet.put("channelno", "3");
                    packet.put("orderid", pubBean.getCodeOrderNo());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 4:
                    packet.put("paymode", "2");
                    packet.put("channelno", "4");
                    packet.put("orderid", pubBean.getCodeOrderNo());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
                    break;
                case 0:
                    packet.put("paymode", "1");
                    packet.put("rrn", pubBean.getOldRefnum());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
                    break;
                case 12:
                    packet.put("paymode", "3");
                    packet.put("rrn", pubBean.getOldRefnum());
                    channel = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
                    break;
            }
            // These common fields follow the switch, so they are sent in every case; the check
            // block below is built from transtype, amount and terminal_serialno.
            packet.put("transtype", "3");
            packet.put("countno", pubBean.getCountNo());
            packet.put("countseq", "0");
            packet.put("terminal_serialno", pubBean.getBmpTraceNo());
            packet.put("amount", FormatUtils.formatAmount(pubBean.getAmountField()));

            // The check block joins transtype, formatted amount and terminal serial number and
            // encrypts them with the server public key; if encryption throws, the exception is
            // only logged and the packet is sent without macdata.
            try {
                byte[] encryptedData = RSAUtils.encryptByPublicKey((packet.getString("transtype") +
                        packet.getString("amount") +
                        packet.getString("terminal_serialno")
                ).getBytes(), BmpSecretKey.getServerPublicKey());
                packet.put("macdata", Base64Util.encode(encryptedData));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The frame is the four channel bytes followed by the JSON; for example, a
            // 120-character JSON gives a 124-byte array whose first four bytes are the channel
            // code.
            String jsonData = packet.toString();
            // The channel string must have at least four bytes; the copy takes exactly four and
            // throws otherwise, and the outer handler then cancels.
            byte[] data = new byte[4 + StringUtils.length(jsonData)];
            System.arraycopy(channel.getBytes(), 0, data, 0, 4);
            System.arraycopy(BytesUtils.getBytes(jsonData), 0, data, 4, StringUtils.length(jsonData));
            commBean.setSendData(data);
        } catch (JSONException e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
        }
    }

    /**
     * Copies reply fields into pubBean, then checks the reply's check block before later steps act
     * on the response code.
     */
    private void unPacket() {
        // The reply arrives as a hex string; after conversion, the first four bytes are skipped as
        // the channel prefix, mirroring the request frame.
        byte[] data = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            // The JSON body is decoded as GBK, and malformed JSON lands in the outer catch, which
            // cancels with a data error message.
            String jsonData = new String(BytesUtils.subBytes(data, 4, data.length - 4), "GBK");
            LoggerUtils.d("jsondata:" + jsonData);
            JSONObject packet = new JSONObject(jsonData);
            // Each field is copied only when present, so missing keys leave earlier pubBean values
            // untouched; for example, origorderId overwrites the order number only if the gateway
            // returns it.
            if (packet.has("respcode")) {
                pubBean.setResCode(packet.getString("respcode"));
            }
            if (packet.has("result")) {
                pubBean.setField44(packet.getString("result"));
            }
            if (packet.has("merchant_code")) {
                pubBean.setShopID(packet.getString("merchant_code"));
            }
            if (packet.has("terminal_code")) {
                pubBean.setPosID(packet.getString("terminal_code"));
            }
            if (packet.has("transdate")) {
                pubBean.setDate(packet.getString("transdate"));
            }
            if (packet.has("transtime")) {
                pubBean.setTime(packet.getString("transtime"));
            }
            if (packet.has("abctraceno")) {
                pubBean.setTraceNo(packet.getString("abctraceno"));
            }
            if (packet.has("abcbatchno")) {
                pubBean.setBatchNo(packet.getString("abcbatchno"));
            }
            if (packet.has("abcvoucherno")) {
                pubBean.setInvoice(packet.getString("abcvoucherno"));
            }
            if (packet.has("rrn")) {
                pubBean.setSystemRefNum(packet.getString("rrn"));
            }
            if (packet.has("orderid")) {
                pubBean.setCodeRefundOrderNo(packet.getString("orderid"));
            }
            if (packet.has("origorderId")) {
                pubBean.setCodeOrderNo(packet.getString("origorderId"));
            }
            // The paid amount is a decimal string scaled to hundredths; for example, "12.50"
            // becomes 1250. A value that cannot be converted is ignored, and realAmount keeps its
            // old value.
            if (packet.has("payamount")) {
                String realAmount = packet.getString("payamount");
                try {
                    BigDecimal bd = new BigDecimal(realAmount).setScale(2);
                    pubBean.setRealAmount(bd.multiply(new BigDecimal("100")).longValue());
                    LoggerUtils.d("real amount:" + pubBean.getRealAmount());
                } catch (Exception ignore) {
                }
            }
            if (packet.has("user_id")) {
                pubBean.setUserId(packet.getString("user_id"));
            }
            // When sub_openid is missing, a non-empty user_id is reused as the sub open id.
            if (packet.has("sub_openid")) {
                pubBean.setSubOpenId(packet.getString("sub_openid"));
            } else {
                if (!StringUtils.isEmpty(pubBean.getUserId())) {
                    pubBean.setSubOpenId(pubBean.getUserId());
                }
            }

            // The reply's macdata is decrypted with the client private key and must equal
            // transtype, amount, terminal_serialno and respcode joined in that order.
            if (packet.has("macdata")) {
                try {
                    String macdata = packet.getString("macdata");
                    LoggerUtils.d("macdata:" + macdata);
                    byte[] decryptedData = RSAUtils.decryptByPrivateKey(Base64Util.decode(macdata),
                            BmpSecretKey.getClientPrivateKey());
                    // Each getString throws if its key is missing, and that exception is caught
                    // below as a failed check.
                    String block = packet.getString("transtype") +
                            packet.getString("amount") +
                            packet.getString("terminal_serialno") +
                            packet.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" + new String(decryptedData));
                    // A mismatch cancels the refund before the result step can record or print
                    // anything.
                    if (!block.equals(new String(decryptedData))) {
                        ToastUtils.toastOnUiThread(BmpcRefundActivity.this, "数据校验失败!");
                        finish(RESULT_CANCELED);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpcRefundActivity.this, "数据校验失败!");
                    finish(RESULT_CANCELED);
                    return;
                }
            } else if ("00".equals(pubBean.getResCode())) {
                // A success code without macdata is rejected, while a reply that is not 00 and has
                // no macdata passes on unchecked to the result step.
                ToastUtils.toastOnUiThread(BmpcRefundActivity.this, "数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLong(this, "返回数据有误！");
            finish(RESULT_CANCELED);
        }
    }

    /**
     * Routes each screen's result back into the shared beans; in every branch here, a result other
     * than OK ends the refund with RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) {
            if (resultCode == RESULT_OK) {
                AmountBean bean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                // A null bean with RESULT_OK leaves the amount unset rather than cancelling.
                if (bean != null) {
                    pubBean.setAmount(bean.getAmount());
                }
            } else {
                ToastUtils.show(BmpcRefundActivity.this, "用户取消");
                // Only the amount cancel path also stores the cancel text in field 44.
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }

        } else if (requestCode == RESCODE_INPUT_REFNUM) {
            if (resultCode == RESULT_OK) {
                TextMsgBean bean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (bean != null) {
                    pubBean.setOldRefnum(bean.getContent());
                }
            } else {
                ToastUtils.show(BmpcRefundActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }

        } else if (requestCode == RESCODE_INPUT_ORDER) {
            if (resultCode == RESULT_OK) {
                TextMsgBean bean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (bean != null) {
                    pubBean.setCodeOrderNo(bean.getContent());
                }
            } else {
                ToastUtils.show(BmpcRefundActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }

        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned bean replaces the one sent, so unPacket reads the receive data it
                // carries.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpcRefundActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpcRefundActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }

        } else if (requestCode == RESCODE_QBCP_REFUND) {
            // The delegate's PubBean replaces this one whenever result data is returned, even when
            // the result is not OK.
            if (data != null) {
                pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
            }
            if (resultCode != RESULT_OK) {
                finish(RESULT_CANCELED);
            }
        }else if (requestCode == RESCODE_INPUT_PASSWORD) {
            // Only a non-OK result is acted on here, and the next step runs after an OK result.
            if (resultCode != RESULT_OK) {
                ToastUtils.show(BmpcRefundActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}
