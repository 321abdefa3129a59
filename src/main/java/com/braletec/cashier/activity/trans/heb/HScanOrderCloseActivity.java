/*
 * Asks the external payment app to close the last order and copies the outcome into pubBean. The
 * first step passes a cutoff date MAX_TRANS_DAYS (default 7) back to WaterDb.deleteByDate, refuses
 * when the log holds MAX_TRANS_COUNT records or more, and initialises pubBean. The second step
 * starts the payment app with only appName and transId extras. onActivityResult parses the JSON
 * reply: accepted codes return without finishing, and any other outcome shows field 44 in a toast
 * and finishes with RESULT_CANCELED. No log record is written here.
 */
package com.braletec.cashier.activity.trans.heb;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HScanOrderCloseActivity extends TransBaseActivity {
	/**
	 * The only request code used here; onActivityResult matches it.
	 */
	private static int RESCODE_TRANS_DOING = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {
			@Override
			public void run() {
				int maxTransCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				int max_trans_days = 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
				calendar.add(Calendar.DATE, max_trans_days);
				String delDate = sdf.format(calendar.getTime());
				WaterDb.deleteByDate(delDate);
				// Reaching the limit shows a toast and cancels before pubBean is initialised.
				if (maxTransCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(HScanOrderCloseActivity.this, "交易流水已满，请先结算");
					finish(RESULT_CANCELED);
					return;
				}
				initPubBean();
			}

		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// No transData JSON is sent, so the payment app gets no order or session
				// identifiers from this activity.
				ComponentName component = new ComponentName("com.abc.hebei.bankpay",
						"com.abc.hebei.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农业银行");
				intent.putExtra("transId", "末笔订单关闭");
				intent.setComponent(component);
				HScanOrderCloseActivity.this.startActivity(intent, RESCODE_TRANS_DOING);
			}
		});


	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESCODE_TRANS_DOING) {
			if (resultCode == RESULT_OK) {
				if (data != null && data.getStringExtra("transData") != null) {
					Bundle b = data.getExtras(); // data为B中回传的Intent
					String transData = b.getString("transData");
					JsonParser jsonParser = new JsonParser();// 创建json解析器
					JsonObject transObject = (JsonObject) jsonParser.parse(transData);
					if (transObject.has("resCode")) {
						pubBean.setResCode(transObject.get("resCode").getAsString());
						if (transObject.has("resMsg")) {
							pubBean.setField44(transObject.get("resMsg").getAsString());
						}
						// Five codes, C0, C1, C2, V0 and 00, are all rewritten to 00, so later
						// code sees one success value; any other code leaves resMsg in field 44
						// and reaches the cancelled finish.
						if (pubBean.getResCode().equals("C0") || pubBean.getResCode().equals("C1") || pubBean.getResCode().equals("C2")
								|| pubBean.getResCode().equals("V0") || pubBean.getResCode().equals("00"))  {
							pubBean.setResCode("00");
							if (transObject.has("cardNo")) {
								pubBean.setPan(transObject.get("cardNo").getAsString());
							}
							if (transObject.has("cardInputMethod")) {
								pubBean.setCardInputMode(transObject.get("cardInputMethod").getAsString());
							}
							if (transObject.has("expDate")) {
								pubBean.setExpDate(transObject.get("expDate").getAsString());
							}
							// This reply is read with the date and time keys, where the void reads
							// transDate and transTime.
							if (transObject.has("date")) {
								pubBean.setDate(transObject.get("date").getAsString());
							}
							if (transObject.has("time")) {
								pubBean.setTime(transObject.get("time").getAsString());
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
			// Reached for every outcome except an accepted code; if resCode was absent, field 44
			// keeps the value pubBean already had.
			ToastUtils.show(this, pubBean.getField44());
			this.finish(RESULT_CANCELED);
		} 
	}
}
