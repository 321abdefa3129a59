/*
 * Runs a card balance inquiry as a chain of steps that share `commBean` and `transBmp`, so the
 * first step, which creates both, must run before the others. The first step purges old
 * transaction records, stops when the stored count has reached its limit, and fills the request's
 * identifier fields. The next steps open the card seek screen and the PIN screen, and
 * `onActivityResult` copies their card data and PIN into `pubBean` and `transBmp`. Later steps
 * pack and send the request through `CommunicateActivity`, decode the reply with `unPacket` and
 * show the balance. `onDestroy` pushes the card out of the reader and blocks further insertion.
 */
package com.braletec.cashier.activity.trans.selfhelp;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.ShowTextActivity;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.device.crt310r.Crt310;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AutoBalanceActivity extends TransBaseActivity {

    private String TAG = AutoBalanceActivity.class.getSimpleName();
    /**
     * Request buffer filled across several steps and result callbacks, packed for sending, then
     * reused to unpack the reply into `pubBean`.
     */
    private TransBmp transBmp;
    /**
     * Carries the packed outgoing bytes to `CommunicateActivity`. It is then replaced by the
     * instance that screen returns, whose received hex data `unPacket` decodes.
     */
    private CommBean commBean;
    /**
     * These request codes tell `onActivityResult` which child screen is answering, so each value
     * must stay distinct.
     */
    private static int RESCODE_TRANS_SEEKCARD = 1;// 处理寻卡
    private static int RESCODE_INPUT_PASSWORD = 2;// 输入密码
    private static int RESCODE_COMM = 3;// 通信
    private static int RESCODE_SHOW_MSG = 4;// 显示提示信息

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void addTxnSteps() {

        addStep(new Runnable() {

            @Override
            public void run() {
                int max_trans_count = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                // The cutoff date is today minus `MAX_TRANS_DAYS` (default 7), formatted as
                // yyyyMMdd. With the default on the 20th of a month, the cutoff is the 13th. The
                // purge runs before the count check.
                calendar.add(Calendar.DAY_OF_MONTH, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
                WaterDb.deleteByDate(simpleDateFormat.format(calendar.getTime()));
                // The limit is reached at equality. With a maximum of 500 and 500 stored records,
                // the inquiry is refused. The return stops the rest of this step.
                if (max_trans_count <= WaterDb.getWaterCount()) {
                    ToastUtils.show(AutoBalanceActivity.this, "交易流水已满，请先结算");
                    finish(RESULT_CANCELED);
                    return;
                }

                commBean = new CommBean();
                initPubBean();
                pubBean.setTransType(AppConstant.TransType.BALANCE);

                // 流水号最多保留后12位
                String pubBmpTraceNo = pubBean.getBmpTraceNo();
                // Keeps only the last 12 characters. A 14-character trace "12345678901234" becomes
                // "345678901234". Shorter values are left as they are.
                if (pubBmpTraceNo.length() > 12) {
                    pubBean.setBmpTraceNo(pubBmpTraceNo.substring(pubBmpTraceNo.length() - 12));
                }

                transBmp = new TransBmp();

                // Single characters are written into fixed-size request fields as raw codes the
                // packer expects.
                transBmp.TransType_2[0] = '7';

                transBmp.szPinpadType[0] = '1';
                transBmp.szPinpadType[1] = '3';

                // Each identifier's bytes go to the start of its fixed field. The copy length is
                // the string's byte length, so a value longer than its field makes `arraycopy`
                // throw.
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
                // The card may be swiped, tapped or inserted. The amount is passed along with the
                // card options.
                CardBean cardBean = new CardBean();
                cardBean.setAmount(pubBean.getAmount());
                cardBean.setSupportMag(true);
                cardBean.setSupportRF(true);
                cardBean.setSupportIc(true);

                Intent intent = new Intent(AutoBalanceActivity.this, AutoSeekCardActivity.class);
                intent.putExtra("CARDBEAN", cardBean);
                // The result comes back to `onActivityResult` under `RESCODE_TRANS_SEEKCARD`,
                // which fills the `pubBean` card fields read by the PIN and send steps.
                startActivity(intent, RESCODE_TRANS_SEEKCARD);
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                PassWordBean passWordBean = new PassWordBean("查询余额", "请在密码键盘上输入密码", true);
                // The PAN is passed on because the PIN screen hands it to the pad's `GetPin` call.
                passWordBean.setPan(pubBean.getPan());
                Intent intent = new Intent(AutoBalanceActivity.this, AutoInputPassWordActivity.class);
                intent.putExtra("PASSWORDBEAN", passWordBean);
                startActivity(intent, RESCODE_INPUT_PASSWORD);
            }
        });

        addStep(new Runnable() {

            @Override
            public void run() {
                // These copies use `String.length()`, which matches the byte count only for
                // single-byte characters. Track 3 is copied only when present, so a card without
                // it leaves that field untouched.
                System.arraycopy(pubBean.getCardInputMode().getBytes(), 0, transBmp.EntryMode, 0, pubBean.getCardInputMode().length());
                System.arraycopy(pubBean.getPan().getBytes(), 0, transBmp.Pan, 0, pubBean.getPan().length());
                System.arraycopy(pubBean.getTrackData2().getBytes(), 0, transBmp.Track2, 0, pubBean.getTrackData2().length());
                if (pubBean.getTrackData3() != null) {
                    System.arraycopy(pubBean.getTrackData3().getBytes(), 0, transBmp.Track3, 0, pubBean.getTrackData3().length());
                }
                // For chip cards the field 55 hex string is decoded and stored with its length.
                // For example, a 10-character hex string becomes 5 bytes and `szRawDataLen` 5.
                if (pubBean.isIcCard()) {
                    transBmp.szEmvFlag[0] = '3';
                    byte[] field55String = BytesUtils.hexStringToBytes(pubBean.getField55());
                    System.arraycopy(field55String, 0, transBmp.szRawData, 0, field55String.length);
                    transBmp.szRawDataLen = field55String.length;
                } else {
                    transBmp.szEmvFlag[0] = '0';
                }

                // The packed buffer can be longer than the message. Only the first `dataLen` bytes
                // are sent.
                byte[] sendBmp = transBmp.PackTransBmp();
                byte[] sendData = new byte[transBmp.dataLen];
                System.arraycopy(sendBmp, 0, sendData, 0, transBmp.dataLen);

                commBean.setSendData(sendData);

                Intent intent = new Intent(AutoBalanceActivity.this, CommunicateActivity.class);
                intent.putExtra("COMMBEAN", commBean);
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
                TextMsgBean textMsgBean = new TextMsgBean("查询余额", "账号余额", false);
                LoggerUtils.d("账号余额：" + pubBean.getBalance());
                // The full balance is logged, but only characters 4 through 15 (12 characters) are
                // displayed. The balance string therefore needs at least 16 characters, or
                // `substring` throws.
                textMsgBean.setContent("账号余额：" + pubBean.getBalance().substring(4, 16));
                Intent intent = new Intent(AutoBalanceActivity.this, ShowTextActivity.class);
                intent.putExtra("TEXTMSGBEAN", textMsgBean);
                startActivity(intent, RESCODE_SHOW_MSG);
            }
        });
    }

    /**
     * 解包，保存返回的信息
     */
    private void unPacket() {
        // The received data is a hex string, which is turned into raw bytes before unpacking.
        byte[] forDecode = BytesUtils.hexStringToBytes(commBean.getRecvData());
        transBmp.UnPackBmp(forDecode, forDecode.length, pubBean);
        LoggerUtils.d("recode:" + pubBean.getResCode() + ", msg:" + pubBean.getField44());
        // Any response code not starting with "00" shows the code with the field 44 message and
        // cancels, so no balance is displayed.
        if (!pubBean.getResCode().startsWith("00")) {
            ToastUtils.showLong(this, pubBean.getResCode() + "-" + pubBean.getField44());
            finish(RESULT_CANCELED);
            return;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result from any of the three screens cancels the whole inquiry.
        if (requestCode == RESCODE_TRANS_SEEKCARD) {
            if (resultCode == RESULT_OK) {
                CardBean cardBean = (CardBean) data.getSerializableExtra("CARDBEAN");
                if (cardBean != null) {
                    if (cardBean.getSeqNo() != null) {
                        LoggerUtils.d("SeqNo:" + cardBean.getSeqNo());
                        // The sequence field becomes '0' followed by the first two bytes of the
                        // sequence number, so "01" gives "001". A sequence number shorter than two
                        // bytes makes the copy throw.
                        transBmp.szCardSeqNo[0] = '0';
                        System.arraycopy(cardBean.getSeqNo().getBytes(), 0, transBmp.szCardSeqNo, 1, 2);
                    }
                    pubBean.setIcCard(cardBean.getIcCard());
                    pubBean.setPan(cardBean.getPan());
                    pubBean.setExpDate(cardBean.getExpDate());
                    pubBean.setTrackData1(cardBean.getTk1());
                    pubBean.setTrackData2(cardBean.getTk2());
                    pubBean.setTrackData3(cardBean.getTk3());
                    pubBean.setCardInputMode(cardBean.getMod());
                    pubBean.setField55(cardBean.getFld55());
                    LoggerUtils.d("f55:" + pubBean.getField55());
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_INPUT_PASSWORD) {
            if (resultCode == RESULT_OK) {
                PassWordBean passWordBean = (PassWordBean) data.getSerializableExtra("PASSWORDBEAN");
                // The PIN block is copied only when at least one digit was entered, so an empty
                // entry leaves the PIN field as it was.
                if (passWordBean != null && passWordBean.getPinLen() > 0) {
                    byte[] pin = passWordBean.getPin().getBytes();
                    System.arraycopy(pin, 0, transBmp.PIN, 0, pin.length);
                }
            } else {
                ToastUtils.show(this, "用户取消");
                finish(RESULT_CANCELED);
            }
        } else if (requestCode == RESCODE_COMM) {
            if (resultCode == RESULT_OK) {
                // A null bean means there is no reply to decode, so the inquiry cancels here
                // rather than in `unPacket`.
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
        // Opens the configured reader port, waits 100 ms, ejects the card, disables card entry and
        // closes the port before the base class cleans up. An interrupted sleep is ignored.
        Crt310 imp = new Crt310();
        if (null != imp) {
            imp.Init();
            imp.Open(ParamsUtil.getString(AppParam.Comm.MIS_CARDREADER_PORT));

            try {
                Thread.sleep(100);
            } catch (Exception e) {
            }
            imp.MoveCardOut();
            imp.DisableCardIn();
            imp.Close();
        }
        super.onDestroy();
    }
}
