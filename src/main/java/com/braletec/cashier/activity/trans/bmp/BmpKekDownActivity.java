/*
 * Downloads a key from the BMP host in three ordered steps: reset a CommBean and pubBean for a
 * key-download transaction, pack a TLV request and send it through CommunicateActivity, then parse
 * the reply. onActivityResult swaps in the CommBean that CommunicateActivity returns, and that is
 * where unPacket reads the received hex data. On success field 048 is saved as the BMP main key
 * that BmpLoginActivity reads. Every failure path finishes with RESULT_CANCELED.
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
import com.braletec.utils.ToastUtils;

public class BmpKekDownActivity extends TransBaseActivity {

    private CommBean commBean;
    private static int RESCODE_TRANS_DOING = 1;
    private static int RESCODE_PRINT_WATER = 2;
    /**
     * Request code for the CommunicateActivity launch; onActivityResult acts only on this code.
     */
    private static int RESCODE_COMM =0;
    /**
     * Set by setPacket's failure path so the send step returns instead of launching communication
     * after finish.
     */
    private boolean packFailed;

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
                pubBean.setTransType(AppConstant.TransType.SCAN_KEY_DOWN);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                setPacket();
                if (packFailed) {
                    return;
                }
                Intent intent = new Intent(BmpKekDownActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                BmpKekDownActivity.this.startActivity(intent,RESCODE_COMM);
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
            tlv.addStrData("001","A");//操作类型
            tlv.addStrData("011",pubBean.getTraceNo());//凭证号
            tlv.addStrData("041",pubBean.getPosID());//POSID
            tlv.addStrData("042",pubBean.getShopID());//商户号
            tlv.addStrData("066","01");//版本号"01秘钥版本"
            byte[] data = tlv.pack((byte) '1',false);
            commBean.setSendData(data);

        }catch (Exception e){
            e.printStackTrace();
            packFailed = true;
            finish(RESULT_CANCELED);
        }
    }
    private void unPacket(){

        BmpTlv tlv = new BmpTlv();
        // The reply arrives as a hex string; subBytes is called with 5 and length minus 5, so
        // bytes 0 to 4 never reach the TLV parser.
        byte[] recvTlv = BytesUtils.hexStringToBytes(commBean.getRecvData());
        try {
            tlv.parseRecvTlv(BytesUtils.subBytes(recvTlv,5,recvTlv.length-5));

        } catch (Exception e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
            return;
        }

        // Field 039 is the host response code; anything but 00 toasts the code with field 044's
        // text, or a fallback if 044 is absent, and cancels.
        String code =  tlv.getTLVFieldData("039");
        if(!code.equals("00")){
            String msg = tlv.getTLVFieldData("044");
            ToastUtils.showLong(this, code+"-"+(msg==null?"交易失败":msg));
            finish(RESULT_CANCELED);
            return;
        }

        String rTlv_048 = tlv.getTLVFieldData("048");
        Log.d(TAG,"sign:tlv048 received");
        // Stored as received; BmpLoginActivity reads this parameter as the key that decrypts its
        // working key.
        ParamsUtil.setString(AppParam.System.Bmp_MainKey,rTlv_048);
        ToastUtils.show(this, "KEK下载成功");

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result, or an OK result without a CommBean extra, cancels the flow.
        if(requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if(commBean==null) {
                    ToastUtils.show(BmpKekDownActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(BmpKekDownActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }

        }

    }
}
