/*
 * Carries out a face-payment sale through an external payment app and keeps it as a stored
 * transaction record (Water). The steps are added in this order: clean out old records, check
 * capacity and session ID, save a pending record, and launch the external app with the session ID
 * and amount. They then mark the record done and print, optionally fetch an electronic invoice,
 * and either hand the record to SendWaterToBmpActivity or flag it as sent. The water field is
 * shared by the save, update and send steps, while pubBean gathers data from the launching intent
 * and from each returned result. onActivityResult dispatches on request codes to fill pubBean, or
 * to show a message and finish cancelled.
 */
package com.braletec.cashier.activity.trans.bank;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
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

public class FaceSaleActivity extends TransBaseActivity {

	/**
	 * Request codes that onActivityResult dispatches on; each distinct value identifies which
	 * launched activity replied.
	 */
	private static int RESCODE_INPUT_AMOUNT = 0;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_READ_FACE = 3;
	private static int RESCODE_TRANS_DOING = 1;
	private static int RESCODE_PRINT_ELECINVOCE = 4;
	private static int RESCODE_UPDATE_WATER = 5;

	// 返回数据
	private String amount;
	/**
	 * sessionId and amount are read from the launching intent's "sessionId" and "amt" extras in
	 * initDataBeforeSteps.
	 */
	private String sessionId;
	private String picBase64;
	private String bioResult;
	// 操作过程中需要保存的数据
	private Water water;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		// Either extra may be null; a null sessionId just skips the duplicate check in the first
		// step.
		amount = getIntent().getStringExtra("amt");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {
			@Override
			public void run() {
				int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				// 删除无用的流水
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				// The cutoff is today minus MAX_TRANS_DAYS days (default 7), formatted as
				// yyyyMMdd; with the default, deleteByDate receives the date seven days back as
				// that eight-digit string.
				cal.add(Calendar.DATE, -1 * ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
				WaterDb.deleteByDate(sdf.format(cal.getTime()));
				// 检查数量并判断提示超过流水最大数
				int transCount = WaterDb.getWaterCount();
				// Counted after the cleanup so that freed space is taken into account; reaching
				// the maximum exactly already blocks the sale.
				if (maxTransCount <= transCount) {
					ToastUtils.show(FaceSaleActivity.this, "交易流水已满，请先结算");
					FaceSaleActivity.this.finish(RESULT_CANCELED);
					return;
				}
				FaceSaleActivity.this.initPubBean();
				FaceSaleActivity.this.pubBean.setTransType(AppConstant.TransType.FACE_SALE);

				FaceSaleActivity.this.pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);

				// 判断上送流水号是否重复
				if (sessionId != null) {
					try {
						// Any record already stored with this session ID rejects the sale; if the
						// lookup throws, the exception is ignored and the sale goes on.
						Water water = findWaterBySessionId(sessionId);
						if (water != null) {
							ToastUtils.show(FaceSaleActivity.this, "交易会话ID重复");
							FaceSaleActivity.this.finish(RESULT_CANCELED);
							return;
						}
					} catch (Exception e) {
					}
					// Kept on pubBean so the launch step can put it into the transData JSON.
					FaceSaleActivity.this.pubBean.setSessionId(sessionId);
				}
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// 交易前先保存流水
				try {
					// The invoice number is advanced before the record is built from pubBean; the
					// record is then read back by pubBean's invoice, so water holds the stored
					// copy that the later update steps modify.
					TransBaseActivity.addInvoiceNo();
					LoggerUtils.d("addwater");
					water = getWater(pubBean);
					addWater(water);
					water = findWaterByInvoice(pubBean.getInvoice());
				} catch (Exception e) {
					e.printStackTrace();
					finish(RESULT_CANCELED);
				}
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// A trace number is taken right before launch; the request JSON carries the
				// session ID and pubBean's amount field under "sessionId" and "amt".
				FaceSaleActivity.this.addTraceNo();
				ComponentName componentName = new ComponentName("com.abc.sytadex.bankpay",
						"com.abc.sytadex.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农行收单应用");
				intent.putExtra("transId", "刷脸付款");
				JsonObject jsonObject = new JsonObject();
				try {
					jsonObject.addProperty("sessionId", pubBean.getSessionId());
					jsonObject.addProperty("amt", pubBean.getAmountField());
					intent.putExtra("transData", jsonObject.toString());
				} catch (Exception e) {
				}
				intent.setComponent(componentName);
				// The reply is handled under RESCODE_TRANS_DOING; only an approved "00" reply
				// returns there without finishing the activity.
				FaceSaleActivity.this.startActivity(intent, RESCODE_TRANS_DOING);
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					LoggerUtils.d("updateWater");
					// Copies the fields filled from the payment reply into the saved record and
					// sets status 1 before updating it.
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					FaceSaleActivity.this.updateWater(water);
					ToastUtils.show(FaceSaleActivity.this, "交易成功");
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(FaceSaleActivity.this.pubBean);
					// Print type 8, with the print_num parameter as the copy count, defaulting to
					// 2 copies.
					printerBean.setPrintType(8);
					printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
					Intent intent = new Intent(FaceSaleActivity.this, PrinterActivity.class);
					intent.putExtra("PRINTERBEAN", printerBean);
					FaceSaleActivity.this.startActivity(intent, RESCODE_PRINT_WATER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// Runs only when the isElecInvoce parameter is true; the invoice number is passed
				// as orgTraceNo, and the reply is handled under RESCODE_PRINT_ELECINVOCE.
				if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
					Intent intent = new Intent(FaceSaleActivity.this, GetElecInvoiceActivity.class);
					intent.putExtra("orgTraceNo", pubBean.getInvoice());
					FaceSaleActivity.this.startActivity(intent, RESCODE_PRINT_ELECINVOCE);
				}
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// With isSendWaterToBmp on, sending is handed to SendWaterToBmpActivity; otherwise
				// the record is only marked with send flag 1 locally.
				if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
					Intent intent = new Intent(FaceSaleActivity.this, SendWaterToBmpActivity.class);
					intent.putExtra("orgTraceNo", pubBean.getInvoice());
					FaceSaleActivity.this.startActivity(intent, RESCODE_UPDATE_WATER);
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
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == RESCODE_INPUT_AMOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				AmountBean amountBean = (AmountBean) intent.getSerializableExtra("AMOUNTBEAN");
				if (amountBean != null)
					pubBean.setAmount(amountBean.getAmount());
			} else {
				// 用户取消
				ToastUtils.show(this, "用户取消");
				FaceSaleActivity.this.finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_READ_FACE) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					if (intent.hasExtra("sessionId")) {
						sessionId = intent.getStringExtra("sessionId");
						pubBean.setSessionId(sessionId);
					}
					if (intent.hasExtra("amt")) {
						amount = intent.getStringExtra("amt");
						pubBean.setAmount(Long.valueOf(amount));
						Log.d(TAG, "amt:" + amount);
					}
					if (intent.hasExtra("picBase64")) {
						picBase64 = intent.getStringExtra("picBase64");
						Log.d(TAG, "picBase64:" + (picBase64 != null ? "***" : null));
					}
					if (intent.hasExtra("bioResult")) {
						bioResult = intent.getStringExtra("bioResult");
						Log.d(TAG, "bioResult:" + bioResult);
					}
					if (StringUtils.isEmpty(amount) || StringUtils.isEmpty(picBase64) || StringUtils.isEmpty(bioResult)) {
						pubBean.setField44("交易取消");
						ToastUtils.show(this, pubBean.getField44());
						FaceSaleActivity.this.finish(RESULT_CANCELED);
					}
					return;
				} else {
					pubBean.setField44("返回数据有误");
				}
			} else {
				pubBean.setField44("交易失败");
			}
			ToastUtils.show(this, pubBean.getField44());
			FaceSaleActivity.this.finish(RESULT_CANCELED);
		} else if (requestCode == RESCODE_TRANS_DOING) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null && intent.getStringExtra("transData") != null) {
					Bundle bundle = intent.getExtras();
					String result = bundle.getString("transData");
					JsonObject json = (JsonObject) new JsonParser().parse(result);
					// When resCode is missing, control falls through to the shared toast below
					// with whatever field 44 already held.
					if (json.has("resCode")) {
						pubBean.setResCode(json.get("resCode").getAsString());
						if (json.has("resMsg")) {
							pubBean.setField44(json.get("resMsg").getAsString());
						}
						// An approved reply overwrites pubBean with the fields that are present,
						// with checkNo replacing the invoice number and amt read as a long, then
						// returns without toast or finish.
						if (pubBean.getResCode().equals("00")) {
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
							if (json.has("amt"))
								pubBean.setAmount(Long.valueOf(json.get("amt").getAsLong()));
							return;
						}
					}
				} else {
					// Reached when the result is OK but the transData extra is absent.
					pubBean.setField44("返回交易数据有误");
				}
			} else {
				if (intent != null && intent.getExtras() != null) {
					Bundle bundle = intent.getExtras();
					Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
					pubBean.setField44(bundle.getString("resultMsg"));
				} else {
					pubBean.setField44("交易失败");
				}
			}
			// Every path of this request that is not approved ends here, with the message in field
			// 44 and a cancelled finish.
			ToastUtils.show(this, pubBean.getField44());
			FaceSaleActivity.this.finish(RESULT_CANCELED);
		} else if (requestCode == RESCODE_PRINT_WATER) {
			// do nothing
		} else if (requestCode == RESCODE_PRINT_ELECINVOCE) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null) {
					// This local shadows the pubBean field; only a non-empty electronic invoice
					// string is copied across to this.pubBean.
					PubBean pubBean = (PubBean) intent.getSerializableExtra("PUBBEAN");
					if (pubBean != null) {
						if (!StringUtils.isEmpty(pubBean.getElecInvoiceStr())) {
							this.pubBean.setElecInvoiceStr(pubBean.getElecInvoiceStr());
							Log.d(TAG, "getElecInvoiceStr =" + this.pubBean.getElecInvoiceStr());
						}
					}
				}
			}
		} else if (requestCode == RESCODE_UPDATE_WATER) {
			// do nothing
		}
	}
}
