/*
 * Runs a void of an earlier scan payment as a chain of steps registered with addStep: it prunes
 * old records and checks the record limit, asks for a supervisor password, and collects the
 * original voucher or reference number. It then records a new pending record, sends a signed JSON
 * request, checks the signed reply, and on success updates both records and prints. The steps
 * share pubBean, commBean and water. Steps that open a child screen get its result back through
 * onActivityResult, which copies the data into pubBean or cancels the whole transaction.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetVoidWaterActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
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
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聚合扫码撤销
 */
public class BmpScanVoidActivity extends TransBaseActivity {

    /**
     * Created in the first step and filled by setPacket. It is then replaced by the copy returned
     * from CommunicateActivity in onActivityResult, and unPacket reads the reply from that copy.
     */
    private CommBean commBean;
    /**
     * Optional intent extras; each may be null. In the voucher step orgTraceNo wins over orgRefNo
     * when both are set, and sessionId is only checked and stored when non-null.
     */
    private String orgTraceNo;
    private String sessionId;
    private String orgRefNo;

    /**
     * Only the exact value "1" skips the supervisor password step; null or any other value still
     * asks for it.
     */
    private String isThirdInvoke;
    private String TAG = "BmpScanVoidActivity";

    // 请求码常量
    private static int RESCODE_INPUT_INVOICE = 0;
    /**
     * Request codes that onActivityResult uses to tell which child screen returned, so every value
     * must stay distinct.
     */
    private static int RESCODE_COMM = 1;
    private static int RESCODE_PRINT_WATER = 2;
    private static int RESCODE_INPUT_PASSWORD = 3;

