/*
 * Runs a card balance inquiry by handing it to an external payment app and reading back that app's
 * JSON result. addTxnSteps registers two steps. The first refuses to start when the stored
 * transaction count has reached the configured maximum, and otherwise prepares pubBean as a
 * BALANCE transaction. The second launches the external app's main activity with request code
 * RESCODE_TRANS_DOING. onActivityResult then copies card and balance fields from the returned
 * transData JSON into pubBean, or shows a message and finishes with RESULT_CANCELED on every
 * failure path.
 */
package com.braletec.cashier.activity.trans.bank;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class BalanceActivity extends TransBaseActivity {

	/**
	 * Request code that onActivityResult matches to recognise the reply of the external payment
	 * app.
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
				int transCount = WaterDb.getWaterCount();
				// The test uses <=, so with a maximum of 500 the sale is already refused when 500
				// records are stored, and the user is told to settle first.
				if (maxTransCount <= transCount) {
					ToastUtils.show(BalanceActivity.this, "交易流水已满，请先结算");
					BalanceActivity.this.finish(RESULT_CANCELED);
					return;
				}
				// pubBean must be initialised here, before the launch step, because
				// onActivityResult writes the reply into it.
				BalanceActivity.this.initPubBean();
				BalanceActivity.this.pubBean.setTransType(AppConstant.TransType.BALANCE);
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				ComponentName componentName = new ComponentName("com.abc.sytadex.bankpay",
						"com.abc.sytadex.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农行收单应用");
				intent.putExtra("transId", "余额查询");
				intent.setComponent(componentName);
				// Uses the base class overload that takes a request code, so the reply arrives in
				// onActivityResult below.
				BalanceActivity.this.startActivity(intent, RESCODE_TRANS_DOING);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == RESCODE_TRANS_DOING) {
			if (resultCode == Activity.RESULT_OK) {
				// An OK result code is not enough: the transData extra must also be present,
				// otherwise a fixed error text is set and shown.
				if (intent != null && intent.getStringExtra("transData") != null) {
					Bundle bundle = intent.getExtras();
					String result = bundle.getString("transData");
					JsonObject json = (JsonObject) new JsonParser().parse(result);
					// resMsg is stored in field 44 before resCode is tested, so a reply other than
					// "00" shows the external app's own message in the toast.
					if (json.has("resCode")) {
						pubBean.setResCode(json.get("resCode").getAsString());
						if (json.has("resMsg")) {
							pubBean.setField44(json.get("resMsg").getAsString());
						}
						// Only "00" counts as approved; each field is copied only when its key is
						// present, so absent keys leave earlier pubBean values in place.
						if (pubBean.getResCode().equals("00")) {
							if (json.has("cardNo"))
								pubBean.setPan(json.get("cardNo").getAsString());
							if (json.has("cardInputMethod"))
								pubBean.setCardInputMode(json.get("cardInputMethod").getAsString());
							if (json.has("expDate"))
								pubBean.setExpDate(json.get("expDate").getAsString());
							if (json.has("date"))
								pubBean.setDate(json.get("date").getAsString());
							if (json.has("time"))
								pubBean.setTime(json.get("time").getAsString());
							if (json.has("balance"))
								pubBean.setBalance(json.get("balance").getAsString());
						} else {
							ToastUtils.show(this, pubBean.getField44());
							BalanceActivity.this.finish(RESULT_CANCELED);
							return;
						}
					} else {
						ToastUtils.show(this, pubBean.getField44());
						BalanceActivity.this.finish(RESULT_CANCELED);
						return;
					}
				} else {
					pubBean.setField44("返回交易数据有误");
					ToastUtils.show(this, pubBean.getField44());
					BalanceActivity.this.finish(RESULT_CANCELED);
					return;
				}
			} else {
				// On a result that is not OK, the resultMsg extra becomes the shown message when
				// extras exist; without extras a generic failure text is used.
				if (intent != null && intent.getExtras() != null) {
					Bundle bundle = intent.getExtras();
					Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
					pubBean.setField44(bundle.getString("resultMsg"));
					ToastUtils.show(this, pubBean.getField44());
					BalanceActivity.this.finish(RESULT_CANCELED);
					return;
				} else {
					pubBean.setField44("交易失败");
					ToastUtils.show(this, pubBean.getField44());
					BalanceActivity.this.finish(RESULT_CANCELED);
					return;
				}
			}

		}
	}
}
