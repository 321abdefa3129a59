/*
 * Runs a bank-card sale as a chain of steps registered in addTxnSteps. The steps purge old records
 * and check capacity, fill a TransBmp message with terminal and trace data, and take the amount
 * from the starting intent or an input screen. They then open the card-seek, PIN and communication
 * screens one after another. Each screen's result returns through onActivityResult, which writes
 * card data, PIN or the reply into the shared pubBean, transBmp and commBean fields that later
 * steps read. The reply is unpacked and checked, the sale is stored as a record, and on destroy
 * the card reader ejects the card and blocks new insertions.
 */
package com.braletec.cashier.activity.trans.selfhelp;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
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

public class AutoSaleActivity extends TransBaseActivity{

	private String TAG = "AutoSaleActivity";

	/**
	 * Has no initializer, so it holds 0; onActivityResult tells the screens apart only by request
	 * code, so this must stay distinct from codes 1 to 4.
	 */
	private static int RESCODE_INPUT_AMOUNT;
	private static int RESCODE_TRANS_SEEKCARD = 1;
	private static int RESCODE_INPUT_PASSWORD = 2;
	private static int RESCODE_COMM = 3;
	private static int RESCODE_PRINT_WATER = 4;


	/**
	 * Amount text from the "amt" extra; when null, the amount is asked for on screen instead.
	 */
	private String amount;
	private String sessionId;
	/**
	 * Created in the first step; the communication screen hands back a replacement, and unPacket
	 * decodes that replacement's received data.
	 */
	private CommBean commBean;

