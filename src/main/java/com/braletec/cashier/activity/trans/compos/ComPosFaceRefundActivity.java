/*
 * Runs a face-payment refund through a paired device and keeps a local transaction record of it.
 * initDataBeforeSteps reads an optional amount, original reference number and session id from the
 * launching Intent; each missing value is asked for through an input activity, and
 * onActivityResult stores the entered value in pubBean. The steps then purge old records, check
 * capacity and session reuse, write a record, send the JSON request via
 * ComPosBluetoothCtlActivity, copy the reply into pubBean and finally update the record with
 * status 1. The fields water and misBean carry state between steps and result callbacks.
 */
package com.braletec.cashier.activity.trans.compos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

public class ComPosFaceRefundActivity extends TransBaseActivity {

	private String TAG = "ComPosFaceRefundActivity";
	private static int RESCODE_INPUT_AMOUNT = 1;
	private static int RESCODE_INPUT_REFNO = 2;
	private static int RESCODE_PRINT_WATER = 3;
	private static int RESCODE_PRINT_ELECINVOCE = 6;

	private Water water;

	private String amount;
	private String orgRefNo;
	private String sessionId;
	private MisBean misBean;
	/**
	 * Request codes 0, 1 and 2 route results in onActivityResult, so each must stay unique.
	 */
	private static int RESCODE_MIS_COMM = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		// Any of these extras may be null; a null amount or orgRefNo makes a later step prompt for
		// it, and a null sessionId leaves pubBean's session id untouched.
		amount = getIntent().getStringExtra("amt");
		orgRefNo = getIntent().getStringExtra("orgRefNo");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d(
				TAG + ": orgRefNo" + orgRefNo + ", amount:" + amount + ", sessionId:" + sessionId);
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {
			@Override
			public void run() {
				//===============检查流水是否超上限START==================

				// 检查是否需要“n天自动清理一次”
				int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				// WaterDb.deleteByDate is given the date MAX_TRANS_DAYS days back (default
				// argument 7), formatted as yyyyMMdd; with 7 that is today's date minus seven
				// days. Clean-up runs before the count, so the limit is checked against what
				// remains.
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				calendar.add(Calendar.DATE, (0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7)));
				WaterDb.deleteByDate(formatter.format(calendar.getTime()));
				// Once the stored count reaches maxCount the refund is refused; with maxCount 500
				// and 500 records, it stops here.
				if (maxCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(ComPosFaceRefundActivity.this, "交易流水已满，请先结算");
					finish(Activity.RESULT_CANCELED);
					// return keeps the rest of this step from running after finish.
					return;
				}
				//===============检查流水是否超上限END==================

				misBean = new MisBean();
				LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());

