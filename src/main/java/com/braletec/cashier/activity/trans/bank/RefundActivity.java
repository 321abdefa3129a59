/*
 * Runs a bank-card refund as an ordered list of steps that share pubBean and a stored Water
 * record. The steps purge old records and check capacity and session uniqueness. They then take
 * the amount and original reference number from the intent or from input screens, and save a
 * pending record. Next they call the external acquiring app, and after a "00" reply they mark the
 * record done, print it and either forward it or flag it as sent. onActivityResult fills pubBean
 * from each screen's result or cancels the whole refund.
 */
package com.braletec.cashier.activity.trans.bank;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

public class RefundActivity extends TransBaseActivity {

	/**
	 * Left at the default of 0, while the other request codes are 1 to 4, so every
	 * onActivityResult branch is distinct.
	 */
	private static int RESCODE_INPUT_AMOUNT;
	private static int RESCODE_INPUT_REFNO = 1;
	private static int RESCODE_TRANS_DOING = 2;
	private static int RESCODE_PRINT_WATER = 3;
	private static int RESCODE_UPDATE_WATER = 4;

	/**
	 * amount, orgRefNo and sessionId come from the launching intent and may be null; when they are
	 * null, the matching step asks the user instead.
	 */
	private String amount;
	private String orgRefNo;
	private String sessionId;
	/**
	 * Saved in the fourth step before the bank call, then updated and flagged by the last two
	 * steps.
	 */
	private Water water;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		// The "amt" extra is later passed straight to Long.valueOf, so it must hold an integer
		// string.
		amount = getIntent().getStringExtra("amt");
		orgRefNo = getIntent().getStringExtra("orgRefNo");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("SaleVoidActivity: orgRefNo" + orgRefNo + ", amount:" + amount + ", sessionId:" + sessionId);
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {

			@Override
			public void run() {
				int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
				// The cutoff is today minus MAX_TRANS_DAYS, defaulting to 7, formatted as
				// yyyyMMdd. With the default, records older than the date seven days back are
				// deleted before counting.
				calendar.add(Calendar.DAY_OF_MONTH, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
				WaterDb.deleteByDate(format.format(calendar.getTime()));
				// If MAX_TRANS_COUNT is 500 and 500 records remain after the purge, the refund is
				// refused until settlement.
				if (maxTransCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(RefundActivity.this, "交易流水已满，请先结算");
					finish(RESULT_CANCELED);
					return;
				}
				initPubBean();
				pubBean.setTransType(AppConstant.TransType.REFUND);
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
				if (sessionId != null) {
					try {
						// A session ID already present in a stored record means a repeat request,
						// so the refund is cancelled.
						if (findWaterBySessionId(sessionId) != null) {
							ToastUtils.show(RefundActivity.this, "交易会话ID重复");
							finish(RESULT_CANCELED);
							return;
						}
					} catch (Exception e) {

					}
					// This is reached even if the lookup throws, because that exception is
					// swallowed.
					pubBean.setSessionId(sessionId);
				}
			}
		});
		addStep(new Runnable() {

			@Override
			public void run() {
				// When amt is given, no input screen opens and the amount is set directly.
				if (amount != null) {
					pubBean.setAmount(Long.valueOf(amount));
				} else {
					AmountBean bean = new AmountBean();
					Intent intent = new Intent(RefundActivity.this, InputAmountActivity.class);
					intent.putExtra("AMOUNTBEAN", bean);
					startActivity(intent, RESCODE_INPUT_AMOUNT);
				}
			}
		});
		addStep(new Runnable() {

			@Override
			public void run() {
				// The original reference number is taken from the intent, or the user is prompted
				// for it.
				if (orgRefNo != null) {
					pubBean.setOldRefnum(orgRefNo);
				} else {
					TextMsgBean bean = new TextMsgBean("退货", "请输入原交易参考号", false);
					Intent intent = new Intent(RefundActivity.this, InputTextActivity.class);
					intent.putExtra("TEXTMSGBEAN", bean);
					startActivity(intent, RESCODE_INPUT_REFNO);
				}
			}
		});
		addStep(new Runnable() {

			@Override
			public void run() {
				try {
					// The invoice number is assigned before the record is built, because the
					// record is re-read by that invoice number right after the insert.
					addInvoiceNo();
					LoggerUtils.d("addwater");
					water = getWater(pubBean);
					addWater(water);
					water = findWaterByInvoice(pubBean.getInvoice());
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show(RefundActivity.this, "交易流水保存失败");
					// If saving fails, the refund ends before the external app is ever called.
					finish(RESULT_CANCELED);
					return;
				}
			}
		});
		addStep(new Runnable() {
			@Override
			public void run() {
				// The trace number is assigned just before the bank call. The session ID is sent
				// as transOrderNo, padded to 32 characters with "0".
				addTraceNo();
				ComponentName cn = new ComponentName("com.abc.sytadex.bankpay",
						"com.abc.sytadex.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农行收单应用");
				intent.putExtra("transId", "退货");
				JsonObject json = new JsonObject();
				try {
					json.addProperty("transOrderNo", StringUtils.paddingString(pubBean.getSessionId(), 32, "0", 0));
					json.addProperty("amt", pubBean.getAmountField());
					json.addProperty("orgRefNo", pubBean.getOldRefnum());
					intent.putExtra("transData", json.toString());
					LoggerUtils.i("transData:" + json.toString());
				} catch (Exception e) {

				}
				intent.setComponent(cn);
				startActivity(intent, RESCODE_TRANS_DOING);
			}
		});
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					LoggerUtils.d("updateWater");
					// This step is reached only after a "00" reply, so pubBean now holds the
					// bank's card, trace and reference fields. Status 1 marks the stored record as
					// completed.
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					updateWater(water);
					ToastUtils.show(RefundActivity.this, "交易成功");
					PrinterBean bean = new PrinterBean();
					bean.setPubBean(pubBean);
					// Print type 8 is used for this refund slip; the copy count comes from
					// print_num, defaulting to 2.
					bean.setPrintType(8);
					bean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
					Intent intent = new Intent(RefundActivity.this, PrinterActivity.class);
					intent.putExtra("PRINTERBEAN", bean);
					startActivity(intent, RESCODE_PRINT_WATER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		addStep(new Runnable() {
			@Override
			public void run() {
				// Either SendWaterToBmpActivity forwards the record using the invoice number, or
				// the record is only flagged as sent with sendFlag 1.
				if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
					Intent intent = new Intent(RefundActivity.this, SendWaterToBmpActivity.class);
					intent.putExtra("orgTraceNo", pubBean.getInvoice());
					startActivity(intent, RESCODE_UPDATE_WATER);
				} else {
					try {
						water.setSendFlag(1);
						updateWater(water);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelling the amount or reference input screen aborts the whole refund.
		if (requestCode == RESCODE_INPUT_AMOUNT) {
			if (resultCode == RESULT_OK) {
				AmountBean bean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
				if (bean != null) {
					pubBean.setAmount(bean.getAmount());
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_INPUT_REFNO) {
			if (resultCode == RESULT_OK) {
				TextMsgBean bean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
				if (bean != null) {
					pubBean.setOldRefnum(bean.getContent());
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_UPDATE_WATER) {
		} else if (requestCode == RESCODE_TRANS_DOING) {
			// The reply is handled the same way as in sign-in, but with card and transaction
			// fields.
			if (resultCode == RESULT_OK) {
				if (data != null && data.getStringExtra("transData") != null) {
					Bundle bundle = data.getExtras();
					// Every extra key in the reply is logged.
					Set<String> keys = bundle.keySet();
					for (String key : keys) {
						Log.d("data", "key=" + key);
					}
					String transData = bundle.getString("transData");
					// 处理transData数据
					JsonParser parser = new JsonParser();
					JsonObject json = (JsonObject) parser.parse(transData);
					if (json.has("resCode")) {
						pubBean.setResCode(json.get("resCode").getAsString());
						if (json.has("resMsg")) {
							pubBean.setField44(json.get("resMsg").getAsString());
						}
						// On "00", each field present is copied into pubBean, and the last step
						// saves them to the record.
						if (pubBean.getResCode().equals("00")) {
							// 处理更多的transData数据
							if (json.has("cardIssuer"))
								pubBean.setIssuerCode(json.get("cardIssuer").getAsString());
							if (json.has("cardNo"))
								pubBean.setPan(json.get("cardNo").getAsString());
							if (json.has("cardInputMethod"))
								pubBean.setCardInputMode(json.get("cardInputMethod").getAsString());
							if (json.has("expDate"))
								pubBean.setExpDate(json.get("expDate").getAsString());
							if (json.has("batchNo"))
								pubBean.setBatchNo(json.get("batchNo").getAsString());
							if (json.has("traceNo"))
								pubBean.setTraceNo(json.get("traceNo").getAsString());
							if (json.has("checkNo"))
								pubBean.setInvoice(json.get("checkNo").getAsString());
							if (json.has("refNo"))
								pubBean.setSystemRefNum(json.get("refNo").getAsString());
							if (json.has("authCode"))
								pubBean.setAuthCode(json.get("authCode").getAsString());
							if (json.has("transDate"))
								pubBean.setDate(json.get("transDate").getAsString());
							if (json.has("transTime"))
								pubBean.setTime(json.get("transTime").getAsString());
							// The amount from the bank replaces the requested amount.
							if (json.has("amt"))
								pubBean.setAmount(Long.valueOf(json.get("amt").getAsLong()));
							// Returning here skips the failure toast and cancel.
							return;
						}
					}
				} else {
					pubBean.setField44("返回交易数据有误");
				}
			} else {
				if (data != null && data.getExtras() != null) {
					Bundle bundle = data.getExtras();
					Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
					pubBean.setField44(bundle.getString("resultMsg"));
				} else {
					pubBean.setField44("交易失败");
				}
			}
			// Any failure shows field44 and cancels, leaving the pending record with its initial
			// status.
			ToastUtils.show(this, pubBean.getField44());
			finish(RESULT_CANCELED);
			return;
		}
	}

}