    /**
     * Inserted before sending and then reloaded by invoice, so later updates act on the stored row
     * rather than on the in-memory object built by getWater.
     */
    private Water water;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        orgTraceNo = getIntent().getStringExtra("orgTraceNo");
        sessionId = getIntent().getStringExtra("sessionId");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        // The extras are logged before the steps run, so a null extra shows up as "null" in the
        // log.
        LoggerUtils.d(TAG + ": orgTraceNo" + orgTraceNo + ", sessionId:" + sessionId
        + "orgRefNo" + orgRefNo);
        isThirdInvoke = getIntent().getStringExtra("isThirdInvoke");
        LoggerUtils.d(TAG + ": isThirdInvoke" + isThirdInvoke);
    }

    @Override
    protected void addTxnSteps() {

        // 初始化交易数据
        addStep(new Runnable() {

            @Override
            public void run() {
                // 检查交易流水是否超过限制
                int max = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);// 最大交易流水数
                // The cutoff date is today minus MAX_TRANS_DAYS (default 7), formatted yyyyMMdd.
                // It is passed to WaterDb.deleteByDate before counting, so pruning can free room
                // before the limit check.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                calendar.add(Calendar.DATE, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(simpleDateFormat.format(calendar.getTime()));
                // The limit counts as reached at equality: with max 500 and 500 stored records the
                // transaction is cancelled.
                if (max <= WaterDb.getWaterCount()) {
                    ToastUtils.show(BmpScanVoidActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                // A fresh CommBean and pubBean per transaction; the type and pay type set here can
                // later be set again by unPacket from the reply's channelno.
                commBean = new CommBean();
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_VOID);
                pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);

                // A session id that already matches a stored record cancels the void. Any
                // exception from the lookup is swallowed, and the id is still stored on pubBean.
                if (sessionId != null) {
                    // 判断sessionId是否重复
                    try {
                        Water resouceWater = findWaterBySessionId(sessionId);
                        if (resouceWater != null) {
                            ToastUtils.show(BmpScanVoidActivity.this, "交易会话ID重复");
                            finish(RESULT_CANCELED);
                            return;
                        }
                    }
                    catch (Exception e){

                    }

                    pubBean.setSessionId(sessionId);
                }

            }
        });

        //输入主管密码
        addStep(new Runnable() {

            @Override
            public void run() {
                if (!"1".equals(isThirdInvoke)) {
                    // 输入主管密码
                    PassWordBean bean = new PassWordBean("云闪付撤销", "请输入主管密码", false);
                    bean.setCheckPassWord(2);
                    Intent intent1 = new Intent(
                            BmpScanVoidActivity.this, InputPassWordActivity.class);
                    intent1.putExtra("PASSWORDBEAN", bean);
                    // A non-OK result from the password screen cancels in onActivityResult; an OK
                    // result changes no state.
                    startActivity(intent1, RESCODE_INPUT_PASSWORD);
                }
            }
        });

        // 输入原流水号
        addStep(new Runnable() {

            @Override
            public void run() {
                TextMsgBean textMsgBean = new TextMsgBean(
                        "云闪付撤销", "请输入原凭证号", false);

                Intent intent = new Intent(BmpScanVoidActivity.this,
                        GetVoidWaterActivity.class);

                // Prefills the input screen and pubBean from the caller's extras. A reference
                // number is used only when no trace number was given.
                if(orgTraceNo!=null)
                {
                    pubBean.setOldInvoice(orgTraceNo);
                    textMsgBean.setContent(orgTraceNo);
                }
                else if(orgRefNo!=null)
                {

                    pubBean.setOldRefnum(orgRefNo);
                    textMsgBean.setContent(orgRefNo);
                }

                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                // On OK, onActivityResult overwrites the amount, old invoice, old reference number
                // and order number with the values of the record the screen returns.
                BmpScanVoidActivity.this.startActivity(intent, RESCODE_INPUT_INVOICE);
            }
        });

        //检查是否需要冲正
        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs the base class reversal check before a new record is stored or any new
                // request is sent.
                doReverse();
            }
        });

        // 记录交易流水
        addStep(new Runnable() {
            @Override
            public void run() {
                try {
                    // The invoice number is assigned before getWater so that the inserted record
                    // can be found again by that invoice number below; any failure here cancels
                    // the transaction.
                    addInvoiceNo();

                    LoggerUtils.d("addwater");
                    water = getWater(pubBean);
                    addWater(water);

                    LoggerUtils.e("addwater invoice:" + pubBean.getInvoice());

                    water = findWaterByInvoice(pubBean.getInvoice());
                    if (water == null) throw new Exception("交易流水为空");

                }
                catch (Exception ex){
                    ex.printStackTrace();
                    ToastUtils.toastOnUiThread(BmpScanVoidActivity.this, "交易失败, 流水保存失败");
                    finish(RESULT_CANCELED);
                }
            }
        });

        // 发送请求获取应答
        addStep(new Runnable() {
            @Override
            public void run() {
                // The packet is built from the current pubBean. unPacket later rebuilds the check
                // block from getBmpTraceNo, so that value must still match the terminal_serialno
                // that was sent.
                setPacket();
                addTraceNo();

                Intent intent = new Intent(BmpScanVoidActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);

            }
        });

        // 解析应答数据包
        addStep(new Runnable() {
            @Override
            public void run() {
                // Sets resCode and the other reply fields on pubBean, or cancels the transaction
                // on an empty, malformed or unverified reply.
                unPacket();
            }
        });

        // 更新流水或请求打印电子联
        addStep(new Runnable() {
            @Override
            public void run() {
                // Only the code "00" counts as success; any other code, or none, shows the code
                // and the result text and cancels.
                if ("00".equals(pubBean.getResCode())) {

                    try {
                        // The original record is looked up by old invoice and set to status 2, and
                        // the new record is set to status 1 with sendFlag 1. Exceptions here are
                        // only printed, so printing still goes ahead.
                        addInvoiceNo();

                        // 更新流水
                        Water oldWater = findWaterByInvoice(pubBean.getOldInvoice());
                        oldWater.setStatus(2);
                        updateWater(oldWater);
                        LoggerUtils.d("updateWater");


                        pubBeanToWater(water, pubBean);
                        // 更新流水为完成状态
                        water.setStatus(1);
                        water.setSendFlag(1);
                        updateWater(water);

                        ToastUtils.show(BmpScanVoidActivity.this,"交易成功");

                    }
                    catch (Exception ex){
                        ex.printStackTrace();
                    }

                    PrinterBean printerBean = new PrinterBean();
                    printerBean.setPubBean(pubBean);
                    printerBean.setPrintType(8);
                    // The number of printed copies comes from print_qrnum, which defaults to 1.
                    printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
                    Intent intent = new Intent(BmpScanVoidActivity.this, PrinterActivity.class);
                    intent.putExtra("PRINTERBEAN", printerBean);
                    BmpScanVoidActivity.this.startActivity(intent, RESCODE_PRINT_WATER);
                } else {

                    ToastUtils.toastOnUiThread(BmpScanVoidActivity.this, pubBean.getResCode()+pubBean.getField44());
                    finish(RESULT_CANCELED);
                }
            }
        });
    }



    /**
     * Builds the request JSON from pubBean, adds an RSA-encrypted check value, and frames the
     * result into commBean in one of three ways chosen by the connection settings.
     */
    private void setPacket() {
        JsonObject object=new JsonObject();

        object.addProperty("channelno","4");
        object.addProperty("transtype","10");
        object.addProperty("countno",pubBean.getCountNo());
        object.addProperty("terminal_serialno",pubBean.getBmpTraceNo());
        object.addProperty("amount", FormatUtils.formatAmount(pubBean.getAmountField()));
        // rrn and abcvoucherno are added only when non-empty, so which one is sent depends on what
        // the voucher step supplied.
        if(!StringUtils.isEmpty(pubBean.getOldRefnum()))
            object.addProperty("rrn",pubBean.getOldRefnum());
        object.addProperty("orderid", pubBean.getCodeOrderNo());
        if(!StringUtils.isEmpty(pubBean.getOldInvoice()))
            object.addProperty("abcvoucherno",pubBean.getOldInvoice());

        try {

            // The plaintext is transtype, amount and terminal_serialno joined with no separators.
            // For example "10", amount A and serial T give "10AT", which is encrypted with the
            // server public key and Base64-encoded into macdata. If encryption throws, the packet
            // goes out without macdata.
            String plain=object.get("transtype").getAsString()
                    + object.get("amount").getAsString()
                    + object.get("terminal_serialno").getAsString();

            byte[] encryptByte =  RSAUtils.encryptByPublicKey(plain.getBytes(), BmpSecretKey.getServerPublicKey());


            object.addProperty("macdata",Base64Util.encode(encryptByte));

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        String jsonString=object.toString();
        LoggerUtils.d("sendData:" + jsonString);

        // HTTP: misTpdu plus bus_code (default "FF01") plus the hex of "HQ" and the JSON, with
        // add2Len true. MIS mode: only the hex of "HQ" and the JSON, with add2Len true. Otherwise
        // the host comes from hostScanIp and hostScanPort, and the JSON gets a six-digit
        // zero-padded length prefix, so 123 characters become "000123", with add2Len false.
        if (commBean.isHttp()) {
            commBean.setAdd2Len(true);
            commBean.setSendData(ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code,"FF01") + BytesUtils.bytesToHex(BytesUtils.getBytes("HQ"+jsonString)));
        }
        else if(ParamsUtil.getBoolean("hostMisMode", false)) {

            String sendData ="HQ"+jsonString;
            commBean.setAdd2Len(true);
            commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendData)));

        }
        else {
            commBean.setIp(ParamsUtil.getString("hostScanIp"));
            commBean.setPort(ParamsUtil.getInt("hostScanPort"));
            String sendData =  String.format("%06d", jsonString.length()) + jsonString;
            commBean.setAdd2Len(false);
            commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendData)));
        }
    }

    /**
     * Decodes the reply from commBean, verifies its signature block, and copies each field that is
     * present into pubBean, cancelling the transaction on any decoding, parsing or check failure.
     */
    private void unPacket() {
        String recvData = commBean.getRecvData();
        if (commBean.isHttp()) {
            // For HTTP the first 14 hex characters (7 bytes) are dropped before GBK decoding. In
            // MIS mode all of the hex is decoded, and in plain socket mode recvData is used as
            // received.
            byte[] byteData=  BytesUtils.hexStringToBytes(recvData.substring(14));
            try {
                recvData = new String(byteData,"GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData=null;
            }
        }
        else if(ParamsUtil.getBoolean("hostMisMode", false))
        {
            byte[] byteData=  BytesUtils.hexStringToBytes(recvData);
            try {
                recvData = new String(byteData,"GBK");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                recvData=null;
            }
        }

        if (recvData == null) {
            ToastUtils.toastOnUiThread(BmpScanVoidActivity.this, "交易失败, 返回数据错误");
            finish(RESULT_CANCELED);
            return;
        } else {
            // The reversal is cleared as soon as any non-null reply arrives, before the JSON is
            // parsed or checked.
            clearReversal();
        }

        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(recvData);

            // Each field is copied only when present, so pubBean keeps its earlier value for any
            // key the host leaves out.
            if (jsonObject.has("respcode")) {
                pubBean.setResCode(jsonObject.getString("respcode"));
            }

            if (jsonObject.has("result")) {
                pubBean.setField44(jsonObject.getString("result"));
            }

            if (jsonObject.has("transname")){
                pubBean.setTransName(jsonObject.getString("transname"));
            }
            if (jsonObject.has("merchant_code")) {
                pubBean.setShopID(jsonObject.getString("merchant_code"));
            }

            if (jsonObject.has("terminal_code")) {
                pubBean.setPosID(jsonObject.getString("terminal_code"));
            }

            if (jsonObject.has("transdate")) {
                pubBean.setDate(jsonObject.getString("transdate"));
            }

            if (jsonObject.has("transtime")) {
                pubBean.setTime(jsonObject.getString("transtime"));
            }

            if (jsonObject.has("abctraceno")) {
                pubBean.setTraceNo(jsonObject.getString("abctraceno"));
            }

            if (jsonObject.has("abcbatchno")) {
                pubBean.setBatchNo(jsonObject.getString("abcbatchno"));
            }

            if (jsonObject.has("rrn")) {
                pubBean.setSystemRefNum(jsonObject.getString("rrn"));
            }

            if (jsonObject.has("channelno")) {
                Integer payType = jsonObject.getInt("channelno");
                // Channel 4 sets the same pay type and transaction type that the first step set;
                // other channel values leave them unchanged.
                if(payType == 4 )
                {
                    pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                    pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_VOID);
                }
            }

            // The reply's orderid becomes the refund order number, and origorderId replaces the
            // order number that was sent.
            if (jsonObject.has("orderid")) {
                pubBean.setCodeRefundOrderNo(jsonObject.getString("orderid"));
            }

            if (jsonObject.has("origorderId")) {
                pubBean.setCodeOrderNo(jsonObject.getString("origorderId"));
            }

            if (jsonObject.has("payamount")) {
                try {
                    String realAmount = jsonObject.getString("payamount");
                    // The decimal point is removed before parsing, so "12.34" becomes 1234. A
                    // parse failure is ignored and leaves realAmount unchanged.
                    realAmount = realAmount.replace(".","");
                    pubBean.setRealAmount(Long.valueOf(realAmount));
                }
                catch (Exception ex)
                {

                }
            }

            if (jsonObject.has("macdata")) {
                try {

                    // macdata is decrypted with the client private key and compared with "10",
                    // then the reply's amount, then the current BmpTraceNo, then respcode. A
                    // mismatch, a missing amount key or any decrypt error cancels the transaction.
                    byte[] decryptedData =  RSAUtils.decryptByPrivateKey(
                            Base64Util.decode(jsonObject.getString("macdata")), BmpSecretKey.getClientPrivateKey());

                    String block = "10" + jsonObject.getString("amount")+ pubBean.getBmpTraceNo() +jsonObject.getString("respcode");
                    LoggerUtils.d("block:" + block);
                    LoggerUtils.d("decryptedData:" +  new String(decryptedData));
                    if(!block.equals(new String(decryptedData)))
                    {
                        ToastUtils.toastOnUiThread(this,"数据校验失败!");
                        finish(RESULT_CANCELED);
                        return;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    ToastUtils.toastOnUiThread(this,"数据校验失败!");
                    finish(RESULT_CANCELED);
                    return;
                }

            }
            else if ("00".equals(pubBean.getResCode())) {
                ToastUtils.toastOnUiThread(this,"数据校验失败!");
                finish(RESULT_CANCELED);
                return;
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON cancels the transaction.
            e.printStackTrace();
            ToastUtils.toastOnUiThread(BmpScanVoidActivity.this, "交易失败, 返回数据有误!");
            finish(RESULT_CANCELED);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RESCODE_INPUT_INVOICE) {

            if (resultCode == Activity.RESULT_OK) {
                PubBean backBean = (PubBean) data.getSerializableExtra("PUBBEAN");

                // When OK comes back without a PubBean, the values prefilled from the intent
                // extras are kept.
                if (backBean != null) {
                    pubBean.setAmount(backBean.getAmount());
                    pubBean.setOldInvoice(backBean.getInvoice());
                    pubBean.setOldRefnum(backBean.getOldRefnum());
                    pubBean.setCodeOrderNo(backBean.getCodeOrderNo());
                }

            }
            else {
                ToastUtils.show(BmpScanVoidActivity.this,"用户取消");
                // field44 is set so that the cancel reason travels with pubBean.
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
        else if (requestCode == RESCODE_INPUT_PASSWORD) {

            if (resultCode != Activity.RESULT_OK) {
                ToastUtils.show(BmpScanVoidActivity.this,"用户取消");
                finish(RESULT_CANCELED);
            }
        }
        else if(requestCode == RESCODE_COMM)
        {
            if(resultCode == Activity.RESULT_OK){
                // The returned copy replaces commBean and carries recvData for unPacket; a missing
                // copy cancels the transaction.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null){
                    ToastUtils.show(BmpScanVoidActivity.this,"数据接收失败");
                    finish(RESULT_CANCELED);
                }
            }
            else {
                ToastUtils.show(BmpScanVoidActivity.this,"用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }

}
