/*
 * Signs the terminal in to the BMP host with the same three-step pattern as the key download:
 * build a TLV login request, exchange it through CommunicateActivity, then parse the reply that
 * onActivityResult places in commBean. On a 00 response the working key in field 061 is decrypted
 * with the stored BMP main key and saved. Only then are the login flag and login time recorded.
 * Any exception while installing the key cancels the flow before the login flag is set.
 */
package com.braletec.cashier.activity.trans.bmp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.BmpTlv;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.SecurityUtil;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

public class BmpLoginActivity extends TransBaseActivity {

    private CommBean commBean;
    private static int RESCODE_TRANS_DOING = 1;
    private static int RESCODE_PRINT_WATER = 2;
    /**
     * Request code for the CommunicateActivity launch, matched in onActivityResult.
     */
    private static int RESCODE_COMM =0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                commBean = new CommBean();
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SCAN_LOGIN);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                setPacket();
                // The inherited finished flag stops the step from sending a request once the
                // activity has been finished, which setPacket's failure path does.
                if (finished) return;
                Intent intent = new Intent(BmpLoginActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                BmpLoginActivity.this.startActivity(intent,RESCODE_COMM);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                unPacket();
            }
        });
    }

    private void setPacket(){

        try{
            BmpTlv tlv = new BmpTlv();
            // Operation type B marks login; the key download sends A with otherwise the same
            // fields.
            tlv.addStrData("001","B");//操作类型
            tlv.addStrData("011",pubBean.getTraceNo());//凭证号
            tlv.addStrData("041",pubBean.getPosID());//POSID
            tlv.addStrData("042",pubBean.getShopID());//商户号
            tlv.addStrData("066","01");//版本号"01秘钥版本"
            byte[] data = tlv.pack((byte) '1',false);
            commBean.setSendData(data);

        }catch (Exception e){
            e.printStackTrace();
            finish(RESULT_CANCELED);
        }
    }
    private void unPacket(){

        BmpTlv tlv = new BmpTlv();
        byte[] recvTlv = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            // Bytes 0 to 4 of the decoded reply are kept from the TLV parser, as in the key
            // download.
            tlv.parseRecvTlv(BytesUtils.subBytes(recvTlv,5,recvTlv.length-5));

        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return;
        }

        String code =  tlv.getTLVFieldData("039");
        // Any response code but 00 shows it with field 044's text or a fallback and cancels,
        // leaving the stored keys untouched.
        if(!code.equals("00")){
            String msg = tlv.getTLVFieldData("044");
            ToastUtils.showLong(this, code+"-"+(msg==null?"交易失败":msg));
            finish(RESULT_CANCELED);
            return;
        }
        try {
            String rTlv_061 = tlv.getTLVFieldData("061");
            Log.d(TAG,"sign:rTlv061 received");

            String mainkey = ParamsUtil.getString(AppParam.System.Bmp_MainKey);

            Log.d(TAG,"sign: mackey received");
            // The first 32 characters of field 061 are skipped and the rest is 3DES-decrypted with
            // the main key; a 64-character field decrypts its last 32, and one shorter than 32
            // throws into the catch below.
            String workkey = SecurityUtil.unDES3( rTlv_061.substring(32),  mainkey);
            ParamsUtil.setString(AppParam.System.Bmp_WorkKey,workkey);
            Log.d(TAG,"sign:workKey installed");
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showLong(this, "安装秘钥失败");
            finish(RESULT_CANCELED);
            return;
        }
        // Reached only after the working key was saved without an exception.
        ParamsUtil.setBoolean("is_bmp_login",true);
        ParamsUtil.setString("bmp_login_time",TimeUtils.getCurrentDate());
        ToastUtils.show(this, "签到成功");

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if(commBean==null) {
                    ToastUtils.show(BmpLoginActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpLoginActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }

        }

    }
}
