/*
 * Queries the external payment app for the outcome of an earlier transaction and writes the reply
 * back to the stored record (Water). The invoice number arrives as the orgTraceNo extra. The first
 * step loads the matching record into pubBean. The second sends the query for bank-card payments,
 * keyed by the padded session ID. The third copies the reply into the record with status 1.
 * onActivityResult fills pubBean from an approved "00" reply, or shows a message and finishes with
 * RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.bank;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Set;

public class GetTransActivity extends TransBaseActivity {

	/**
	 * Request codes for this activity; only RESCODE_TRANS_DOING has a handler in onActivityResult.
	 */
	private static int RESCODE_INPUT_INVOICE = 0;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_TRANS_DOING = 1;
	private static int RESCODE_UPDATE_WATER = 4;

	private String orgTraceNo;
	private Water water;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		orgTraceNo = getIntent().getStringExtra("orgTraceNo");
		LoggerUtils.d("SaleVoidActivity: orgTraceNo" + orgTraceNo);
		// Without orgTraceNo there is no record to look up, so the activity finishes cancelled.
		if (orgTraceNo == null) {
			GetTransActivity.this.finish(RESULT_CANCELED);
		}
	}

	@Override
	protected void addTxnSteps() {

		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					LoggerUtils.d("find water");
					// orgTraceNo is used as the invoice number. A failed lookup is logged and
					// finishes the activity.
					water = findWaterByInvoice(orgTraceNo);
					if (water == null) {
						GetTransActivity.this.finish(RESULT_CANCELED);
						return;
					}
					// pubBean takes the stored record's fields, including the pay type and session
					// ID that the next step reads.
					waterToPubBean(water, pubBean);
				} catch (Exception e) {
					e.printStackTrace();
					GetTransActivity.this.finish(RESULT_CANCELED);
				}
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				ComponentName componentName = new ComponentName("com.abc.sytadex.bankpay",
						"com.abc.sytadex.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				// Only records paid by bank card are queried; any other pay type finishes
				// cancelled.
				if (pubBean.getPayType() == AppConstant.PAYTYPE_BANKCARD) {
					intent.putExtra("appName", "农行收单应用");
					intent.putExtra("transId", "收单交易查询");
					JsonObject jsonObject = new JsonObject();
					try {
						// The session ID is padded to 32 characters with "0" to form transOrderNo;
						// an exception while building the JSON is ignored, and the intent is then
						// sent without transData.
						jsonObject.addProperty("transOrderNo",
								StringUtils.paddingString(pubBean.getSessionId(), 32, "0", 0));
						intent.putExtra("transData", jsonObject.toString());
					} catch (Exception e) {
					}
					intent.setComponent(componentName);
					GetTransActivity.this.startActivity(intent, RESCODE_TRANS_DOING);
				} else {
					GetTransActivity.this.finish(RESULT_CANCELED);
				}
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					LoggerUtils.d("updateWater");
					// Copies the reply fields from pubBean into the loaded record and sets status
					// 1 before saving it.
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					GetTransActivity.this.updateWater(water);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == RESCODE_TRANS_DOING) {
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null && intent.getStringExtra("transData") != null) {
					Bundle bundle = intent.getExtras();
					// Every returned extra key is logged before parsing.
					Set<String> keys = bundle.keySet();
					for (String key : keys) {
						Log.d("data", key);
					}
					String result = bundle.getString("transData");
					JsonObject json = (JsonObject) new JsonParser().parse(result);
					if (json.has("resCode")) {
						pubBean.setResCode(json.get("resCode").getAsString());
						if (json.has("resMsg")) {
							pubBean.setField44(json.get("resMsg").getAsString());
						}
						// An approved reply fills pubBean and returns early, leaving the activity
						// open; any other resCode falls through to the toast and cancelled finish
						// below.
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
				// On a result that is not OK, the resultMsg extra becomes the shown message when
				// extras exist; otherwise a generic failure text is used.
				if (intent != null && intent.getExtras() != null) {
					Bundle bundle = intent.getExtras();
					Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
					pubBean.setField44(bundle.getString("resultMsg"));
				} else {
					pubBean.setField44("交易失败");
				}
			}
			ToastUtils.show(this, pubBean.getField44());
			GetTransActivity.this.finish(RESULT_CANCELED);
		}
	}
}