				initPubBean();// 初始化pubBean
				pubBean.setTransType(AppConstant.TransType.FACE_REFUND);//设置交易类型
				pubBean.setPayType(AppConstant.PAYTYPE_FACE);
				// A session id already present in a stored record is rejected; if the lookup
				// throws, the error is ignored and the id is still applied.
				if (sessionId != null) {
					try {
						// 防止会话id重复
						if (findWaterBySessionId(sessionId) != null) {
							ToastUtils.show(ComPosFaceRefundActivity.this, "交易会话ID重复");
							finish(Activity.RESULT_CANCELED);
							return;
						}
					} catch (Exception e) {
					}
					pubBean.setSessionId(sessionId);
				}
			}
		});
		addStep(new Runnable() {
			@Override
			public void run() {
				if (amount != null) {
					// The amt extra must be a decimal integer string; Long.valueOf throws
					// NumberFormatException otherwise.
					pubBean.setAmount(Long.valueOf(amount));
				} else {
					AmountBean amountBean = new AmountBean();
					Intent intent = new Intent(ComPosFaceRefundActivity.this, InputAmountActivity.class);
					intent.putExtra("AMOUNTBEAN", amountBean);
					// The entered amount arrives in onActivityResult under RESCODE_INPUT_AMOUNT.
					startActivity(intent, RESCODE_INPUT_AMOUNT);
				}
			}
		});

		//===== 原交易参考号
		addStep(new Runnable() {
			@Override
			public void run() {
				if (orgRefNo != null) {
					pubBean.setOldRefnum(orgRefNo);
				} else {
					// The prompt is titled as a face refund and asks for the original transaction
					// reference number.
					TextMsgBean textMsgBean = new TextMsgBean("刷脸退货", "请输入原交易参考号", false);
					Intent intent = new Intent(ComPosFaceRefundActivity.this, InputTextActivity.class);
					intent.putExtra("TEXTMSGBEAN", textMsgBean);
					startActivity(intent, RESCODE_INPUT_REFNO);
				}
			}
		});

		//===== 写流水
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					// The invoice number is assigned before the record is built, so
					// findWaterByInvoice can reload the stored row. Any exception here, or a
					// missing row, leaves water null and ends the flow.
					addInvoiceNo();
					LoggerUtils.d("addwater");
					water = getWater(pubBean);
					addWater(water);
					water = findWaterByInvoice(pubBean.getInvoice());
				} catch (Exception e) {
					e.printStackTrace();
					water = null;
				}
				if (water == null) {
					ToastUtils.show(ComPosFaceRefundActivity.this, "写流水失败");
					pubBean.setField44("写流水失败");
					finish(Activity.RESULT_CANCELED);
				}
			}
		});
		//===== 写流水 END

		//===== 请求对方提交数据
		addStep(new Runnable() {
			@Override
			public void run() {

				misBean.setTimeOut(180);
				misBean.clearCont();
				JSONObject obj = new JSONObject();
				try {
					// Request fields are transId "11", the session id, the amount as formatted by
					// getAmountField, and the original reference number.
					obj.put("transId", "11");
					obj.put("sessionId", pubBean.getSessionId());
					obj.put("amt", pubBean.getAmountField());
					obj.put("orgRefNo", pubBean.getOldRefnum());
				} catch (Exception e) {
				}
				misBean.addData(obj.toString());
				Intent intent = new Intent(ComPosFaceRefundActivity.this, ComPosBluetoothCtlActivity.class);
				intent.putExtra("MISBEAN", misBean);
				startActivity(intent, RESCODE_MIS_COMM);
			}
		});
		//===== 请求对方提交数据 END

		//===== 解析响应报文
		addStep(new Runnable() {
			@Override
			public void run() {
				unPackRsp();
			}
		});
		//===== 解析响应报文 END

		addStep(new Runnable() {
			@Override
			public void run() {

				try {
					LoggerUtils.d("updateWater");
					// Reply fields now in pubBean are copied onto the record loaded in the write
					// step, which is saved with status 1. Exceptions are only logged, so the
					// success toast is skipped but the flow is not finished here.
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					updateWater(water);

					ToastUtils.show(ComPosFaceRefundActivity.this, "交易成功");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}


	//====================== 重构交易 START======================


	private void unPackRsp() {

		// 解析应答报文到pubBean中
		try {
			// Each field is copied only when present, so absent ones keep earlier pubBean values.
			// All copies share one try, so a failure such as a non-numeric paytype or orgAmt stops
			// every later field from being copied.
			JSONObject rsp = new JSONObject(BytesUtils.getString(misBean.getRecvData(), "utf-8"));
			if (rsp.has("resCode")) {
				pubBean.setResCode(rsp.getString("resCode"));
			}

			if (rsp.has("resMsg")) {
				pubBean.setField44(rsp.getString("resMsg"));
			}

			if (rsp.has("merchantName")) {
				pubBean.setShopName(rsp.getString("merchantName"));
			}
			if (rsp.has("merchantID")) {
				pubBean.setShopID(rsp.getString("merchantID"));
			}
			if (rsp.has("terminalID")) {
				pubBean.setPosID(rsp.getString("terminalID"));
			}
			if (rsp.has("operID")) {
				pubBean.setCurrentOperNo(rsp.getString("operID"));
			}
			if (rsp.has("cardIssuer")) {
				pubBean.setIssuerCode(rsp.getString("cardIssuer"));
			}
			if (rsp.has("cardNo")) {
				pubBean.setPan(rsp.getString("cardNo"));
			}
			if (rsp.has("cardInputMethod")) {
				pubBean.setCardInputMode(rsp.getString("cardInputMethod"));
			}
			if (rsp.has("expDate")) {
				pubBean.setExpDate(rsp.getString("expDate"));
			}
			if (rsp.has("transName")) {
				pubBean.setTransName(rsp.getString("transName"));
			}
			if (rsp.has("batchNo")) {
				pubBean.setBatchNo(rsp.getString("batchNo"));
			}
			if (rsp.has("traceNo")) {
				pubBean.setTraceNo(rsp.getString("traceNo"));
			}
			if (rsp.has("checkNo")) {
				// checkNo overwrites the invoice number that addInvoiceNo assigned locally.
				pubBean.setInvoice(rsp.getString("checkNo"));
			}
			if (rsp.has("refNo")) {
				pubBean.setSystemRefNum(rsp.getString("refNo"));
			}
			if (rsp.has("authCode")) {
				pubBean.setAuthCode(rsp.getString("authCode"));
			}
			if (rsp.has("transDate")) {
				pubBean.setDate(rsp.getString("transDate"));
			}
			if (rsp.has("transTime")) {
				pubBean.setTime(rsp.getString("transTime"));
			}
			if (rsp.has("amt")) {
				// The amount from the reply replaces the requested one, passed to the String
				// overload of setAmount.
				pubBean.setAmount(rsp.getString("amt"));
			}
			if (rsp.has("orderNo")) {
				pubBean.setCodeOrderNo(rsp.getString("orderNo"));
			}
			if (rsp.has("paytype")) {
				pubBean.setPayType(rsp.getInt("paytype"));
			}
			if (rsp.has("orgTraceNo")) {
				pubBean.setOldTrace(rsp.getString("orgTraceNo"));
			}
			if (rsp.has("orgRefNo")) {
				pubBean.setOldRefnum(rsp.getString("orgRefNo"));
			}
			if (rsp.has("refundOrderNo")) {
				pubBean.setCodeRefundOrderNo(rsp.getString("refundOrderNo"));
			}
			if (rsp.has("orgAmt")) {
				pubBean.setOldAmount(rsp.getLong("orgAmt"));
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		// END 解析应答报文到pubBean中

		if (!"00".equals(pubBean.getResCode())) {
			// Any resCode other than "00", including none at all, shows the code and message and
			// finishes cancelled; success is announced only by the final step, after the record is
			// updated.
			ToastUtils.show(ComPosFaceRefundActivity.this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
			finish(Activity.RESULT_CANCELED);
		}
	}

	//====================== 重构交易 END======================


	//====================== Activity跳转 START======================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESCODE_INPUT_AMOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
				// With RESULT_OK but no AmountBean extra, the amount is left unset and the flow is
				// not cancelled.
				if (amountBean != null) {
					pubBean.setAmount(amountBean.getAmount());
				}
			} else {
				// Any non-OK result, here and in the two branches below, ends the refund as a user
				// cancel, with that text stored through setField44.
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_INPUT_REFNO) {
			if (resultCode == Activity.RESULT_OK) {
				TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
				if (textMsgBean != null) {
					// Likewise, a missing TextMsgBean leaves the original reference number unset.
					pubBean.setOldRefnum(textMsgBean.getContent());
				}
			} else {
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_MIS_COMM) {
			if (resultCode == Activity.RESULT_OK) {
				// The returned MisBean replaces the one sent, giving unPackRsp the received data;
				// null means nothing was received.
				misBean = (MisBean) data.getSerializableExtra("MISBEAN");
				if (misBean == null) {// 数据接收失败
					ToastUtils.show(this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					finish(Activity.RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(Activity.RESULT_CANCELED);
			}
		}
	}
	//====================== Activity跳转 END======================

}
