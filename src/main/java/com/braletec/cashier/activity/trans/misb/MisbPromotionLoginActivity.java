/*
 * Runs a series of exchanges with a remote host, one for each count passed in the starting intent.
 * For each count it packs operator, counter, trace, merchant and terminal data into a TransBmp
 * buffer, sends it through the inherited commSendAndRecv, and unpacks the reply into pubBean. A
 * reply whose response code does not start with 00 cancels the activity and ends the loop.
 */
package com.braletec.cashier.activity.trans.misb;

import android.os.Bundle;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

public class MisbPromotionLoginActivity extends CommunicateActivity {
    private TransBmp transBmp;
    private String TAG = MisbPromotionLoginActivity.class.getSimpleName();
    /**
     * Number of exchanges to run; it is read from the intent before the steps are added.
     */
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();

        // Defaults to 0, in which case the loop body never runs.
        count = getIntent().getIntExtra("count", 0);
    }

    @Override
    protected void addTxnSteps() {
        addAsyncStep(new Runnable() {
            @Override
            public void run() {
                transBmp = new TransBmp();
                for (int i = 1; i <= count; i++ ){
                    // One TransBmp is reused for every pass; only its pass number changes, from 1
                    // up to count.
                    transBmp.TransCount = i;
                    setPacket();

                    if (commSendAndRecv()) {
                        if (!unPacket()) {
                            // unPacket has already finished the activity, so the remaining counts
                            // are skipped.
                            return;
                        }
                        // A success result moves on to the next count. A failed exchange does not stop
                        // the loop.
                        if ("00".equals(pubBean.getResCode())) {
                            continue;
                        }
                    }
                }
            }
        });
    }

    private boolean setPacket() {
        transBmp.TransType_2[0] = 'v';
        transBmp.szPinpadType[0] = '2';
        transBmp.szPinpadType[1] = '1';
        // Each string's bytes are copied to the start of a fixed buffer; a string longer than its
        // buffer makes arraycopy throw.
        System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);
        System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);
        System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);
        System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);
        System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId, 0, pubBean.getPosID().getBytes().length);
        byte[] sendData = transBmp.PackTransBmp();
        // The packed array can be longer than the message, so only the first dataLen bytes are
        // sent.
        byte[] finalSend = new byte[transBmp.dataLen];
        System.arraycopy(sendData, 0, finalSend, 0, transBmp.dataLen);

        if (commBean.isHttp()) {
            // HTTP sends are prefixed with a header built from the stored misTpdu value and the
            // bus code, which defaults to FF01 when unset.
            String comNode = ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01");
            commBean.setSendData(addTpdu(finalSend, comNode));
        } else {
            commBean.setSendData(finalSend);
        }
        return true;
    }

    private boolean unPacket() {
        String recvData = commBean.getRecvData();
        // For HTTP replies the first 14 hex characters, seven bytes, are dropped before the rest
        // is decoded.
        byte[] recvBytes = BytesUtils.hexStringToBytes(commBean.isHttp() ? recvData.substring(14) : recvData);
        transBmp.UnPackBmp(recvBytes,recvBytes.length,pubBean);
        LoggerUtils.d("unPacket:"+ pubBean.getResCode());
        // Any code starting with 00 counts as success; any other code shows the code with the
        // field 44 text and cancels.
        if (!pubBean.getResCode().startsWith("00")){
            ToastUtils.showLong(this,pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return false;
        }
        return true;
    }
}
