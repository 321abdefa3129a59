/*
 * Voids an earlier bank-card sale by handing it to an external payment app, then records, prints
 * and optionally uploads the result. The steps added through addStep share pubBean and the water
 * field, so each step depends on what the steps before it set. The first steps check log capacity
 * and session uniqueness, get the original voucher number from the caller or an input screen, and
 * save a new local log record. The next step starts the payment app, and onActivityResult copies a
 * resCode 00 reply into pubBean or shows field 44 and cancels. The last steps update both records,
 * print, and upload or flag the record.
 */
package com.braletec.cashier.activity.trans.heb;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HSaleVoidActivity extends TransBaseActivity {
	/**
	 * Request codes passed to startActivity and matched in onActivityResult to tell apart the
	 * payment app, printer, voucher input and upload screens; RESCODE_INPUT_INVOICE has no
	 * initializer, so its value is 0.
	 */
	private static int RESCODE_TRANS_DOING = 1;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_INPUT_INVOICE;
	private static int RESCODE_UPDATE_WATER = 4;
	/**
	 * Both come from the launching intent and may be null: a null orgTraceNo makes the void ask
	 * for the original voucher number, and a null sessionId skips the duplicate-session check.
	 */
	private String orgTraceNo, sessionId;
	/**
	 * The local log record for this void: created in the third step, then updated after the
	 * payment app replies and again when the upload flag is set.
	 */
	private Water water;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		orgTraceNo = getIntent().getStringExtra("orgTraceNo");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("SaleVoidActivity: orgTraceNo" + orgTraceNo + ", sessionId:" + sessionId);
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {
			@Override
			public void run() {
				// Date cutoff: MAX_TRANS_DAYS defaults to 7 and is negated, so the calendar moves
				// back seven days, and that date, formatted as yyyyMMdd, goes to
				// WaterDb.deleteByDate before the log is counted.
				int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				int max_trans_days = 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
				calendar.add(Calendar.DATE, max_trans_days);
				String delDate = sdf.format(calendar.getTime());
				WaterDb.deleteByDate(delDate);
				// Cancels when the stored count has reached the limit; with a limit of 500 and 500
				// records, 500 <= 500, so the void stops here.
				if (maxTransCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(HSaleVoidActivity.this, "交易流水已满，请先结算");
					finish(RESULT_CANCELED);
					return;
				}
				initPubBean();
				pubBean.setTransType(AppConstant.TransType.VOID);
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
				// A session id already present in the local log cancels the void; if the lookup
				// throws, the exception is swallowed and the id is still put on pubBean.
				if (sessionId != null) {
					// 查询本地
					try {
						Water sessionWater = HSaleVoidActivity.this.findWaterBySessionId(sessionId);
						if (sessionWater != null) {
							ToastUtils.show(HSaleVoidActivity.this, "交易会话ID重复");
							finish(RESULT_CANCELED);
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
				// With no original number from the caller, the input screen is opened and
				// onActivityResult stores its text as the old invoice; cancelling that screen
				// finishes this activity.
				if (orgTraceNo != null) {
					pubBean.setOldInvoice(orgTraceNo);

				} else {
					String content = "请输入原凭证号";
					TextMsgBean textMsgBean = new TextMsgBean("撤销", content, false);
					Intent intent = new Intent(HSaleVoidActivity.this, InputTextActivity.class);
					intent.putExtra("TEXTMSGBEAN", textMsgBean);
					HSaleVoidActivity.this.startActivity(intent, RESCODE_INPUT_INVOICE);
				}

			}
		});
		addStep(new Runnable() {
			@Override
			public void run() {
				// The record is built from pubBean, saved, and read back by invoice so that water
				// holds the stored row; any exception or a null read-back cancels the void before
				// the payment app is called.
				try {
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
					ToastUtils.show(HSaleVoidActivity.this, "交易流水保存失败");
					finish(RESULT_CANCELED);
				}

			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// The payment app receives the session id and the original voucher number as a
				// JSON string in transData, under the request code that onActivityResult matches.
				addTraceNo();
				ComponentName component = new ComponentName("com.abc.hebei.bankpay",
						"com.abc.hebei.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农业银行");
				intent.putExtra("transId", "撤销");
				JsonObject orderInfo = new JsonObject();
				try {
					orderInfo.addProperty("sessionId", pubBean.getSessionId());
					orderInfo.addProperty("orgTraceNo", pubBean.getOldInvoice());
					intent.putExtra("transData", orderInfo.toString());
				} catch (Exception e) {
				}
				intent.setComponent(component);
				HSaleVoidActivity.this.startActivity(intent, RESCODE_TRANS_DOING);
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					LoggerUtils.d("updateWater");

					// The void record is marked status 1 and the original sale, found by its
					// voucher number, status 2; if the original is missing or its update throws,
					// the exception is caught and the success toast and printing still go ahead.
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					updateWater(water);
					try {
						Water orgWater = findWaterByInvoice(pubBean.getOldInvoice());
						orgWater.setStatus(2);
						updateWater(orgWater);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ToastUtils.show(HSaleVoidActivity.this, "交易成功");
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					// The copy count defaults to 2 when print_num is unset.
					printerBean.setPrintType(8);
					printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
					Intent printIntent = new Intent(HSaleVoidActivity.this, PrinterActivity.class);
					printIntent.putExtra("PRINTERBEAN", printerBean);
					HSaleVoidActivity.this.startActivity(printIntent, RESCODE_PRINT_WATER);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// When upload is enabled, SendWaterToBmpActivity gets the void's invoice, which a
				// checkNo in the reply may have replaced, and its result branch does nothing;
				// otherwise the record gets sendFlag 1.
				if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
					Intent sendIntent = new Intent(HSaleVoidActivity.this, SendWaterToBmpActivity.class);
					sendIntent.putExtra("orgTraceNo", pubBean.getInvoice());
					HSaleVoidActivity.this.startActivity(sendIntent, RESCODE_UPDATE_WATER);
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
		// Voucher input result: OK with a bean sets the old invoice, OK without a bean leaves it
		// unset, and any other result cancels.
		if (requestCode == RESCODE_INPUT_INVOICE) {
			if (resultCode == RESULT_OK) {
				TextMsgBean textMsgBean = (TextMsgBean) data
						.getSerializableExtra("TEXTMSGBEAN");
				if (textMsgBean != null) {
					pubBean.setOldInvoice(textMsgBean.getContent());
				}
			} else {
				ToastUtils.show(HSaleVoidActivity.this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_TRANS_DOING) {
			if (resultCode == RESULT_OK) {
				// Only resCode 00 returns early with the reply copied into pubBean; a different
				// code, a missing resCode, missing transData or a non-OK result all fall through
				// to the field 44 toast and a cancelled finish.
				if (data != null && data.getStringExtra("transData") != null) {

					Bundle b = data.getExtras(); // data为B中回传的Intent
					for (String ss : b.keySet()) {
						Log.d("data", ss);
					}
					String transData = b.getString("transData");
					JsonParser jsonParser = new JsonParser();// 创建json解析器
					JsonObject transObject = (JsonObject) jsonParser.parse(transData);
					if (transObject.has("resCode")) {
						pubBean.setResCode(transObject.get("resCode").getAsString());
						if (transObject.has("resMsg")) {
							pubBean.setField44(transObject.get("resMsg").getAsString());
						}
						if (pubBean.getResCode().equals("00")) {
							if (transObject.has("cardIssuer")) {
								pubBean.setIssuerCode(transObject.get("cardIssuer").getAsString());
							}
							if (transObject.has("cardNo")) {
								pubBean.setPan(transObject.get("cardNo").getAsString());
							}
							if (transObject.has("cardInputMethod")) {
								pubBean.setCardInputMode(transObject.get("cardInputMethod").getAsString());
							}
							if (transObject.has("expDate")) {
								pubBean.setExpDate(transObject.get("expDate").getAsString());
							}
							if (transObject.has("batchNo")) {
								pubBean.setBatchNo(transObject.get("batchNo").getAsString());
							}
							if (transObject.has("traceNo")) {
								pubBean.setTraceNo(transObject.get("traceNo").getAsString());
							}
							if (transObject.has("checkNo")) {
								// checkNo overwrites the invoice number assigned in the third
								// step, so the upload step sends the reply's number.
								pubBean.setInvoice(transObject.get("checkNo").getAsString());
							}
							if (transObject.has("refNo")) {
								pubBean.setSystemRefNum(transObject.get("refNo").getAsString());
							}
							if (transObject.has("authCode")) {
								pubBean.setAuthCode(transObject.get("authCode").getAsString());
							}
							if (transObject.has("transDate")) {
								pubBean.setDate(transObject.get("transDate").getAsString());
							}
							if (transObject.has("transTime")) {
								pubBean.setTime(transObject.get("transTime").getAsString());
							}
							if (transObject.has("amt")) {
								pubBean.setAmount(transObject.get("amt").getAsLong());
							}
							return;
						}
					}
				} else {
					pubBean.setField44("返回交易数据有误");
				}
			} else {
				// A non-OK result takes resultMsg from the returned extras when there are any,
				// else a fixed failure text.
				if (data != null && data.getExtras() != null) {
					Bundle b = data.getExtras(); // data为B中回传的Intent
					Log.d("resultMsg", "resultMsg =" + b.getString("resultMsg"));
					pubBean.setField44(b.getString("resultMsg"));
				} else {
					pubBean.setField44("交易失败");
				}

			}

			// If resCode was absent, field 44 keeps whatever pubBean already held, so that value
			// is what the toast shows.
			ToastUtils.show(this, pubBean.getField44());
			this.finish(RESULT_CANCELED);
		} else if (requestCode == RESCODE_UPDATE_WATER) {
		}
	}
}
