/*
 * Signs the terminal on with the host and installs the returned PIN working key in the PIN pad.
 * Four steps registered in addTxnSteps share commBean, transBmp and pinpadUtils: build a LOGON
 * TransBmp request and prepare the PIN pad helper, send the packed request through
 * CommunicateActivity, unpack the reply, then open the PIN pad over the configured serial port and
 * load the key from the reply's AbcPinKey field. onActivityResult must store the returned CommBean
 * before unPacket runs, since unPacket decodes its received data. Failures show a toast and finish
 * with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.selfhelp;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.device.XZPinPadUtils.XZPinpadUtils;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

public class AutoLoginActivity extends TransBaseActivity {
    private String TAG = "AutoLoginActivity";
    private static int RESCODE_TRANS_DOING = 1;
    private static int RESCODE_PRINT_WATER = 2;
    /**
     * Request code for the CommunicateActivity round trip; onActivityResult acts only on this
     * code.
     */
    private static int RESCODE_COMM = 0;

    /**
     * Holds the outgoing packet, and after onActivityResult the CommBean returned with the host
     * reply.
     */
    private CommBean commBean;
    private TransBmp transBmp;
    private XZPinpadUtils pinpadUtils;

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
                pubBean.setTransType(AppConstant.TransType.LOGON);
                transBmp = new TransBmp();
                // This TransType_2 byte is the only request field set differently from the key
                // download; the PIN pad type and header fields are filled the same way.
                transBmp.TransType_2[0] = 0x4C;
                transBmp.szPinpadType[0] = 0x31;
                transBmp.szPinpadType[1] = 0x33;

                // Values are copied as default-charset bytes into the start of fixed fields; one
                // longer than its field makes System.arraycopy throw IndexOutOfBoundsException.
                System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId,
                        0, pubBean.getCurrentOperNo().getBytes().length);
                System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo,
                        0, pubBean.getCountNo().getBytes().length);
                System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo,
                        0, pubBean.getBmpTraceNo().getBytes().length);
                System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId,
                        0, pubBean.getShopID().getBytes().length);
                System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId,
                        0, pubBean.getPosID().getBytes().length);

                pinpadUtils = new XZPinpadUtils();
                if (pinpadUtils == null) {
                    ToastUtils.show(AutoLoginActivity.this, "初始化密码键盘失败1");
                    pubBean.setField44("初始化密码键盘失败1");
                    finish(RESULT_CANCELED);
                    return;
                }
                // A null from Init stops the sign-on; the reason is kept in pubBean field 44 as
                // well as shown.
                if (pinpadUtils.Init() == null) {
                    ToastUtils.show(AutoLoginActivity.this, "初始化密码键盘失败");
                    pubBean.setField44("初始化密码键盘失败");
                    finish(RESULT_CANCELED);
                    return;
                }
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Only the first dataLen bytes of the packed buffer are sent; a larger dataLen
                // would make the copy throw.
                byte[] sendPacketBytes = transBmp.PackTransBmp();
                byte[] pack = new byte[transBmp.dataLen];
                System.arraycopy(sendPacketBytes, 0, pack, 0, transBmp.dataLen);
                commBean.setSendData(pack);
                Intent intent = new Intent(AutoLoginActivity.this,
                        CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                // The reply arrives through onActivityResult, which replaces commBean before the
                // unpack step reads it.
                startActivity(intent, RESCODE_COMM);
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
                // Opened with the port and baud rate from app parameters; every path after a
                // successful open closes the PIN pad again.
                if (!pinpadUtils.Open(ParamsUtil.getString(AppParam.Comm.MIS_PINPAD_PORT),
                        ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_BAUDRATE))) {
                    ToastUtils.show(AutoLoginActivity.this, "打开密码键盘串口失败");
                    pubBean.setField44("打开密码键盘串口失败");
                    finish(RESULT_CANCELED);
                    return;
                }
                // AbcPinKey is passed whole as default-charset text, with no hex decoding or unDES
                // step as used for the master key; a false return cancels and records the reason
                // in field 44.
                if (!pinpadUtils.LoadWKey(new String(transBmp.AbcPinKey))) {
                    ToastUtils.show(AutoLoginActivity.this, "安装工作密钥失败");
                    pubBean.setField44("安装工作密钥失败");
                    pinpadUtils.Close();
                    finish(RESULT_CANCELED);
                    return;
                }
                pinpadUtils.Close();
                LoggerUtils.d("签到成功");
                ToastUtils.show(AutoLoginActivity.this, "签到成功");


            }
        });
    }

    /**
     * Hex-decodes the reply text and unpacks it into transBmp and pubBean; the key step reads
     * transBmp.AbcPinKey afterwards.
     */
    private void unPacket() {
        byte[] recvDataBytes = BytesUtils.hexStringToBytes(commBean.getRecvData());
        transBmp.UnPackBmp(recvDataBytes, recvDataBytes.length, pubBean);

        LoggerUtils.d("unPacket:" + pubBean.getResCode());
        // A response code starting with "00" is success; any other is shown with the field 44 text
        // before finishing cancelled.
        if (!pubBean.getResCode().startsWith("00")) {
            ToastUtils.showLong(AutoLoginActivity.this, pubBean.getResCode() + "-" +
                    pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(AutoLoginActivity.this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(AutoLoginActivity.this, "用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }

}
