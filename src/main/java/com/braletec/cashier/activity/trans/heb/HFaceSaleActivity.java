/*
 * Runs a face-payment sale as an ordered series of steps registered with addStep. The steps check
 * log capacity and session-id uniqueness, then launch a face-capture screen chosen by a config
 * flag. They save a record to WaterDb and send the amount, session id, face image and biometric
 * result as JSON to an external payment app. Finally they update and print the record and
 * optionally fetch an electronic invoice and push the record to BMP. onActivityResult copies each
 * child screen's result into pubBean; a failed face capture or payment shows field 44 and finishes
 * with RESULT_CANCELED. The fields carry data between steps, so face capture must fill picBase64
 * and bioResult before step 4, and step 3 must set water before steps 5 and 7.
 */
package com.braletec.cashier.activity.trans.heb;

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
import com.braletec.cashier.activity.trans.face.ReadFaceActivity;
import com.braletec.cashier.activity.trans.face.ReadFaceByMisActivity;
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

/**
 * 人脸支付
 * 
 */
public class HFaceSaleActivity extends TransBaseActivity {

	/**
	 * Request codes passed to startActivity by the steps and matched in onActivityResult to tell
	 * which child screen returned.
	 */
	private static int RESCODE_TRANS_DOING = 1;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_READ_FACE = 3;
	private static int RESCODE_PRINT_ELECINVOCE = 4;
	private static int RESCODE_UPDATE_WATER = 5;
	private static int RESCODE_INPUT_AMOUNT = 0;
	/**
	 * Kept as a string and parsed with Long.valueOf wherever it reaches pubBean, so a non-numeric
	 * value throws NumberFormatException.
	 */
	private String amount;
	private String sessionId;
	private Water water;
	private String picBase64;
	private String bioResult;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		// Either extra may be absent and stay null; the face screen can then supply both in its
		// result.
		amount = getIntent().getStringExtra("amt");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);
	}

	@Override
	protected void addTxnSteps() {
		// 第1步 ： 固定
		addStep(new Runnable() {

			@Override
			public void run() {
				// 交易流水达到上限前，请先进行结算
				int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				// The cutoff is maxTransDays days back, formatted as yyyyMMdd; with the default of
				// 7 it is the date seven days before today. The purge runs before the count check,
				// so that check sees the log after old records are removed.
				Calendar cale = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				int maxTransDays = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
				cale.add(Calendar.DATE, 0 - maxTransDays);
				WaterDb.deleteByDate(sdf.format(cale.getTime()));

				// The limit is reached when the count equals the maximum, e.g. 500 stored records
				// with a maximum of 500 cancels the sale.
				if (maxTransCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(HFaceSaleActivity.this, "交易流水已满，请先结算");
					finish(Activity.RESULT_CANCELED);
					return;
				}
				initPubBean();
				pubBean.setTransType(AppConstant.TransType.FACE_SALE);
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);

				// The duplicate check runs only when the caller passed a session id. If the lookup
				// throws, the id is still accepted.
				if (sessionId != null) {
					// 判断交易流水中是否有该条交易
					try {
						if (findWaterBySessionId(sessionId) != null) {
							ToastUtils.show(HFaceSaleActivity.this, "交易会话ID重复");
							finish(Activity.RESULT_CANCELED);
							return;
						}
					} catch (Exception e) {

					}
					pubBean.setSessionId(sessionId);
				}

			}
		});

		// 第2步 ： 读取人脸
		addStep(new Runnable() {

			@Override
			public void run() {
				Intent intent;
				// The isMisBio flag picks which capture screen runs. Both receive the same extras.
				if (ParamsUtil.getBoolean(AppParam.System.isMisBio, false) == true) {
					intent = new Intent(HFaceSaleActivity.this, ReadFaceByMisActivity.class);
				} else {
					intent = new Intent(HFaceSaleActivity.this, ReadFaceActivity.class);
				}
				if (amount != null) {
					pubBean.setAmount(Long.valueOf(amount));
					intent.putExtra("amt", amount);
				}
				if (sessionId != null) {
					pubBean.setSessionId(sessionId);
					intent.putExtra("sessionId", sessionId);
				}
				// The result comes back under RESCODE_READ_FACE, where the returned sessionId and
				// amt replace the values set here.
				startActivity(intent, RESCODE_READ_FACE);

			}
		});

		// 第3步 ： 保存到水流数据库
		addStep(new Runnable() {

			@Override
			public void run() {
				try {
					// The invoice number is assigned before the record is built. The record is
					// then re-read by that invoice, so water holds the stored row. A null result
					// or any exception cancels the sale.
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
					ToastUtils.show(HFaceSaleActivity.this, "交易流水保存失败");
					finish(Activity.RESULT_CANCELED);
				}
			}
		});

		// 第4步： 调用人脸支付App完成支付
		addStep(new Runnable() {

			@Override
			public void run() {
				addTraceNo();
				ComponentName componetName = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农业银行");
				intent.putExtra("transId", "人脸支付");
				// The payment request travels as one JSON string in the transData extra, holding
				// the session id, the formatted amount, and the face image and biometric result
				// from step 2.
				JsonObject jsonObj = new JsonObject();
				try {

					jsonObj.addProperty("sessionId", pubBean.getSessionId());
					jsonObj.addProperty("amt", pubBean.getAmountField());
					jsonObj.addProperty("picBase64", picBase64);
					jsonObj.addProperty("bioResult", bioResult);
					intent.putExtra("transData", jsonObj.toString());
				} catch (Exception e) {
				}
				intent.setComponent(componetName);
				// The reply is parsed under RESCODE_TRANS_DOING, which overwrites pubBean with the
				// card and trace data the payment app returns.
				startActivity(intent, RESCODE_TRANS_DOING);
			}
		});

		// 第5步： 更新water
		addStep(new Runnable() {

			@Override
			public void run() {
				try {
					LoggerUtils.d("updateWater");
					// Copies the payment app's results into the saved record and stores it with
					// status 1. A failure here is only logged, so printing still runs.
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					updateWater(water);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					ToastUtils.show(HFaceSaleActivity.this, "交易成功");

					// 打印支付成功明细
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					printerBean.setPrintType(8);
					// The number of printed copies defaults to 2 when the parameter is unset.
					printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));

					Intent intent = new Intent(HFaceSaleActivity.this, PrinterActivity.class);
					intent.putExtra("PRINTERBEAN", printerBean);
					startActivity(intent, RESCODE_PRINT_WATER);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// 第6步： 获取电子发票

		addStep(new Runnable() {

			@Override
			public void run() {

				// With the flag off this step starts nothing.
				if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false) == true) {
					Intent intent = new Intent(HFaceSaleActivity.this, GetElecInvoiceActivity.class);
					intent.putExtra("orgTraceNo", pubBean.getInvoice());
					startActivity(intent, RESCODE_PRINT_ELECINVOCE);
				}

			}
		});

		// 第7步： 推送流水到BMP平台
		addStep(new Runnable() {

			@Override
			public void run() {
				// When BMP pushing is disabled, the record's send flag is set to 1 locally
				// instead.
				if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false) == true) {
					Intent intent = new Intent(HFaceSaleActivity.this, SendWaterToBmpActivity.class);
					intent.putExtra("orgTraceNo", pubBean.getInvoice());
					startActivity(intent, RESCODE_UPDATE_WATER);
				} else
					try {
						water.setSendFlag(1);
						updateWater(water);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESCODE_INPUT_AMOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
				if (amountBean != null) {
					pubBean.setAmount(amountBean.getAmount());
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_READ_FACE) {// 读取人脸
			// A capture result counts only when amount, picBase64 and bioResult are all non-empty;
			// then the handler returns and the step flow goes on. For example, if picBase64 is
			// missing, field 44 becomes the cancel message and the code below shows it and
			// cancels.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.hasExtra("sessionId")) {
						String sessionId = data.getStringExtra("sessionId");
						this.sessionId = sessionId;
						pubBean.setSessionId(sessionId);
					}
					if (data.hasExtra("amt")) {
						amount = data.getStringExtra("amt");
						pubBean.setAmount(Long.valueOf(amount));
						Log.d(TAG, "amt:" + amount);
					}
					if (data.hasExtra("picBase64")) {
						picBase64 = data.getStringExtra("picBase64");
						// 人脸图片属于敏感数据，不写入日志
						Log.d(TAG, "picBase64 received");
					}
					if (data.hasExtra("bioResult")) {
						bioResult = data.getStringExtra("bioResult");
						// 生物识别结果属于敏感数据，不写入日志
						Log.d(TAG, "bioResult received");
					}

					if (StringUtils.isEmpty(amount) || StringUtils.isEmpty(picBase64) || StringUtils.isEmpty(bioResult))
						pubBean.setField44("交易取消");
					else
						return;
				} else {
					pubBean.setField44("返回数据有误");
				}
			} else {
				pubBean.setField44("交易失败");
			}
			ToastUtils.show(this, pubBean.getField44());
			finish(Activity.RESULT_CANCELED);

		} else if (requestCode == RESCODE_TRANS_DOING) {// 交易
			if (resultCode == RESULT_OK) {
				if (data != null && data.getStringExtra("transData") != null) {
					Bundle b = data.getExtras();
					String transDataStr = b.getString("transData");
					JsonParser parser = new JsonParser();
					// transData must parse to a JSON object, or the cast throws
					// ClassCastException.
					JsonObject transObject = (JsonObject) parser.parse(transDataStr);
					if (transObject.has("resCode")) {
						String resCode = transObject.get("resCode").getAsString();
						pubBean.setResCode(resCode);

						if (transObject.has("resMsg")) {
							pubBean.setField44(transObject.get("resMsg").getAsString());
						}

						// Only resCode "00" is success. Any other code keeps resMsg (if sent) in
						// field 44 and falls through to the toast and cancel below. The checkNo
						// value, when present, replaces the invoice number set in step 3.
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
								// The returned amt is read as a long and overrides the amount
								// sent.
								pubBean.setAmount(transObject.get("amt").getAsLong());
							}
							return;
						}
					}
				} else {
					pubBean.setField44("返回交易数据有误");
				}
			} else {
				// On a non-OK result the payment app's resultMsg extra becomes the message shown,
				// or a generic failure text if no extras came back.
				if (data != null && data.getExtras() != null) {
					Bundle b = data.getExtras();
					Log.d("resultMsg", "resultMsg =" + b.getString("resultMsg"));

					pubBean.setField44(b.getString("resultMsg"));

				} else {
					pubBean.setField44("交易失败");
				}
			}
			ToastUtils.show(this, pubBean.getField44());
			finish(Activity.RESULT_CANCELED);

		} else if (requestCode == RESCODE_PRINT_WATER) {// 打印流水
			// 不考虑是否打印成功，继续后面的操作

		} else if (requestCode == RESCODE_PRINT_ELECINVOCE) {// 打印电子发票
			// Only a non-empty electronic invoice string is copied. A cancelled or empty result
			// leaves pubBean unchanged.
			if (resultCode == RESULT_OK) {
				if (data != null) {
					PubBean b = (PubBean) data.getSerializableExtra("PUBBEAN");
					if (b != null) {
						if (!StringUtils.isEmpty(b.getElecInvoiceStr())) {
							pubBean.setElecInvoiceStr(b.getElecInvoiceStr());
							Log.d(TAG, "getElecInvoiceStr =" + pubBean.getElecInvoiceStr());
						}
					}
				}
			}

		} else if (requestCode == RESCODE_UPDATE_WATER) {

		}

	}
}
