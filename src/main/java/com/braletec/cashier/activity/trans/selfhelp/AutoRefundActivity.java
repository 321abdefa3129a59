/*
 * Runs a bank-card refund as a chain of steps registered with the base class. The steps purge old
 * transaction records, then fill a TransBmp request and take a supervisor password. They get the
 * amount and the original reference number from intent extras or input screens, read the card,
 * take the cardholder PIN, send the packed request through the communication screen, unpack the
 * reply and store a transaction record. Steps that open a screen get their results back through
 * onActivityResult, which copies each returned bean into pubBean or transBmp and finishes with
 * RESULT_CANCELED on any cancel. When the activity is destroyed, the card is ejected from the
 * reader on the configured port.
 */
package com.braletec.cashier.activity.trans.selfhelp;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.device.crt310r.Crt310;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AutoRefundActivity extends TransBaseActivity {
    private String TAG = "AutoVoidActivity";

    /**
     * Request codes that onActivityResult uses to tell the screens apart. The supervisor-password
     * step and the cardholder-PIN step both use RESCODE_INPUT_PASSWORD, so both results go through
     * the same branch.
     */
    private static int RESCODE_INPUT_PASSWORD = 3;
    private static int RESCODE_INPUT_AMOUNT = 0;
    private static int RESCODE_COMM = 4;
    private static int RESCODE_TRANS_SEEKCARD = 2;
    private static int RESCODE_INPUT_REFNO = 1;
    private static int RESCODE_PRINT_WATER = 5;

    private TransBmp transBmp = null;
    private CommBean commBean;

    /**
     * These three come from the launching intent; a null value makes the matching step open an
     * input screen instead.
     */
    private String amount;
    private String orgRefNo;
    private String sessionId;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The amount extra is later parsed with Long.valueOf, so it must be a plain integer string
        // or that step throws NumberFormatException.
        amount = getIntent().getStringExtra("amt");
        orgRefNo = getIntent().getStringExtra("orgRefNo");
        sessionId = getIntent().getStringExtra("sessionId");
        LoggerUtils.d("SaleVoidActivity: orgRefNo" + orgRefNo + ", amount:" + amount + ", sessionId:" + sessionId);
    }

    @Override
    protected  void addTxnSteps() {
        addStep(new Runnable() {
            @Override
            public void run() {
                //删除所有超过设定天数的交易流水
                int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                // Builds the purge cutoff by subtracting MAX_TRANS_DAYS (default 7) from today and
                // formatting it as yyyyMMdd; with the default, records dated more than seven days
                // back are deleted.
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
                calendar.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                String beforeDate = df.format(calendar.getTime());
                WaterDb.deleteByDate(beforeDate);

                //判断交易流水是否没地方存放
                if (maxCount <= WaterDb.getWaterCount()) {
                    ToastUtils.show(AutoRefundActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                commBean = new CommBean();
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.REFUND);
                pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
                if(sessionId != null) pubBean.setSessionId(sessionId);

                // Keeps only the last 12 characters of the trace number; a 14-character value such
                // as 12345678901234 becomes 345678901234.
                String misNo = pubBean.getBmpTraceNo();
                if (misNo.length() > 12) {
                    pubBean.setBmpTraceNo(misNo.substring(misNo.length() - 12));
                }
                transBmp = new TransBmp();
                transBmp.TransType_2[0] = '4';
                transBmp.szPinpadType[0] = '1';
                transBmp.szPinpadType[1] = '3';
                // Each string is copied at its full byte length, so it must fit its destination
                // array or System.arraycopy throws IndexOutOfBoundsException.
                System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);
                System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);
                System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);
                System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);
                System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId, 0, pubBean.getPosID().getBytes().length);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // Check mode 2 is passed to the password screen; the result comes back under
                // RESCODE_INPUT_PASSWORD.
                PassWordBean passWordBean = new PassWordBean("退货", "请输入主管密码", false);
                passWordBean.setCheckPassWord(2);
                Intent intent = new Intent(AutoRefundActivity.this, InputPassWordActivity.class);
                intent.putExtra("PASSWORDBEAN", passWordBean);
                startActivity(intent, RESCODE_INPUT_PASSWORD);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // With an amount supplied by the caller, no screen is opened and pubBean is set
                // directly.
                if (amount != null){
                    pubBean.setAmount(Long.valueOf(amount));
                }else{
                    AmountBean amountBean = new AmountBean();
                    Intent intent = new Intent(AutoRefundActivity.this, InputAmountActivity.class);
                    intent.putExtra("AMOUNTBEAN", amountBean);
                    startActivity(intent,RESCODE_INPUT_AMOUNT);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                if (orgRefNo != null) {
                    pubBean.setOldRefnum(orgRefNo);
                }else {
                    TextMsgBean textMsgBean = new TextMsgBean("退货", "请输入原交易参考号", false);
                    Intent intent = new Intent(AutoRefundActivity.this, InputTextActivity.class);
                    intent.putExtra("TEXTMSGBEAN", textMsgBean);
                    startActivity(intent, RESCODE_INPUT_REFNO);
                }
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // The amount comes from pubBean's amount field, whichever source set it. Copying
                // amount.length() bytes matches the byte length only because formatted amounts are
                // single-byte characters.
                String amount = FormatUtils.formatAmount(pubBean.getAmountField());
                System.arraycopy(amount.getBytes(), 0, transBmp.szAmount, 0, amount.length());
                CardBean cardBean = new CardBean();
                cardBean.setAmount(pubBean.getAmount());
                cardBean.setSupportMag(true);
                cardBean.setSupportRF(true);
                cardBean.setSupportIc(true);
                // Magnetic, contactless and chip reading are all enabled; the card data arrives in
                // the RESCODE_TRANS_SEEKCARD branch of onActivityResult.
                Intent intent = new Intent(AutoRefundActivity.this, AutoSeekCardActivity.class);
                intent.putExtra("CARDBEAN", cardBean);
                startActivity(intent,RESCODE_TRANS_SEEKCARD);
            }
        });
        addStep(new Runnable() {
            @Override
            public void run() {
                // The PAN is passed to the PIN screen along with the prompt; the returned PIN is
                // copied into transBmp.PIN in onActivityResult.
                PassWordBean passWordBean = new PassWordBean("退货", "请在密码键盘上输入密码", true);
                passWordBean.setPan(pubBean.getPan());
                Intent intent = new Intent(AutoRefundActivity.this, AutoInputPassWordActivity.class);
                intent.putExtra("PASSWORDBEAN", passWordBean);
                startActivity(intent, RESCODE_INPUT_PASSWORD);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // copyBounded truncates each value to its field size. Track 2 must be non-null
                // here, while track 3 is copied only when present.
                copyBounded(pubBean.getOldRefnum().getBytes(), transBmp.Rrn, 0);
                copyBounded(pubBean.getCardInputMode().getBytes(), transBmp.EntryMode, 0);
                copyBounded(pubBean.getPan().getBytes(), transBmp.Pan, 0);
                copyBounded(pubBean.getTrackData2().getBytes(), transBmp.Track2, 0);
                if (pubBean.getTrackData3() != null) {
                    copyBounded(pubBean.getTrackData3().getBytes(), transBmp.Track3, 0);
                }

                // Chip cards carry their field 55 data, held as a hex string, into szRawData, and
                // the bytes actually copied are stored as szRawDataLen.
                if (pubBean.isIcCard()){
                    transBmp.szEmvFlag[0]='3';
                    byte[] temp = BytesUtils.hexStringToBytes(pubBean.getField55());
                    transBmp.szRawDataLen = copyBounded(temp, transBmp.szRawData, 0);
                }else {
                    transBmp.szEmvFlag[0]='0';
                }

                // PackTransBmp returns a buffer whose used length is transBmp.dataLen, so only
                // that prefix is sent.
                byte[] writeData = transBmp.PackTransBmp();
                byte[] sendData = new byte[transBmp.dataLen];
                System.arraycopy(writeData, 0, sendData, 0, transBmp.dataLen);
                commBean.setSendData(sendData);
                Intent intent = new Intent(AutoRefundActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
                startActivity(intent, RESCODE_COMM);
            }
        });

        addStep(new Runnable() {
            @Override
            public void run() {
                // The reply is in commBean, replaced in the RESCODE_COMM branch, before this step
                // runs.
                unPacket();
            }
        });



        addStep(new Runnable() {
            @Override
            public void run() {
                try {

                    // 加流水
                    addInvoiceNo();
                    LoggerUtils.d("addwater");
                    Water water = getWater(pubBean);
                    water.setStatus(1);
                    water.setSendFlag(1);
                    addWater(water);
                    LoggerUtils.d("交易成功");
                    ToastUtils.show(AutoRefundActivity.this, "交易成功");

                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.showLong(AutoRefundActivity.this, "交易已成功，但流水保存失败，请联系管理员");
                }
            }
        });
    }

    /**
     * Copies as many bytes as fit from the start of src into dest at destPos and returns that
     * count. For example, a 20-byte src into a 16-byte dest at position 0 copies 16 and returns
     * 16. A shorter src is copied whole and leaves the rest of dest unchanged.
     */
    private static int copyBounded(byte[] src, byte[] dest, int destPos) {
        int len = Math.min(src.length, dest.length - destPos);
        System.arraycopy(src, 0, dest, destPos, len);
        return len;
    }

    /**
     * Converts the hex reply to bytes and lets UnPackBmp fill pubBean. A response code starting
     * with 00 lets the flow continue; any other code shows the code plus field 44 and cancels.
     */
    private void unPacket() {
        byte[] info = BytesUtils.hexStringToBytes(commBean.getRecvData());
        transBmp.UnPackBmp(info, info.length, pubBean);
        LoggerUtils.d("recode:" + pubBean.getResCode() + ", msg:" + pubBean.getField44());
        if (pubBean.getResCode().startsWith("00")) {
        } else {
            ToastUtils.showLong(this,pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
        }
    }

    /**
     * Routes each screen result by request code. Every non-OK result shows a cancel message and
     * finishes with RESULT_CANCELED.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INPUT_AMOUNT) {//输入金额
            if (resultCode == RESULT_OK) {
                // A null bean leaves the amount unchanged.
                AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
                if (amountBean != null) {
                    pubBean.setAmount(amountBean.getAmount());
                }
            } else {
                ToastUtils.show(this,"用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_REFNO) {//输入原交易参考号
            if (resultCode == RESULT_OK) {
                TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
                if (textMsgBean != null) {
                    pubBean.setOldRefnum(textMsgBean.getContent());
                }
            } else {
                ToastUtils.show(this,"用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_TRANS_SEEKCARD) {//寻卡
            if (resultCode == RESULT_OK) {
                CardBean cardBean = (CardBean) data.getSerializableExtra("CARDBEAN");
                // The sequence field is built as '0' followed by the first two bytes of the card's
                // sequence number, so 01 becomes 001. The sequence number must be at least two
                // bytes or the copy throws.
                if (cardBean.getSeqNo()!=null) {
                    LoggerUtils.d("SeqNo:"+cardBean.getSeqNo());
                    transBmp.szCardSeqNo[0]='0';
                    System.arraycopy(cardBean.getSeqNo().getBytes(), 0, transBmp.szCardSeqNo, 1, 2);
                }
                // All card fields are copied whether or not the card is a chip card; field 55 is
                // only read later for chip cards.
                pubBean.setIcCard(cardBean.getIcCard());
                pubBean.setPan(cardBean.getPan());
                pubBean.setExpDate(cardBean.getExpDate());
                pubBean.setTrackData1(cardBean.getTk1());
                pubBean.setTrackData2(cardBean.getTk2());
                pubBean.setTrackData3(cardBean.getTk3());
                pubBean.setCardInputMode(cardBean.getMod());
                pubBean.setField55(cardBean.getFld55());
                LoggerUtils.d("f55:"+pubBean.getField55());
            } else {
                ToastUtils.show(this,"用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_PASSWORD) {
            if (resultCode == RESULT_OK) {
                PassWordBean passWordBean = (PassWordBean) data.getSerializableExtra("PASSWORDBEAN");
                // Only a non-empty PIN is written into transBmp.PIN; a zero-length result leaves
                // the field as it was.
                if (passWordBean != null && passWordBean.getPinLen() > 0 ) {
                    byte[] pin = passWordBean.getPin().getBytes();
                    copyBounded(pin, transBmp.PIN, 0);

                }
            } else {
                ToastUtils.show(this,"用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // The returned bean replaces the one that was sent, so unPacket reads recvData
                // from this instance.
                commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
                if (commBean == null) {
                    ToastUtils.show(this, "数据接收失败");
                    finish(RESULT_CANCELED);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);

            }
        }
    }
    @Override
    protected void onDestroy() {
        // Runs on every destroy, whether the refund succeeded or was cancelled. It opens the
        // reader on the configured port, waits 100 ms, ejects the card, blocks further insertion
        // and closes the port.
        Crt310 crt310 = new Crt310();
        if (crt310 != null) {
            crt310.Init();
            String misCardReader = ParamsUtil.getString(AppParam.Comm.MIS_CARDREADER_PORT);
            crt310.Open(misCardReader);
            try {
                Thread.sleep(100);
            } catch (Exception ex) {

            }
            crt310.MoveCardOut();
            crt310.DisableCardIn();
            crt310.Close();
        }
        super.onDestroy();
    }
}
