/*
 * Performs a bank-card login through an external MIS terminal as ordered steps around one shared
 * MisBean. One step resets pubBean and creates the bean. Two steps each ship it to
 * MisSerialPortCtrlActivity and wait for the result. A final step reads the reply's TLV tags into
 * pubBean and, on success, stores a login flag and time through ParamsUtil. onActivityResult
 * connects the steps by replacing the bean with each returned copy, or by finishing with
 * RESULT_CANCELED when a round trip fails.
 */
package com.braletec.cashier.activity.trans.mis;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;

/**
 * MIS银行卡登录
 */

public class MisLoginActivity extends TransBaseActivity {
    private String TAG = "MisLoginActivity";
    /**
     * One request code serves both launches, so the init and login replies go through the same
     * onActivityResult branch.
     */
    private static int RESCODE_MIS_COMM = 0;
    private static int RESCODE_TRANS_DOING = 1;
    private static int RESCODE_PRINT_WATER = 2;

    /**
     * Holds the bean for the current step. After each successful round trip it becomes the
     * deserialized copy from the result Intent, so the next step edits the reply rather than the
     * original object.
     */
    private MisBean misBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {

        // 初始化参数，生成misbean
        addStep(new Runnable() {
            @Override
            public void run() {
                // pubBean is re-initialised before its transaction type is set to LOGON, so the
                // setters run on what initPubBean leaves.
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.LOGON);
                misBean = new MisBean();
                LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
                LoggerUtils.d(TAG + " misBean.port:" + misBean.getCommPort() + ", rate:" + misBean.getBaudrate());
            }
        });

