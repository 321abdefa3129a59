/*
 * Runs a self-service void of a bank card sale as a chain of steps. It purges old stored
 * transaction records and checks their count, asks for a supervisor password, and finds the
 * original sale by reference or invoice number. It then reads the card and its PIN, packs a
 * TransBmp request and sends it through CommunicateActivity. Each step that opens another screen
 * gets its answer in onActivityResult, which copies it into pubBean or transBmp, so the shared
 * commBean, transBmp and pubBean fill up across steps and the steps depend on the order in which
 * they are added.
 */
package com.braletec.cashier.activity.trans.selfhelp;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetVoidWaterActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.bean.CardBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.PubBean;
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

public class AutoVoidActivity extends TransBaseActivity {
	private String TAG = "AutoVoidActivity";
	private CommBean commBean;
	private TransBmp transBmp;

	/**
	 * Request codes passed to startActivity and matched in onActivityResult; both password screens
	 * use RESCODE_INPUT_PASSWORD, so their results go through one branch.
	 */
	private static int RESCODE_TRANS_SEEKCARD = 0X01;
	private static int RESCODE_INPUT_PASSWORD = 0X02;
	private static int RESCODE_COMM = 0X03;
	private static int RESCODE_PRINT_WATER = 0X04;
	private static int RESCODE_INPUT_INVOICE = 0X00;
	/**
	 * Original trace (invoice) number, session id and reference number read from the launching
	 * Intent in onCreate; any of them may be null.
	 */
	private String orgTraceNo;
	private String sessionId;
	private String orgRefNo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		orgTraceNo = getIntent().getStringExtra("orgTraceNo");
		sessionId = getIntent().getStringExtra("sessionId");
		orgRefNo = getIntent().getStringExtra("orgRefNo");
		LoggerUtils.d("SaleVoidActivity: orgTraceNo" + orgTraceNo
				+ ", sessionId:" + sessionId + "orgRefNo" + orgRefNo);
	}

	protected void addTxnSteps() {
		addStep(new Runnable() {
			public void run() {
				// MAX_TRANS_COUNT is the record limit, and records older than MAX_TRANS_DAYS (7
				// when unset) are deleted first so only recent ones count; with 7, the calendar
				// moves back 7 days and that day, formatted as yyyyMMdd, goes to deleteByDate.
				final int maxCount = ParamsUtil
						.getInt(AppParam.System.MAX_TRANS_COUNT);
				final Calendar calendar = Calendar.getInstance();
				final SimpleDateFormat dateFormat = new SimpleDateFormat(
						"yyyyMMdd");
				calendar.add(Calendar.DATE, -ParamsUtil.getInt(
						AppParam.System.MAX_TRANS_DAYS, 7));
				final String date = dateFormat.format(calendar.getTime());
				WaterDb.deleteByDate(date);
				// Reaching the limit, for example 500 stored records with a limit of 500, cancels
				// the void and asks for settlement first.
				if (maxCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(AutoVoidActivity.this, "交易流水已满，请先结算");
					AutoVoidActivity.this.finish(RESULT_CANCELED);
					return;
				}
				commBean = new CommBean();
				initPubBean();
				pubBean.setTransType(AppConstant.TransType.VOID);
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
				// The caller's session id is set on pubBean only when one was given.
				if (sessionId != null) {
					pubBean.setSessionId(sessionId);
				}
				String traceNo = pubBean.getBmpTraceNo();
				// Keeps only the last 12 characters, so a 14-character "00001234567890" becomes
				// "001234567890" before it is copied into MisTraceNo.
				if (traceNo.length() > 12) {
					pubBean.setBmpTraceNo(traceNo.substring(traceNo.length() - 12));
				}
				transBmp = new TransBmp();
				// Header fields hold ASCII digits: 0x35 is '5', and 1 + 0x30 and 3 + 0x30 give '1'
				// and '3'.
				transBmp.TransType_2[0] = 0x35;
				transBmp.szPinpadType[0] = 1 + 0x30;
				transBmp.szPinpadType[1] = 3 + 0x30;
				// Each identifier is copied from offset 0 at its own byte length; a value longer
				// than its target array makes System.arraycopy throw an IndexOutOfBoundsException.
				System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0,
						transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);
				System.arraycopy(pubBean.getCountNo().getBytes(), 0,
						transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);
				System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0,
						transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);
				System.arraycopy(pubBean.getShopID().getBytes(), 0,
						transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);
				System.arraycopy(pubBean.getPosID().getBytes(), 0,
						transBmp.TermId, 0, pubBean.getPosID().getBytes().length);
			}
		});
		addStep(new Runnable() {
			public void run() {
				// Supervisor authorization screen; cancelling it ends the void through the
				// RESCODE_INPUT_PASSWORD branch.
				PassWordBean passWordBean = new PassWordBean("退货",
						"请输入主管密码", false);
				passWordBean.setCheckPassWord(2);
				Intent intent = new Intent(AutoVoidActivity.this,
						InputPassWordActivity.class);
				intent.putExtra("PASSWORDBEAN", passWordBean);
				AutoVoidActivity.this.startActivity(intent,
						RESCODE_INPUT_PASSWORD);
			}
		});
		addStep(new Runnable() {
			public void run() {
				// With a reference number from the caller no screen opens here; otherwise
				// GetVoidWaterActivity asks for the original invoice, prefilled with orgTraceNo
				// when present, and its PUBBEAN result supplies amount, invoice, reference number
				// and order number.
				if (orgRefNo != null) {
					pubBean.setOldRefnum(orgRefNo);
					if (orgTraceNo != null) {
						pubBean.setOldInvoice(orgTraceNo);
					}
				} else {
					TextMsgBean textMsgBean = new TextMsgBean("消费撤销",
							"请输入原凭证号", false);
					Intent intent = new Intent(AutoVoidActivity.this,
							GetVoidWaterActivity.class);
					if (orgTraceNo != null) {
						pubBean.setOldInvoice(orgTraceNo);
						textMsgBean.setContent(orgTraceNo);
					}
					intent.putExtra("TEXTMSGBEAN", textMsgBean);
					AutoVoidActivity.this.startActivity(intent,
							RESCODE_INPUT_INVOICE);
				}
			}
		});
		addStep(new Runnable() {

			public void run() {
				// An amount exists only when the invoice lookup returned one; otherwise szAmount
				// stays as TransBmp created it.
				if (pubBean.getAmount() != null) {
					String amountField = FormatUtils
							.formatAmount(pubBean.getAmountField());
					System.arraycopy(amountField.getBytes(), 0,
							transBmp.szAmount, 0, amountField.length());
				}
				// Magnetic, contactless and chip reading are all enabled; onActivityResult copies
				// PAN, tracks, entry mode, field 55 and card sequence number from the returned
				// CARDBEAN.
				CardBean cardBean = new CardBean();
				cardBean.setAmount(pubBean.getAmount());
				cardBean.setSupportMag(true);
				cardBean.setSupportRF(true);
				cardBean.setSupportIc(true);
				Intent intent = new Intent(AutoVoidActivity.this,
						AutoSeekCardActivity.class);
				intent.putExtra("CARDBEAN", cardBean);
				AutoVoidActivity.this.startActivity(intent,
						RESCODE_TRANS_SEEKCARD);
			}
		});
		addStep(new Runnable() {

			public void run() {
				PassWordBean passWordBean = new PassWordBean("消费撤销",
						"请在密码键盘上输入密码", true);
				// The PAN read in the card step goes to the PIN screen; a non-empty PIN it returns
				// is copied into transBmp.PIN.
				passWordBean.setPan(pubBean.getPan());
				Intent intent = new Intent(AutoVoidActivity.this,
						AutoInputPassWordActivity.class);
				intent.putExtra("PASSWORDBEAN", passWordBean);
				AutoVoidActivity.this.startActivity(intent,
						RESCODE_INPUT_PASSWORD);
			}
		});
		addStep(new Runnable() {
			public void run() {
				// Old reference number, entry mode, PAN and track 2 must be non-null by now;
				// lengths here are character counts, which match byte counts only for single-byte
				// text.
				System.arraycopy(pubBean.getOldRefnum().getBytes(), 0,
						transBmp.Rrn, 0, pubBean.getOldRefnum().length());
				System.arraycopy(pubBean.getCardInputMode().getBytes(), 0,
						transBmp.EntryMode, 0, pubBean.getCardInputMode()
								.length());
				System.arraycopy(pubBean.getPan().getBytes(), 0, transBmp.Pan,
						0, pubBean.getPan().length());
				System.arraycopy(pubBean.getTrackData2().getBytes(), 0,
						transBmp.Track2, 0, pubBean.getTrackData2().length());
				if (pubBean.getTrackData3() != null) {
					System.arraycopy(pubBean.getTrackData3().getBytes(), 0,
							transBmp.Track3, 0, pubBean.getTrackData3()
									.length());
				}

				// 55域
				if (pubBean.isIcCard()) {
					// Chip cards get EMV flag '3' and their hex field 55 is decoded into
					// szRawData, so a 6-digit string such as "0A1B2C" gives 3 bytes and
					// szRawDataLen 3; other cards get '0'.
					transBmp.szEmvFlag[0] = 0x33;
					byte[] field55 = BytesUtils
							.hexStringToBytes(pubBean.getField55());
					System.arraycopy(field55, 0, transBmp.szRawData, 0,
							field55.length);
					transBmp.szRawDataLen = field55.length;
				} else {
					transBmp.szEmvFlag[0] = 0x30;
				}
				// The packed buffer is cut to its first dataLen bytes, and only those are sent.
				byte[] szSendBuf = transBmp.PackTransBmp();
				byte[] msg = new byte[transBmp.dataLen];
				System.arraycopy(szSendBuf, 0, msg, 0, transBmp.dataLen);
				commBean.setSendData(msg);
				Intent intent = new Intent(AutoVoidActivity.this,
						CommunicateActivity.class);
				intent.putExtra("COMMBEAN", commBean);
				AutoVoidActivity.this.startActivity(intent, RESCODE_COMM);
			}
		});
		addStep(new Runnable() {

			public void run() {
				// Runs after the communication result has put the host reply into commBean.
				unPacket();
			}
		});
		addStep(new Runnable() {

			public void run() {
				try {
					// 交易成功，流水的保存
					addInvoiceNo();
					// The original sale, found by its invoice (by its reference number when no
					// invoice is known), is marked status 2, and the void itself is stored with
					// status 1 and send flag 1.
					Water successWater = pubBean.getOldInvoice() != null
							? findWaterByInvoice(pubBean.getOldInvoice())
							: findWaterByReferNum(pubBean.getOldRefnum());
					// A missing original record is skipped; the void record is still added.
					if (successWater != null) {
						successWater.setStatus(2);
						updateWater(successWater);
					}
					LoggerUtils.d("addwater");
					Water water = getWater(pubBean);
					water.setStatus(1);
					water.setSendFlag(1);
					addWater(water);
					LoggerUtils.d("交易成功");
					ToastUtils.show(AutoVoidActivity.this, "交易成功");
				} catch (Exception e) {
					// Any failure here comes after the host approved, so the message says the
					// transaction succeeded but its record was not saved.
					e.printStackTrace();
					ToastUtils.showLong(AutoVoidActivity.this, "交易已成功，但流水保存失败，请联系管理员");
				}
			}
		});
	}

	/**
	 * Decodes the hex reply from commBean into bytes and lets transBmp fill pubBean; a response
	 * code not starting with "00" shows the code and field 44 text and cancels.
	 */
	private void unPacket() {
		// 解包
		byte[] szRecvBuf = BytesUtils.hexStringToBytes(commBean.getRecvData());
		transBmp.UnPackBmp(szRecvBuf, szRecvBuf.length, pubBean);
		LoggerUtils.d("recode:" + pubBean.getResCode() + ", msg:"
				+ pubBean.getField44());
		if (!pubBean.getResCode().startsWith("00")) {
			ToastUtils.showLong(AutoVoidActivity.this, pubBean.getResCode()
					+ "-" + pubBean.getField44());
			AutoVoidActivity.this.finish(RESULT_CANCELED);
			return;
		}
	}

	/**
	 * Every non-OK result shows a cancel toast and finishes with RESULT_CANCELED, while OK results
	 * copy returned data into pubBean or transBmp for later steps.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESCODE_INPUT_INVOICE) {
			if (resultCode == RESULT_OK) {
				PubBean bean = (PubBean) data.getSerializableExtra("PUBBEAN");
				if (bean != null) {
					pubBean.setAmount(bean.getAmount());
					pubBean.setOldInvoice(bean.getInvoice());
					pubBean.setOldRefnum(bean.getSystemRefNum());
					pubBean.setCodeOrderNo(bean.getCodeOrderNo());
				}
			} else {
				ToastUtils.show(AutoVoidActivity.this, "用户取消");
				// Field 44 also carries the cancel text.
				pubBean.setField44("用户取消");
				AutoVoidActivity.this.finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_TRANS_SEEKCARD) {
			if (resultCode == RESULT_OK) {
				CardBean cardBean = (CardBean) data
						.getSerializableExtra("CARDBEAN");
				if (cardBean.getSeqNo() != null) {
					LoggerUtils.d("SeqNo:" + cardBean.getSeqNo());
					// The sequence number is stored as '0' followed by its first two bytes, so
					// "01" gives "001"; a value shorter than two bytes would throw.
					transBmp.szCardSeqNo[0] = 0x30;
					System.arraycopy(cardBean.getSeqNo().getBytes(), 0,
							transBmp.szCardSeqNo, 1, 2);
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
			} else {
				ToastUtils.show(AutoVoidActivity.this, "用户取消");
				AutoVoidActivity.this.finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_INPUT_PASSWORD) {
			if (resultCode == RESULT_OK) {
				PassWordBean passWordBean = (PassWordBean) data
						.getSerializableExtra("PASSWORDBEAN");
				// Only a non-empty PIN is copied; this branch serves both the supervisor password
				// and the card PIN screen.
				if (passWordBean != null && passWordBean.getPinLen() > 0) {
					byte[] pin = passWordBean.getPin().getBytes();
					System.arraycopy(pin, 0, transBmp.PIN, 0, pin.length);
				}
			} else {
				ToastUtils.show(AutoVoidActivity.this, "用户取消");
				AutoVoidActivity.this.finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_COMM) {
			if (resultCode == RESULT_OK) {
				// The returned CommBean replaces the one sent and carries the reply that unPacket
				// decodes; null means no data arrived.
				commBean = (CommBean) data
						.getSerializableExtra("COMMBEAN");
				if (commBean == null) {
					ToastUtils.show(AutoVoidActivity.this, "数据接收失败");
					AutoVoidActivity.this.finish(RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(AutoVoidActivity.this, "用户取消");
				AutoVoidActivity.this.finish(RESULT_CANCELED);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Eject the card and disable the card reader before leaving
		Crt310 crt310 = new Crt310();
		if (crt310 != null) {
			crt310.Init();
			crt310.Open(ParamsUtil.getString(AppParam.Comm.MIS_CARDREADER_PORT));
			try {
				// The 100 ms pause comes after opening the port and before the eject and disable
				// commands; an interrupt during it is ignored.
				Thread.sleep(100);
			} catch (Exception e) {
			}
			crt310.MoveCardOut();
			crt310.DisableCardIn();
			crt310.Close();
		}
		super.onDestroy();
	}
}
