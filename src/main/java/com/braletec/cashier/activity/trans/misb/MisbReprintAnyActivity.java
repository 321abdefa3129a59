/*
 * Runs an online reprint of one chosen earlier bank-card receipt as a chain of steps: a login
 * check, fresh setup of the shared pubBean, getting the original reference number, a send and
 * receive through the communication screen, decoding the reply, and printing. Each screen is
 * started with a request code, and onActivityResult either stores what that screen returned or
 * ends the transaction with RESULT_CANCELED. setPacket fills the TransBmp request from pubBean and
 * puts the bytes into commBean. unPacket decodes the commBean returned by the communication screen
 * back into pubBean, so the two must run in that order around the communication step.
 */
package com.braletec.cashier.activity.trans.misb;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

/**
 * Functions: 联机重打印任意一笔凭证
 */

public class MisbReprintAnyActivity extends TransBaseActivity {
    private String TAG = "MisbReprintAnyActivity";
    private TransBmp transBmp;
    private CommBean commBean;

    /**
     * Reference number passed in by the caller under the "orgRefNo" extra; when it is null the
     * user is asked for it instead.
     */
    private String orgRefNo;
    /**
     * Never assigned, so it holds the int default 0, which keeps it apart from the other request
     * codes 1, 3 and 100 checked in onActivityResult.
     */
    private static int RESCODE_INPUT_REFNO;
    private static int RESCODE_COMM_BMP = 1;
    /**
     * Used by both print branches; onActivityResult has no case for it, so the print result
     * reaches only the base class.
     */
    private static int RESCODE_PRINT_WATER = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        // Read before the steps are added, so the reference-number step can decide whether the
        // input screen is needed.
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        LoggerUtils.d(TAG + ": orgRefNo" + orgRefNo);
    }

    @Override
    protected void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                boolean isBankLogin = ParamsUtil.getBoolean("is_bank_login", false);
                String last_bank_login_date = ParamsUtil.getString("bank_login_time");
                // Login is forced when the flag is off or the stored login date is not today.
                // A failed or cancelled login (request code 100) ends the reprint in onActivityResult.
                if (!isBankLogin || !last_bank_login_date.equals(TimeUtils.getCurrentDate())) {
                    // 开启签到页面
                    Intent it = new Intent(MisbReprintAnyActivity.this, MisbLoginActivity.class);
                    startActivity(it, 100);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                initPubBean();
                String bmpTraceNo = pubBean.getBmpTraceNo();
                // Keeps only the last 12 characters of the trace number; for example, a
                // 14-character "ABCDEFGHIJKLMN" becomes "CDEFGHIJKLMN", which setPacket later
                // copies into MisTraceNo.
                if (bmpTraceNo.length() > 12) {
                    pubBean.setBmpTraceNo(bmpTraceNo.substring(bmpTraceNo.length() - 12));
                }
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                // New request and communication beans are built here, after initPubBean, so
                // setPacket starts from empty fields.
                transBmp = new TransBmp();
                commBean = new CommBean();
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // A supplied reference is used as is; otherwise the text typed on the input screen
                // is stored in onActivityResult under RESCODE_INPUT_REFNO.
                if(orgRefNo != null) {
                    pubBean.setOldRefnum(orgRefNo);
                } else {
                    TextMsgBean bean = new TextMsgBean("联机重打印", "请输入原参考号", false);
                    Intent intent = new Intent(MisbReprintAnyActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", bean);
                    startActivity(intent, RESCODE_INPUT_REFNO);
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                setPacket();
                // 开启通讯页面
                Intent it = new Intent(MisbReprintAnyActivity.this, CommunicateActivity.class);
                it.putExtra("COMMBEAN", commBean);
                startActivity(it, RESCODE_COMM_BMP);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                unPacket();
            }
        });
        addStep(new Runnable() { // 打印凭证
            @Override
            public void run() {
                if(ParamsUtil.getBoolean(AppParam.System.isMisPrint, true)) {
                    PrinterBean bean = new PrinterBean();
                    bean.setPubBean(pubBean);
                    bean.setPrintType(8);
                    bean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
                    Intent it = new Intent(MisbReprintAnyActivity.this, PrinterActivity.class);
                    it.putExtra("PRINTERBEAN", bean);
                    startActivity(it, RESCODE_PRINT_WATER);
                }
                else {
                    Intent it = new Intent(MisbReprintAnyActivity.this, MisbPrintWaterActivity.class);
                    startActivity(it, RESCODE_PRINT_WATER);
                }
            }
        });
    }

    private void setPacket() {
        // Transaction type '8' is what separates this request from the last-receipt reprint, which
        // sends 'D' and no Rrn.
        transBmp.TransType_2[0] = '8';
        transBmp.szPinpadType[0] = '2';
        transBmp.szPinpadType[1] = '1';

        // Each value is copied as raw bytes from the start of its fixed field; a value longer than
        // its field makes System.arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);
        System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);

        System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);
        System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);
        System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId, 0, pubBean.getPosID().getBytes().length);

        // Rrn is filled only when a reference is set; if the input screen returned OK without a
        // bean, the field keeps what TransBmp started with.
        if(pubBean.getOldRefnum() != null) {
            byte[] bytes = pubBean.getOldRefnum().getBytes();
            System.arraycopy(bytes, 0, transBmp.Rrn, 0, bytes.length);
            LoggerUtils.d("rrn:" + BytesUtils.getString(transBmp.Rrn));
        }
        byte[] trans = transBmp.PackTransBmp();
        // The buffer from PackTransBmp can be longer than the message, so only the first dataLen
        // bytes are sent.
        byte[] send = new byte[transBmp.dataLen];
        System.arraycopy(trans, 0, send, 0, transBmp.dataLen);
        if(commBean.isHttp()) {
            // Over HTTP the message is prefixed by addTpdu with misTpdu followed by bus_code,
            // which defaults to "FF01".
            send = addTpdu(send, ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01"));
        }
        commBean.setSendData(send);
    }

    private void unPacket() {
        String recvData = commBean.getRecvData();
        if (commBean.isHttp()) {
            // The reply arrives as a hex string; over HTTP its first 14 hex characters, seven
            // bytes, are skipped before decoding.
            recvData = recvData.substring(14);
        }
        byte[] tempRecv = BytesUtils.hexStringToBytes(recvData);
        transBmp.UnPackBmp(tempRecv, tempRecv.length, pubBean);
        LoggerUtils.d("unPacket:" + pubBean.getResCode());

        // Any response code not starting with "00" shows the code together with field 44 and ends
        // the activity with RESULT_CANCELED.
        if (!pubBean.getResCode().startsWith("00")) {
            ToastUtils.showLong(this, pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode != RESULT_OK) {
                ToastUtils.show(this, "签到失败");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM_BMP) {
            if (resultCode == RESULT_OK) {
                // The communication screen returns its own CommBean holding the reply, and it
                // replaces this one so that unPacket reads getRecvData from it.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
        else if (requestCode == RESCODE_INPUT_REFNO) {
            if (resultCode == RESULT_OK) {
                TextMsgBean bean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                // An OK result without a bean stores no reference, so setPacket leaves Rrn
                // unfilled.
                if(bean != null) pubBean.setOldRefnum(bean.getContent());
            } else {
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}
