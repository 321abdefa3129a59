/*
 * Runs a bank sign-in by handing it to an external acquiring app and keeping the merchant details
 * that app sends back. Two steps are queued with addStep: the first sets up the shared pubBean as
 * a LOGON, and the second starts the external app for a result. onActivityResult parses the JSON
 * reply. A "00" code saves the merchant ID, terminal ID and merchant name to both pubBean and
 * persisted parameters; other outcomes show a message and cancel.
 */
package com.braletec.cashier.activity.trans.bank;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class LoginActivity extends TransBaseActivity {

	/**
	 * Request code for the external app's reply, matched in onActivityResult.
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
				// pubBean must be initialised here, because the reply handler later writes result
				// fields into it.
				initPubBean();
				pubBean.setTransType(AppConstant.TransType.LOGON);
			}
		});
		addStep(new Runnable() {

			@Override
			public void run() {
				// An explicit component, so only that package's named activity receives the
				// intent; transId selects the sign-in operation.
				ComponentName cn = new ComponentName("com.abc.sytadex.bankpay",
						"com.abc.sytadex.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农行收单应用");
				intent.putExtra("transId", "签到");
				JsonObject json = new JsonObject();
				try {
					// Operator ID and password go in the transData extra as a JSON string, and the
					// reply comes back under the same extra name.
					json.addProperty("operID", "01");
					json.addProperty("passWord", "0000");
					intent.putExtra("transData", json.toString());
				} catch (Exception e) {

				}
				intent.setComponent(cn);
				startActivity(intent, RESCODE_TRANS_DOING);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESCODE_TRANS_DOING) {
			if (resultCode == RESULT_OK) {
				// A RESULT_OK reply without transData is treated as bad data and falls through to
				// the toast and cancel below.
				if (data != null && data.getStringExtra("transData") != null) {
					String transData = data.getExtras().getString("transData");
					// 处理transData数据
					JsonParser parser = new JsonParser();
					JsonObject json = (JsonObject) parser.parse(transData);
					if (json.has("resCode")) {
						pubBean.setResCode(json.get("resCode").getAsString());
						if (json.has("resMsg")) {
							pubBean.setField44(json.get("resMsg").getAsString());
						}
						// Only resCode "00" counts as success. A missing resCode or any other code
						// reaches the toast and finish(RESULT_CANCELED) at the end.
						if (pubBean.getResCode().equals("00")) {
							// 处理更多的transData数据
							if (json.has("merchantID")) {
								pubBean.setShopID(json.get("merchantID").getAsString());
								// Each value is also written to persisted parameters, not only to
								// the per-transaction pubBean.
								ParamsUtil.setString(AppParam.System.shopId, json.get("merchantID").getAsString());
							}
							if (json.has("terminalID")) {
								pubBean.setPosID(json.get("terminalID").getAsString());
								ParamsUtil.setString(AppParam.System.posId, json.get("terminalID").getAsString());
							}
							if (json.has("merchantName")) {
								pubBean.setShopName(json.get("merchantName").getAsString());
								ParamsUtil.setString(AppParam.System.shopName, json.get("merchantName").getAsString());
							}
							// Returning here skips the failure toast and finish(RESULT_CANCELED).
							return;
						}
					}
				} else {
					pubBean.setField44("返回交易数据有误");
				}
			} else {
				// On a non-OK result, the external app's resultMsg extra becomes the displayed
				// message, or a generic failure text if there are no extras.
				if (data != null && data.getExtras() != null) {
					Bundle bundle = data.getExtras();
					Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
					pubBean.setField44(bundle.getString("resultMsg"));
				} else {
					pubBean.setField44("交易失败");
				}
			}
			ToastUtils.show(this, pubBean.getField44());
			finish(RESULT_CANCELED);
			return;
		}
	}

}
