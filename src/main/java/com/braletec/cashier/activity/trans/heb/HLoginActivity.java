/*
 * Signs the terminal on with an external payment app in two steps: the first initialises pubBean
 * as a LOGON transaction, the second launches the app with fixed operator credentials in a JSON
 * transData extra. onActivityResult parses the JSON reply. On resCode "00" it stores merchant id,
 * terminal id and merchant name both in pubBean and in ParamsUtil. Any other outcome shows field
 * 44 and finishes with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.heb;

import android.app.Activity;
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

/**
 * 签到
 * 
 */
public class HLoginActivity extends TransBaseActivity {

	/**
	 * Sole request code; matched in onActivityResult for the payment app's reply.
	 */
	private static int RESCODE_TRANS_DOING = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void addTxnSteps() {
		// 第1步 ：
		addStep(new Runnable() {

			@Override
			public void run() {

				initPubBean();
				pubBean.setTransType(AppConstant.TransType.LOGON);

			}
		});

		// 第2步 ：
		addStep(new Runnable() {

			@Override
			public void run() {
				ComponentName componetName = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农业银行");
				intent.putExtra("transId", "签到");
				JsonObject jsonObj = new JsonObject();
				try {

					// Operator id and password are fixed values sent in every sign-on request.
					jsonObj.addProperty("operID", "01");
					jsonObj.addProperty("passWord", "0000");
					intent.putExtra("transData", jsonObj.toString());
				} catch (Exception e) {
				}
				intent.setComponent(componetName);
				startActivity(intent, RESCODE_TRANS_DOING);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESCODE_TRANS_DOING) {// 交易
			if (resultCode == RESULT_OK) {
				if (data != null && data.getStringExtra("transData") != null) {
					Bundle b = data.getExtras();
					String transDataStr = b.getString("transData");
					JsonParser parser = new JsonParser();
					JsonObject transObject = (JsonObject) parser.parse(transDataStr);
					if (transObject.has("resCode")) {
						String resCode = transObject.get("resCode").getAsString();
						pubBean.setResCode(resCode);

						if (transObject.has("resMsg")) {
							pubBean.setField44(transObject.get("resMsg").getAsString());
						}

						// Only "00" is success. Another code leaves resMsg (if present) in field
						// 44, which the toast below then shows.
						if (pubBean.getResCode().equals("00")) {

							// Each identifier is written to ParamsUtil as well as pubBean, so it
							// persists beyond this screen. Absent keys leave the stored value
							// unchanged.
							if (transObject.has("merchantID")) {
								pubBean.setShopID(transObject.get("merchantID").getAsString());
								ParamsUtil.setString(AppParam.System.shopId, transObject.get("merchantID").getAsString());
							}

							if (transObject.has("terminalID")) {
								pubBean.setPosID(transObject.get("terminalID").getAsString());
								ParamsUtil.setString(AppParam.System.posId, transObject.get("terminalID").getAsString());
							}

							if (transObject.has("merchantName")) {
								pubBean.setShopName(transObject.get("merchantName").getAsString());
								ParamsUtil.setString(AppParam.System.shopName, transObject.get("merchantName").getAsString());
							}
							return;
						}
					}
				} else {
					pubBean.setField44("返回交易数据有误");
				}
			} else {
				// A non-OK result uses the app's resultMsg extra as the message, or a generic
				// failure text when no extras came back.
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

		}

	}
}
