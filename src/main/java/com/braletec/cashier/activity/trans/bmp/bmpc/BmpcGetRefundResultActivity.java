/*
 * Queries the gateway for the result of an earlier refund and, once it reports success, updates
 * the stored journal record and prints a refund slip. The first step prunes old journal records,
 * checks capacity and loads the original transaction's pubBean and its Water record by invoice;
 * the second calls doReverse. The third, run asynchronously, packs a transtype 6 query and polls
 * through commAndWaitForResult, which feeds each reply through unPacket. The last writes pubBean
 * into the Water record and starts PrinterActivity; pubBean and water are shared across steps, so
 * each depends on what earlier ones set.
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

public class BmpcGetRefundResultActivity extends CommunicateActivity {
    private String TAG =BmpcGetRefundResultActivity.class.getSimpleName();


    private Water water;


    /**
     * Read from the intent, defaulting to true; when false, an NP or RB reply ends polling at once
     * instead of waiting and asking again.
     */
    private boolean isContinue;
    /**
     * Never assigned, so it holds Java's default 0 and onActivityResult reacts to request code 0.
     */
    private static int RESCODE_COMM;
    /**
     * Request code for the PrinterActivity launch in the last step; onActivityResult has no branch
     * for it.
     */
    private static int RESCODE_PRINT_WATER = 0x01;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        isContinue = getIntent().getBooleanExtra("isContinue",true);

    }

    @Override
    @SuppressLint("RestrictedApi")
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Consuming the back key keeps the user from leaving while the query and polling run;
        // other keys go to the default handling.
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
                // 判断交易流水是否已满
                int insertcount  = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar ca = Calendar.getInstance();  //得到当前日历
                SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMdd");

                // The cutoff is today minus MAX_TRANS_DAYS (default 7), formatted as yyyyMMdd;
                // older records are removed before the count is compared, so pruning can free
                // room.
                ca.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));  //日期为查询当前日期的前n天
                WaterDb.deleteByDate(sdf.format(ca.getTime()));   // 删除当前日期前第N天之前的流水

                // The journal counts as full once the stored count reaches the configured maximum,
                // e.g. a maximum of 500 with 500 records cancels.
                if(insertcount <= WaterDb.getWaterCount()){
                    ToastUtils.show(BmpcGetRefundResultActivity.this,"交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                if (oldPubBean!=null){
                   // pubBean now refers to the same object as oldPubBean, so later setters also
                   // change the original transaction's bean.
                   pubBean=oldPubBean;
                    LoggerUtils.i("oldPubBean trace:"+pubBean.getTraceNo());
                    LoggerUtils.i("oldPubBean invoice:"+pubBean.getInvoice());
                    try {
                        // If no record comes back as null, the getId call throws and the catch
                        // cancels the flow.
                        water=findWaterByInvoice(pubBean.getInvoice());
                        LoggerUtils.i("find water Id:"+water.getId());
                        LoggerUtils.i("find water invoice:"+water.getInvoice());
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.show(BmpcGetRefundResultActivity.this, "交易失败");
                        BmpcGetRefundResultActivity.this.finish(RESULT_CANCELED);
                        return;
                    }
                }else{
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(BmpcGetRefundResultActivity.this, "交易失败");
                    BmpcGetRefundResultActivity.this.finish(RESULT_CANCELED);

                    return;
                }




            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {

                doReverse();
            }
        });

        addAsyncStep(new Runnable() {
            @Override
            public void run() {

                setPacket();

                // commAndWaitForResult returns true only for a 00 reply; any other outcome
                // cancels.
                if (!commAndWaitForResult()){
                    // 交易失败
                    finish(RESULT_CANCELED);
                    return;
                }

            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {


                try {
                    // Failures while saving are only logged, so the slip is still printed from
                    // pubBean. Status and send flag are set on water after copying, since
                    // pubBeanToWater runs before pubBean's status changes.
                    pubBeanToWater(water,pubBean);
                    pubBean.setStatus(1);
                    water.setStatus(1);
                    water.setSendFlag(1);

                    LoggerUtils.i("updateWater Id:"+water.getId());
                    LoggerUtils.i("updateWater invoice:"+water.getInvoice());
                    updateWater(water);

                    ToastUtils.show(BmpcGetRefundResultActivity.this, "交易成功");


                } catch (Exception e) {
                    e.printStackTrace();
                }

                //打印退款结果
                PrinterBean printerBean=new PrinterBean();
                printerBean.setPubBean(pubBean);
                // Print type 8 with print_qrnum copies (default 1); PrinterActivity receives
                // pubBean through the PrinterBean.
                printerBean.setPrintType(8);
                printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum,1));

                Intent it=new Intent(BmpcGetRefundResultActivity.this, PrinterActivity.class);
                it.putExtra("PRINTERBEAN",printerBean);
                startActivity(it,RESCODE_PRINT_WATER);
            }
        });
    }

    /**
     * 设置订单交易请求数据
     */
    private void setPacket(){

        JsonObject jo=new JsonObject();
        String cmdId;
        // Pay type picks channelno: 2 gives 1, 3 gives 2, 6 gives 3, 4 gives 4; all four use the
        // same 4-byte command header. Any other pay type cancels and returns without setting send
        // data.
        switch (pubBean.getPayType()){
            case 2://微信扫码
                jo.addProperty("paymode","2");
                jo.addProperty("channelno","1");
                cmdId=ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL,"0004");
                break;
            case 3://支付宝扫码
                jo.addProperty("paymode","2");
                jo.addProperty("channelno","2");
                cmdId=ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL,"0004");
                break;
            case 6://分账
                jo.addProperty("paymode","2");
                jo.addProperty("channelno","3");
                cmdId=ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL,"0004");
                break;
            case 4://银联二维码
                jo.addProperty("paymode","2");
                jo.addProperty("channelno","4");
                cmdId=ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL,"0004");
                break;
            default:
                ToastUtils.show(this,"不支持该交易退款结果查询");
                finish(RESULT_CANCELED);
                return;
        }


        // transtype 6 is the query; orderid is the original order number taken from pubBean.
        jo.addProperty("transtype","6");
        jo.addProperty("countno", pubBean.getCountNo());
        jo.addProperty("countseq", "0");
        jo.addProperty("terminal_serialno", pubBean.getBmpTraceNo());
        jo.addProperty("orderid",pubBean.getCodeOrderNo());

        // macdata: RSA-encrypted transtype + amount + terminal serial number
        try {
            // Same MAC scheme as in BmpcCloseActivity: transtype, 0.00 and serial, e.g.
            // "60.00000123", RSA-encrypted with the server key and Base64-encoded; on failure the
            // packet goes out without macdata.
            String macStr = jo.get("transtype").getAsString()+ "0.00" + jo.get("terminal_serialno").getAsString();
            byte[] signData = RSAUtils.encryptByPublicKey(macStr.getBytes(), BmpSecretKey.getServerPublicKey());
            jo.addProperty("macdata",Base64Util.encode(signData));
        } catch (Exception e) {
            e.printStackTrace();
        }
        String strData=jo.toString();

        // Frame is four bytes of cmdId then the JSON text; cmdId must supply at least four bytes
        // or arraycopy throws.
        byte[] sendData=new byte[StringUtils.length(strData)+4];
        System.arraycopy(cmdId.getBytes(),0,sendData,0,4);
        System.arraycopy(BytesUtils.getBytes(strData),0,sendData,4,StringUtils.length(strData));
        commBean.setSendData(sendData);

    }


    private void unPacket() {

        // Same framing as the request: hex text decoded, four header bytes skipped, the rest read
        // as GBK JSON; fields missing from the reply keep pubBean's earlier values.
        byte[] unPackData = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            String recvStr=new String(BytesUtils.subBytes(unPackData,4,unPackData.length-4),"GBK");
            LoggerUtils.d("jsondata:"+recvStr);
            JSONObject jsonObject = new JSONObject(recvStr);
            if(jsonObject.has("respcode"))
                pubBean.setResCode(jsonObject.getString("respcode"));
            if(jsonObject.has("result"))
                pubBean.setField44(jsonObject.getString("result"));
            if(jsonObject.has("merchant_code"))
                pubBean.setShopID(jsonObject.getString("merchant_code"));
            if(jsonObject.has("terminal_code"))
                pubBean.setPosID(jsonObject.getString("terminal_code"));
            if(jsonObject.has("transdate"))
                pubBean.setDate(jsonObject.getString("transdate"));
            if(jsonObject.has("transtime"))
                pubBean.setTime(jsonObject.getString("transtime"));
            if(jsonObject.has("abctraceno"))
                pubBean.setTraceNo(jsonObject.getString("abctraceno"));
            if(jsonObject.has("abcbatchno"))
                pubBean.setBatchNo(jsonObject.getString("abcbatchno"));
            if(jsonObject.has("abcvoucherno"))
                pubBean.setInvoice(jsonObject.getString("abcvoucherno"));
            if(jsonObject.has("rrn"))
                pubBean.setSystemRefNum(jsonObject.getString("rrn"));
            // channelno maps back to pay type and refund transaction type; 3 changes only the pay
            // type, and an unknown number changes neither.
            if(jsonObject.has("channelno")){
                switch (jsonObject.getInt("channelno")){
                    case 1:
                        //微信扫码
                        pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);
                        break;
                    case 2:
                        //支付宝扫码
                        pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);
                        break;
                    case 3:
                        //分帐
                        pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
                        break;
                    case 4:
                        //银联扫码
                        pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
                        pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
                        break;
                }

            }
            // In this reply orderid is the refund order number, and origorderId the original order
            // number.
            if(jsonObject.has("orderid"))
                pubBean.setCodeRefundOrderNo(jsonObject.getString("orderid"));//退款单号

            if(jsonObject.has("origorderId"))
                pubBean.setCodeOrderNo(jsonObject.getString("origorderId"));

            // The decimal string is stored times 100: "12.5" scales to 12.50 and becomes 1250.
            // setScale(2) without a rounding mode throws for more than two decimals, e.g. "1.234",
            // and the empty catch leaves the real amount unchanged.
            if(jsonObject.has("payamount")){
                String amtStr=jsonObject.getString("payamount");
                try {
                    BigDecimal bigDecimal =new BigDecimal(amtStr);
                    bigDecimal=bigDecimal.setScale(2);
                    bigDecimal=bigDecimal.multiply(new BigDecimal("100"));
                    pubBean.setRealAmount(bigDecimal.longValue());


                    LoggerUtils.d("real amount:"+pubBean.getRealAmount());
                } catch (Exception e) {
                }

            }
            if(jsonObject.has("user_id"))
                pubBean.setUserId(jsonObject.getString("user_id"));

            // Without sub_openid, user_id is reused when it is non-empty.
            if(jsonObject.has("sub_openid")){
                pubBean.setSubOpenId(jsonObject.getString("sub_openid"));
            }else{
                if (!StringUtils.isEmpty(pubBean.getUserId())){
                    pubBean.setSubOpenId(pubBean.getUserId());
                }
            }

            // A 00 reply must carry a valid macdata: a missing field throws and the catch sets FF.
            // The plaintext is transtype, amount or 0.00, terminal serial and respcode; FF makes
            // commAndWaitForResult return false.
            if (jsonObject.has("macdata") || "00".equals(pubBean.getResCode())) {

                try {
                    String macdata=jsonObject.getString("macdata");
                    LoggerUtils.d("macdata:"+macdata);

                    byte[] decryptedData=RSAUtils.decryptByPrivateKey(Base64Util.decode(macdata),BmpSecretKey.getClientPrivateKey());

                    String amount= jsonObject.has("amount")?jsonObject.getString("amount"):"0.00";
                    String data =jsonObject.getString("transtype")
                            +amount
                            + jsonObject.getString("terminal_serialno")
                            +jsonObject.getString("respcode");
                    LoggerUtils.d("block:"+data);
                    LoggerUtils.d("decryptedData:"+new String(decryptedData));

                    if (!data.equals(new String(decryptedData))){
                        pubBean.setResCode("FF");
                        ToastUtils.toastOnUiThread(this,"数据校验失败!");
                        finish(RESULT_CANCELED);
                        return;
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    pubBean.setResCode("FF");
                    ToastUtils.toastOnUiThread(this,"数据校验失败!");
                    finish(RESULT_CANCELED);
                    return;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            ToastUtils.showLong(this, "返回数据有误！");
            finish(RESULT_CANCELED);
        }

    }

    private boolean commAndWaitForResult(){

        // Counts only failed transmissions; NP or RB replies use up no try, so polling repeats
        // every 3 seconds for as long as the server keeps answering that way and mContext is
        // non-null.
        int tryCnt = 3;
        while (tryCnt > 0 && mContext != null) {
            commBean.setRecvData("");

            if (commSendAndRecv()) {
                // Preset before unPacket so a reply lacking respcode or result reads as a failure:
                // FF falls into the final else and returns false.
                pubBean.setResCode("FF");
                pubBean.setField44("交易失败");
                unPacket();

                // Example: two failed sends leave tryCnt at 1, then NP with isContinue true sleeps
                // 3 seconds and asks again, then 00 returns true.
                if ("NP".equals(pubBean.getResCode())
                        || "RB".equals(pubBean.getResCode())) {
                    if (!isContinue) {
                        return false;
                    }
                    try {
                        Thread.sleep(3000);
                    } catch (Exception ex) {
                    }
                } else if ("00".equals(pubBean.getResCode())) {
                    //交易成功
                    return true;
                } else {
                    return false;
                }
            } else {
                // After three failed sends the loop ends and false is returned.
                tryCnt--;
            }
        }


        return false;
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the returned CommBean replaces the field; any other result code cancels the
        // flow.
        if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                //返回数据，
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpcGetRefundResultActivity.this, "数据接收失败");
                    BmpcGetRefundResultActivity.this.finish(RESULT_CANCELED);
                }

            }else{
                ToastUtils.show(BmpcGetRefundResultActivity.this, "用户取消");
                BmpcGetRefundResultActivity.this.finish(RESULT_CANCELED);
            }
        }

    }

}