	/**
	 * Message built up across the steps and result callbacks; it is created in the first step, so
	 * nothing may write to it before that step has run.
	 */
	private TransBmp transBmp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 消费上送金额
		amount = getIntent().getStringExtra("amt");
		// Optional; it is stored in pubBean only when present.
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);
	}

	@Override
	protected void addTxnSteps() {

		addStep(new Runnable() {
			@Override
			public void run() {

				// 检查流水数量是否达到最大值
				int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);

				// 删除超过保存天数的流水
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				int days = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
				// Purging before the count check lets expired records free room. With days 7, the
				// cutoff is today's date moved back seven days and formatted as yyyyMMdd; 7 is
				// passed as the fallback value.
				calendar.add(Calendar.DATE, 0-days);
				WaterDb.deleteByDate(formatter.format(calendar.getTime()));

				// The count is taken after the purge; reaching maxCount cancels the sale before
				// anything is sent.
				if (maxCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(AutoSaleActivity.this, "交易流水已满，请先结算");
					finish(RESULT_CANCELED);
					return;
				}

				commBean = new CommBean();
				// pubBean is set up by this call, so the transaction type, pay type and session id
				// are written only afterwards.
				initPubBean();

				pubBean.setTransType(AppConstant.TransType.SALE);

				//交易方式
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);

				if(sessionId != null){
					pubBean.setSessionId(sessionId);
				}

				// 跟踪号只保留后12位
				String tmp = pubBean.getBmpTraceNo();
				// Keeps the right-most 12 characters, e.g. a 14-character "12345678901234" becomes
				// "345678901234".
				if (tmp.length() > 12){
					pubBean.setBmpTraceNo(tmp.substring(tmp.length()-12));
				}

				transBmp = new TransBmp();

				transBmp.TransType_2[0] = (byte)'0';
				transBmp.szPinpadType[0] = (byte)'1';
				transBmp.szPinpadType[1] = (byte)'3';

				// 报文相关赋值
				System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);	//操作员号
				// Each copy takes all of the source bytes, so a value longer than its fixed-size
				// target array throws IndexOutOfBoundsException, while a shorter value leaves the
				// rest of the array unchanged.
				System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);

				System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);	//12位流水号
				System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);	//商户号
				System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId, 0, pubBean.getPosID().getBytes().length);	//终端号
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {

				// 如果传进来了金额，直接使用
				if ( null != AutoSaleActivity.this.amount) {
					// Long.valueOf throws NumberFormatException for text that is not a whole
					// number; returning here skips the amount screen.
					pubBean.setAmount(Long.valueOf(AutoSaleActivity.this.amount));
					return;
				}

				AmountBean amountBean = new AmountBean();
				Intent intentInputAmount = new Intent(AutoSaleActivity.this, InputAmountActivity.class);
				intentInputAmount.putExtra("AMOUNTBEAN", amountBean);
				// The entered amount comes back in onActivityResult under request code 0.
				startActivity(intentInputAmount, RESCODE_INPUT_AMOUNT);

			}
		});

		addStep(new Runnable() {

			@Override
			public void run() {

				// Relies on the amount in pubBean, set either by the previous step or by the
				// amount-screen result.
				String amountField = FormatUtils.formatAmount(pubBean.getAmountField());

				// 设置上送交易金额
				System.arraycopy(amountField.getBytes(), 0, transBmp.szAmount, 0, amountField.length());

				// Magnetic, contactless and IC reads are all enabled; the chosen card's data
				// returns through onActivityResult.
				CardBean cardBean = new CardBean();
				cardBean.setAmount(pubBean.getAmount());
				cardBean.setSupportMag(true);
				cardBean.setSupportRF(true);
				cardBean.setSupportIc(true);

				Intent intentSwipeCard = new Intent(AutoSaleActivity.this, AutoSeekCardActivity.class);
				intentSwipeCard.putExtra("CARDBEAN", cardBean);
				startActivity(intentSwipeCard, RESCODE_TRANS_SEEKCARD);
			}
		});

		addStep(new Runnable() {

			@Override
			public void run() {
				// The card number from the seek-card result is passed along; the entered PIN comes
				// back through onActivityResult.
				PassWordBean pwdParam = new PassWordBean("消费", "请在密码键盘上输入密码", true);
				pwdParam.setPan(pubBean.getPan());
				Intent intentPassword = new Intent(AutoSaleActivity.this, AutoInputPassWordActivity.class);
				intentPassword.putExtra("PASSWORDBEAN", pwdParam);
				startActivity(intentPassword, RESCODE_INPUT_PASSWORD);
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				byte[] entryMode = pubBean.getCardInputMode().getBytes();
				byte[] pan = pubBean.getPan().getBytes();
				byte[] track2 = pubBean.getTrackData2().getBytes();
				// A missing track 3 becomes an empty array so the length check below still passes;
				// field 55 is decoded from hex only for IC cards.
				byte[] track3 = pubBean.getTrackData3() != null ? pubBean.getTrackData3().getBytes() : new byte[0];
				byte[] fld55 = pubBean.isIcCard() ? BytesUtils.hexStringToBytes(pubBean.getField55()) : new byte[0];
				// Every source is checked against its target before any copy, so a null or
				// oversized value cancels the sale with a toast instead of throwing partway
				// through the copies.
				if (!fits(entryMode, transBmp.EntryMode) || !fits(pan, transBmp.Pan)
						|| !fits(track2, transBmp.Track2) || !fits(track3, transBmp.Track3)
						|| !fits(fld55, transBmp.szRawData)) {
					ToastUtils.show(AutoSaleActivity.this, "读卡数据错误");
					finish(RESULT_CANCELED);
					return;
				}

				// 设置磁道信息
				System.arraycopy(entryMode, 0, transBmp.EntryMode, 0, entryMode.length);
				System.arraycopy(pan, 0, transBmp.Pan, 0, pan.length);    //卡号
				System.arraycopy(track2, 0, transBmp.Track2, 0, track2.length);    //二磁道
				if (pubBean.getTrackData3() != null) {
					System.arraycopy(track3, 0, transBmp.Track3, 0, track3.length);    //三磁道
				}

				if (pubBean.isIcCard()) {    // IC卡
					// '3' marks an IC card and '0' any other card; for IC cards, the decoded field
					// 55 and its length also go into the raw-data fields.
					transBmp.szEmvFlag[0] = (byte) '3';
					System.arraycopy(fld55, 0, transBmp.szRawData, 0, fld55.length);
					transBmp.szRawDataLen = fld55.length;
				} else {
					transBmp.szEmvFlag[0] = (byte) '0';
				}

				byte[] sendTmp = transBmp.PackTransBmp();
				// PackTransBmp's buffer is trimmed to dataLen, so only the packed bytes are sent.
				byte[] send = new byte[transBmp.dataLen];
				System.arraycopy(sendTmp, 0, send, 0, transBmp.dataLen);
				commBean.setSendData(send);

				Intent intentComm = new Intent(AutoSaleActivity.this, CommunicateActivity.class);
				intentComm.putExtra("COMMBEAN", commBean);
				startActivity(intentComm, RESCODE_COMM);
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// Runs after the communication screen has returned a commBean; a failed reply
				// finishes the activity inside unPacket.
				unPacket();
			}
		});
		addStep(new Runnable() {
			@Override
			public void run() {
				// The host has already approved the sale at this point, so a storage failure is
				// caught and reported rather than cancelling the sale. The record is saved with
				// status 1 and send flag 1.
				try {
					// 设置票据号
					TransBaseActivity.addInvoiceNo();
					LoggerUtils.d("addwater");
					Water water = getWater(pubBean);
					water.setStatus(1);
					water.setSendFlag(1);
					addWater(water);
					LoggerUtils.d("交易成功");
					ToastUtils.show(AutoSaleActivity.this, "交易成功");
				} catch (Exception e) {
					e.printStackTrace();
					LoggerUtils.d("save water failed, trace:" + pubBean.getBmpTraceNo() + ", amount:" + pubBean.getAmount() + ", " + e);
					ToastUtils.showLong(AutoSaleActivity.this, "交易已成功，但流水保存失败，请联系管理员");
				}
			}
		});

	}

	/**
	 * Returns false for a null source or one longer than the destination; an empty source always
	 * fits.
	 */
	private static boolean fits(byte[] src, byte[] dst) {
		return src != null && src.length <= dst.length;
	}

	private void unPacket() {
		// The received data is a hex string; decoding and unpacking it fills pubBean's response
		// code and field 44.
		byte[] recvdata = BytesUtils.hexStringToBytes(commBean.getRecvData());
		transBmp.UnPackBmp(recvdata, recvdata.length, pubBean);
		LoggerUtils.d("recode:" + pubBean.getResCode() + ", msg:" + pubBean.getField44());
		// 判断是否交易成功,返回码以00开头表示交易成功
		if (!pubBean.getResCode().startsWith("00")) {
			// For example, code "05" fails, and the code is shown with the field 44 text before
			// the sale is cancelled.
			ToastUtils.showLong(this, pubBean.getResCode() + "-" + pubBean.getField44());
			finish(RESULT_CANCELED);
			return;
		}

	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Each branch either copies the returned bean into shared state or cancels the whole sale;
		// a RESULT_OK that carries no bean leaves the state unchanged.
		if (requestCode == RESCODE_INPUT_AMOUNT) {

			// Every result code other than RESULT_OK is treated as a user cancel.
			if (resultCode == RESULT_OK) {
				AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
				if (amountBean != null) {
					pubBean.setAmount(amountBean.getAmount());
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(RESULT_CANCELED);
			}

		}else if (requestCode == RESCODE_TRANS_SEEKCARD) {

			if (resultCode == RESULT_OK) {
				CardBean cardBean = (CardBean) data.getSerializableExtra("CARDBEAN");
				if (cardBean != null) {
					if (cardBean.getSeqNo() != null) {
						LoggerUtils.d("SeqNo:" + cardBean.getSeqNo());
						// The sequence number is stored as '0' followed by at most two of its
						// bytes, e.g. "1" gives '0','1' and "01" gives '0','0','1'.
						transBmp.szCardSeqNo[0] = (byte) '0';
						byte[] seqNo = cardBean.getSeqNo().getBytes();
						System.arraycopy(seqNo, 0, transBmp.szCardSeqNo, 1, Math.min(seqNo.length, 2));
					}
					// These values feed the PIN step and the message-building step.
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
				PassWordBean pwdParam = (PassWordBean) data.getSerializableExtra("PASSWORDBEAN");
				// A PIN of length 0 copies nothing and leaves transBmp.PIN as it was.
				if (pwdParam != null && pwdParam.getPinLen() > 0) {
					byte[] tmp = pwdParam.getPin().getBytes();
					System.arraycopy(tmp, 0, transBmp.PIN, 0, tmp.length);
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_COMM) {
			if (resultCode == RESULT_OK) {
				// Replaces the bean that was sent; unPacket reads the reply from this returned
				// bean.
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
	protected void onDestroy(){
		// Runs on every destroy, whether the sale succeeded or was cancelled.
		Crt310 mMis = new Crt310();
		if (mMis != null)
		{
			mMis.Init();
			mMis.Open(ParamsUtil.getString(AppParam.Comm.MIS_CARDREADER_PORT));
			try {
				// Waits 100 ms after opening the port before sending commands; an interrupted
				// sleep is ignored and the sequence continues.
				Thread.sleep(100);
			} catch (Exception e) {
			}
			mMis.MoveCardOut();
			mMis.DisableCardIn();    //锁MIS卡机构，关闭闸门，只保留出卡功能
			mMis.Close();
		}
		super.onDestroy();
	}
}
