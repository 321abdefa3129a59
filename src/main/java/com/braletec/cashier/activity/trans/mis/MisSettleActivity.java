/*
 * Runs a settlement as an ordered chain of steps. It builds a MisBean and sends it twice to
 * MisSerialPortCtrlActivity: first a "99" payload on the init path, then a TLV settlement request
 * on the bank path. It then copies the TLV reply into pubBean, starts a totals print and a details
 * print, and clears WaterDb. The misBean field is shared state, because onActivityResult swaps in
 * the bean returned by each exchange, so later steps work on the reply rather than the request. A
 * failed exchange or a response code other than "00" ends the activity with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.mis;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.PrintDetailsActivity;
import com.braletec.cashier.activity.trans.common.PrintTotalActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

/**
 * 结算界面
 */

public class MisSettleActivity extends TransBaseActivity {

    /**
     * Used by both print steps; onActivityResult here ignores this code, so print results are left
     * to the base class.
     */
    final private static int RESCODE_PRINT = 1;
    /**
     * Shared by both serial-port exchanges, and the only request code this class handles itself.
     */
    final private static int RESCODE_MIS_COMM = 0;
    /**
     * Created in the first step and overwritten by each returned bean, so steps after the first
     * must not assume it is the object built there.
     */
    private MisBean misBean;

    private String TAG = "MisLoginActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {
        // 拼数据包
        addStep(new Runnable() {
            @Override
            public void run() {
                // pubBean is set up before the settlement type is stored on it; unPackRsp later
                // fills the same object.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.SETTLEMENT);

                misBean = new MisBean();
                LoggerUtils.d(TAG+" misBean.session:"+misBean.getSessionId());
                LoggerUtils.d(TAG+" misBean.port:"+misBean.getCommPort()+", rate:"+misBean.getBaudrate());
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 联网
                misBean.setPath(MisBean.MisConstant.PATH_INIT_B2P);
                misBean.setType(MisBean.MisConstant.POS_TYPE_CUP);

                // The init exchange gets a timeout of 3, against 30 for the settlement exchange.
                misBean.setTimeOut(3);
                String mis_req = "99";
                misBean.addData(mis_req);

                Intent reqIntent = new Intent(MisSettleActivity.this, MisSerialPortCtrlActivity.class);
                reqIntent.putExtra("MISBEAN", misBean);
                startActivity(reqIntent, RESCODE_MIS_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 联网，结算
                misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
                // The bean here is the one returned from the init exchange, so its path, timeout,
                // download flag and response code are reset before it is reused.
                misBean.setTimeOut(30);
                misBean.setDownload(0);

                misBean.setRspCode("FF");

                misBean.clearCont();

                // check flag 0153110 结算
                misBean.addTlvData("FF50", "0153110");
                misBean.setPayChannel("card");

                Intent reqIntent2 = new Intent(MisSettleActivity.this, MisSerialPortCtrlActivity.class);
                reqIntent2.putExtra("MISBEAN", misBean);
                startActivity(reqIntent2, RESCODE_MIS_COMM);
            }
        });

        // 拆包
        addStep(new Runnable() {
            @Override
            public void run() {
                // Relies on misBean already holding the settlement reply, which onActivityResult
                // stores when that exchange returns OK.
                unPackRsp();
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // 打印
                Intent printIntent = new Intent(MisSettleActivity.this, PrintTotalActivity.class);
                // Only the totals print gets the printFlag extra; the details print below is
                // started without it.
                printIntent.putExtra("printFlag", "1");
                startActivity(printIntent, RESCODE_PRINT);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                Intent printIntent2 = new Intent(MisSettleActivity.this, PrintDetailsActivity.class);
                startActivity(printIntent2, RESCODE_PRINT);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Runs last, after both print steps.
                WaterDb.clearWater();
            }
        });
    }

    /**
     * Each tag is copied only when present, so an absent tag leaves the earlier pubBean value in
     * place.
     */
    private void unPackRsp() {
        if (misBean.getTlvData("8A")!=null) pubBean.setResCode(BytesUtils.getString(misBean.getTlvData("8A")));
        if (misBean.getTlvData("FF80")!=null) pubBean.setField44(BytesUtils.getString(misBean.getTlvData("FF80")));

        // If tag 8A is absent, this compares whatever code pubBean already held. Anything but
        // "00", null included, shows the code with field 44 and cancels before any other tag is
        // read.
        if (!"00".equals(pubBean.getResCode())) {
            ToastUtils.show(MisSettleActivity.this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }


        if (misBean.getTlvData("9F16")!=null) pubBean.setShopID(BytesUtils.getString(misBean.getTlvData("9F16")));
        if (misBean.getTlvData("9F4E")!=null) pubBean.setShopName(BytesUtils.getString(misBean.getTlvData("9F4E")));

        if (misBean.getTlvData("9F1C")!=null) pubBean.setPosID(BytesUtils.getString(misBean.getTlvData("9F1C")));
        if (misBean.getTlvData("FF46")!=null) pubBean.setCurrentOperNo(BytesUtils.getString(misBean.getTlvData("FF46")));

        // From here some tags go through bytesToHex instead of getString, so their raw bytes
        // become a hex-digit string rather than decoded text.
        if (misBean.getTlvData("5A")!=null) pubBean.setPan(BytesUtils.bytesToHex(misBean.getTlvData("5A")));
        if (misBean.getTlvData("5F24")!=null) pubBean.setExpDate(BytesUtils.bytesToHex(misBean.getTlvData("5F24")));

        if (misBean.getTlvData("9F02")!=null) pubBean.setAmount(BytesUtils.bytesToHex(misBean.getTlvData("9F02")));
        if (misBean.getTlvData("9F21")!=null) pubBean.setTime(BytesUtils.bytesToHex(misBean.getTlvData("9F21")));
        if (misBean.getTlvData("9A")!=null) pubBean.setDate(BytesUtils.bytesToHex(misBean.getTlvData("9A")));
        if (misBean.getTlvData("89")!=null) pubBean.setAuthCode(BytesUtils.getString(misBean.getTlvData("89")));
        if (misBean.getTlvData("FF45")!=null) pubBean.setSystemRefNum(BytesUtils.getString(misBean.getTlvData("FF45")));

        if (misBean.getTlvData("FF42")!=null) pubBean.setTraceNo(BytesUtils.bytesToHex(misBean.getTlvData("FF42")));
        if (misBean.getTlvData("FF43")!=null) pubBean.setInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF43")));
        if (misBean.getTlvData("FF44")!=null) pubBean.setBatchNo(BytesUtils.bytesToHex(misBean.getTlvData("FF44")));
        if (misBean.getTlvData("FF58")!=null) pubBean.setOldInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF58")));
        if (misBean.getTlvData("FF5A")!=null) pubBean.setOldRefnum(BytesUtils.bytesToHex(misBean.getTlvData("FF5A")));
        if (misBean.getTlvData("FF5B")!=null) pubBean.setOldAuthCode(BytesUtils.getString(misBean.getTlvData("FF5B")));

        if (misBean.getTlvData("FF41")!=null) pubBean.setIssuerCode(BytesUtils.getString(misBean.getTlvData("FF41")));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result is treated as a user cancel. An OK result replaces misBean with the
        // returned bean.
        if (requestCode == RESCODE_MIS_COMM) {
            if (resultCode == RESULT_OK) {
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");
                // An OK result with no bean attached cancels with a receive-failure message in
                // field 44.
                if (misBean == null) {
                    ToastUtils.show(MisSettleActivity.this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}