        // 生成交易数据
        addStep(new Runnable() {
            @Override
            public void run() {
                // Init exchange: a 3-second timeout and one data item "99" on the init path, sent
                // before the login request.
                misBean.setPath(MisBean.MisConstant.PATH_INIT_B2P);
                misBean.setType(MisBean.MisConstant.POS_TYPE_CUP);
                misBean.setTimeOut(3);
                misBean.addData("99");

                // The bean is passed as the "MISBEAN" extra, and onActivityResult expects the
                // reply under that same key.
                Intent intent = new Intent(MisLoginActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        // 生成交易数据
        addStep(new Runnable() {
            @Override
            public void run() {
                // The login request is built on the bean returned by the init exchange: bank path,
                // 30-second timeout, download 0 and rspCode "FF".
                misBean.setPath(MisBean.MisConstant.PATH_BANK_B2P);
                misBean.setTimeOut(30);
                misBean.setDownload(0);
                misBean.setRspCode("FF");
                // clearCont is called before the FF50 tag is added, because the bean still carries
                // what the init exchange returned.
                misBean.clearCont();
                // FF50 takes MisBean.MisConstant.FF50_LOGIN. This is the only request value that
                // differs from the first bank request in the other two MIS activities of this
                // package.
                misBean.addTlvData("FF50", MisBean.MisConstant.FF50_LOGIN);
                misBean.setPayChannel("card");

                Intent intent = new Intent(MisLoginActivity.this, MisSerialPortCtrlActivity.class);
                intent.putExtra("MISBEAN", misBean);
                startActivity(intent, RESCODE_MIS_COMM);
            }
        });

        // 解析返回码
        addStep(new Runnable() {
            @Override
            public void run() {
                // Reads the bean saved by the last onActivityResult, that is, the login reply.
                unPackRsp();
            }
        });
    }

    /**
     * The outcome is decided by resCode, which is taken from tag 8A when that tag exists;
     * otherwise it is whatever pubBean held before. Anything other than "00", null included, shows
     * a toast with the code and the FF80 message and cancels. Example: 8A "00" passes, so the
     * optional tags are copied and the login is recorded.
     */
    private void unPackRsp() {
        if (misBean.getTlvData("8A") != null){ // 响应码
            pubBean.setResCode(BytesUtils.getString(misBean.getTlvData("8A")));
        }

        if (misBean.getTlvData("FF80") != null){ // 返回信息
            pubBean.setField44(BytesUtils.getString(misBean.getTlvData("FF80")));
        }
        if (!"00".equals(pubBean.getResCode())) { // 交易失败
            ToastUtils.show(this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }

        // Optional tags are copied one by one. An absent tag leaves the earlier pubBean value in
        // place.
        if (misBean.getTlvData("9F16") != null) { // 商户号
            pubBean.setShopID(BytesUtils.getString(misBean.getTlvData("9F16")));
        }

        if (misBean.getTlvData("9F4E") != null) { // 商户名
            pubBean.setShopName(BytesUtils.getString(misBean.getTlvData("9F4E")));
        }

        if (misBean.getTlvData("9F1C") != null) { // 终端号
            pubBean.setPosID(BytesUtils.getString(misBean.getTlvData("9F1C")));
        }

        if (misBean.getTlvData("FF46") != null) { // 操作员
            pubBean.setCurrentOperNo(BytesUtils.getString(misBean.getTlvData("FF46")));
        }

        // Numeric tags such as card number, expiry, amount, date, time and the serial numbers use
        // bytesToHex. Text tags such as merchant name, IDs and codes use getString.
        if (misBean.getTlvData("5A") != null) { // 卡号
            pubBean.setPan(BytesUtils.bytesToHex(misBean.getTlvData("5A")));
        }

        if (misBean.getTlvData("5F24") != null) { // 有效期
            pubBean.setExpDate(BytesUtils.bytesToHex(misBean.getTlvData("5F24")));
        }

        if (misBean.getTlvData("9F02") != null) { // 交易金额
            pubBean.setAmount(BytesUtils.bytesToHex(misBean.getTlvData("9F02")));
        }

        if (misBean.getTlvData("9F21") != null) { // 时间
            pubBean.setTime(BytesUtils.bytesToHex(misBean.getTlvData("9F21")));
        }

        if (misBean.getTlvData("9A") != null) { // 日期
            pubBean.setDate(BytesUtils.bytesToHex(misBean.getTlvData("9A")));
        }

        if (misBean.getTlvData("89") != null) { // 授权码
            pubBean.setAuthCode(BytesUtils.getString(misBean.getTlvData("89")));
        }

        if (misBean.getTlvData("FF45") != null) { // 系统参考号
            pubBean.setSystemRefNum(BytesUtils.getString(misBean.getTlvData("FF45")));
        }

        if (misBean.getTlvData("FF42") != null) { // 凭证号
            pubBean.setTraceNo(BytesUtils.bytesToHex(misBean.getTlvData("FF42")));
        }

        if (misBean.getTlvData("FF43") != null) { // 交易流水号
            pubBean.setInvoice((BytesUtils.bytesToHex(misBean.getTlvData("FF43"))));
        }

        if (misBean.getTlvData("FF44") != null) { // 批次号
            pubBean.setBatchNo(BytesUtils.bytesToHex(misBean.getTlvData("FF44")));
        }

        if (misBean.getTlvData("FF58") != null) { // 原交易凭证号
            pubBean.setOldInvoice(BytesUtils.bytesToHex(misBean.getTlvData("FF58")));
        }

        if (misBean.getTlvData("FF5A") != null) { // 原交易参考号
            pubBean.setOldRefnum(BytesUtils.bytesToHex(misBean.getTlvData("FF5A")));
        }

        if (misBean.getTlvData("FF5B") != null) { // 原交易授权码
            pubBean.setOldAuthCode(BytesUtils.getString(misBean.getTlvData("FF5B")));
        }

        if (misBean.getTlvData("FF41") != null) { // 发卡行标识
            pubBean.setIssuerCode(BytesUtils.getString(misBean.getTlvData("FF41")));
        }
        // Reached only when resCode is "00", because the failure branch returns earlier. It stores
        // the flag and the value from TimeUtils.getCurrentDate under these ParamsUtil keys.
        ParamsUtil.setBoolean("is_bank_login",true);
        ParamsUtil.setString("bank_login_time", TimeUtils.getCurrentDate());
    }

    /**
     * Runs super first, then handles only RESCODE_MIS_COMM results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_MIS_COMM){
            if (resultCode == RESULT_OK){
                // Replaces the shared bean with the returned copy. A RESULT_OK result lacking the
                // "MISBEAN" extra yields null here and is reported as a receive failure.
                misBean = (MisBean) data.getSerializableExtra("MISBEAN");

                if (misBean == null){
                    ToastUtils.show(this, "数据接收失败");
                    pubBean.setField44("数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                // Every result other than RESULT_OK is recorded in field44 as a user cancel.
                ToastUtils.show(this, "用户取消");
                pubBean.setField44("用户取消");
                finish(RESULT_CANCELED);
            }
        }
    }
}
