/*
 * Closes an earlier BMP scan-pay order by sending a transtype 8 request to the payment gateway and
 * checking the signed reply. Four steps run in order. The first checks that the original
 * transaction exists and prepares an HTTP CommBean. The second packs the request and starts
 * CommunicateActivity, whose result onActivityResult stores back into commBean. The third unpacks
 * that reply into pubBean, and the fourth reports the outcome from pubBean's response code, so
 * each step relies on the commBean and pubBean state left by the one before.
 */
package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BmpcCloseActivity extends TransBaseActivity {
    private String TAG =BmpcCloseActivity.class.getSimpleName();
    /**
     * Request code sent with the CommunicateActivity launch; onActivityResult matches it to pick
     * up the returned CommBean.
     */
    private static int RESCODE_COMM=2;
    private CommBean commBean;

    private String orgBmpTrace; //原交易交易流水号
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {
            @Override
            public void run() {
                // Without the original transaction there is no serial number to close, and
                // setPacket reads oldPubBean.getBmpTraceNo(), so the flow stops here.
                if (oldPubBean==null){
                    LoggerUtils.e("oldPubBean is null !");
                    ToastUtils.show(BmpcCloseActivity.this, "交易失败");
                    BmpcCloseActivity.this.finish(RESULT_CANCELED);
                    return;
                }
                commBean =new CommBean();
                commBean.setHttp(true);

                commBean.setUrl("https://pay.example/gateway/bmpapi/postrans");
                commBean.setPayChannel("bmpc");

                initPubBean();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {

                setPacket();

                Intent intent=new Intent(BmpcCloseActivity.this,CommunicateActivity.class);
                // The CommBean is serialized into the Intent extra, so the reply comes back as a
                // separate object in onActivityResult rather than in this instance.
                commBean.setTimeOut(90);
                intent.putExtra("COMMBEAN",commBean);
                startActivity(intent,RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {

                unPacket();

            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {

                // Only "00" counts as closed; any other code, including "FF" set by a failed MAC
                // check in unPacket, shows the code followed by the result text and cancels.
                if ("00".equals(pubBean.getResCode())) {
                    ToastUtils.show(BmpcCloseActivity.this, "订单关闭成功");
                }else{
                    ToastUtils.toastOnUiThread(BmpcCloseActivity.this,pubBean.getResCode()+pubBean.getField44());

                    finish(RESULT_CANCELED);
                }

            }
        });
    }


    private void setPacket(){
        try {
            // The first four bytes of this value become the frame header; a value shorter than
            // four bytes makes arraycopy throw, which the outer catch turns into a cancel.
            String appId=ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL,"0004");

            JSONObject json=new JSONObject();
            json.put("paymode","2");
            json.put("transtype","8");
            json.put("countno", pubBean.getCountNo());
            json.put("countseq", "0");
            json.put("terminal_serialno", pubBean.getBmpTraceNo());
            // The close names the original order through its terminal serial number, while
            // terminal_serialno carries the current transaction's serial.
            json.put("orig_terminal_serialno",oldPubBean.getBmpTraceNo());

            // macdata: RSA-encrypted transtype + amount + terminal serial number
            try {
                // The MAC plaintext is transtype, a fixed amount of 0.00 and the serial, e.g. with
                // serial 000123 it is "80.00000123". If encryption fails the request is still
                // sent, only without macdata.
                String macStr= json.getString("transtype")+"0.00"+json.getString("terminal_serialno");
                byte[] signData= RSAUtils.encryptByPublicKey(macStr.getBytes(), BmpSecretKey.getServerPublicKey());
                json.put("macdata", Base64Util.encode(signData));
            } catch (Exception e) {
                e.printStackTrace();
            }
            String sendStr= json.toString();

            // Frame layout is four header bytes followed by the JSON text.
            byte[] sendData=new byte[StringUtils.length(sendStr)+4];
            System.arraycopy(appId.getBytes(),0,sendData,0,4);
            System.arraycopy(BytesUtils.getBytes(sendStr),0,sendData,4,StringUtils.length(sendStr));
            commBean.setSendData(sendData);
        } catch (JSONException e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);

        }catch (Exception e){
            e.printStackTrace();
            finish(RESULT_CANCELED);
        }

    }

    private void unPacket() {
        // The reply arrives as a hex string; after decoding, the first four bytes are the header
        // and are skipped before the rest is read as GBK JSON.
        byte[] unPackData = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            String recvStr=new String(BytesUtils.subBytes(unPackData,4,unPackData.length-4),"GBK");
            LoggerUtils.d("jsondata:"+recvStr);
            JSONObject jsonObject = new JSONObject(recvStr);
            // Each field is copied only when present, so absent keys leave the earlier pubBean
            // values in place.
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

            if(jsonObject.has("orderid"))
                pubBean.setCodeOrderNo(jsonObject.getString("orderid"));
            if(jsonObject.has("payurl"))
                pubBean.setCodeStr(jsonObject.getString("payurl"));

            // When respcode is 00, macdata is required: getString throws if it is missing and the
            // catch marks the reply FF. The expected plaintext is transtype, amount (0.00 if
            // absent), terminal serial and respcode, e.g. "8"+"0.00"+"000123"+"00".
            if (jsonObject.has("macdata") || "00".equals(pubBean.getResCode())) {

                try {
                    String macdata=jsonObject.getString("macdata");
                    LoggerUtils.d("macdata:"+macdata);

                    byte[] decryptedData= RSAUtils.decryptByPrivateKey(Base64Util.decode(macdata), BmpSecretKey.getClientPrivateKey());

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK cancels the whole flow; on OK the returned CommBean
        // replaces the field so unPacket reads its received data.
        if (requestCode == RESCODE_COMM) {
            if (resultCode == Activity.RESULT_OK) {
                //返回数据，
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(BmpcCloseActivity.this, "数据接收失败");
                    BmpcCloseActivity.this.finish(RESULT_CANCELED);
                }
            }else{
                ToastUtils.show(BmpcCloseActivity.this, "用户取消");
                BmpcCloseActivity.this.finish(RESULT_CANCELED);
            }
        }

    }

}
