/*
 * Runs a key-download exchange with a paired device. It builds a JSON request, hands it to
 * ComPosBluetoothCtlActivity and reports the result code in the reply. addTxnSteps registers three
 * steps, and each depends on the one before: the second uses the MisBean created by the first, and
 * the third reads the MisBean that onActivityResult stores from the Bluetooth activity's result.
 * The reply is parsed as UTF-8 JSON into pubBean, and only resCode "00" counts as success.
 */
package com.braletec.cashier.activity.trans.compos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.MisBean;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import org.json.JSONObject;

/**
 * 下载KEK
 *
 */
public class ComPosDownloadKekActivity extends TransBaseActivity {

	private String TAG = "ComPosDownloadKek";
	private static int RESCODE_INPUT_AMOUNT = 1;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_PRINT_ELECINVOCE = 6;

	private MisBean misBean;
	/**
	 * Request code for the Bluetooth exchange; onActivityResult matches on it, so it must stay
	 * distinct from any other request code used here.
	 */
	private static int RESCODE_MIS_COMM = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {
			@Override
			public void run() {

				misBean = new MisBean();
				LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());

				initPubBean();// 初始化pubBean
				// The transaction type recorded for this download is LOGON.
				pubBean.setTransType(AppConstant.TransType.LOGON);//设置交易类型
			}
		});
		//===== 请求对方提交数据
		addStep(new Runnable() {
			@Override
			public void run() {

				// Timeout value of 30 for this exchange; the refund flow passes 180.
				misBean.setTimeOut(30);
				misBean.clearCont();
				JSONObject obj = new JSONObject();
				try {
					// The request carries only the transaction id "DK" and pubBean's session id.
					obj.put("transId", "DK");
					obj.put("sessionId", pubBean.getSessionId());
				} catch (Exception e) {
				}
				misBean.addData(obj.toString());
				Intent intent = new Intent(ComPosDownloadKekActivity.this, ComPosBluetoothCtlActivity.class);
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
	}


	//====================== 重构交易 START======================


	/**
	 * 解析应答报文
	 */
	private void unPackRsp() {

		// 解析应答报文到pubBean中
		try {
			// misBean here is the copy returned by the Bluetooth activity; if its data is not
			// valid JSON, the exception is only logged and pubBean keeps its earlier resCode.
			JSONObject rsp = new JSONObject(BytesUtils.getString(misBean.getRecvData(),
					"utf-8"));
			if (rsp.has("resCode")) {
				pubBean.setResCode(rsp.getString("resCode"));
			}

			if (rsp.has("resMsg")) {
				pubBean.setField44(rsp.getString("resMsg"));
			}
		} catch (Exception e) {
			e.printStackTrace();

		}

		// Only "00" is success: a missing resCode stays null, "00".equals(null) is false, so the
		// toast shows the code and message and the activity finishes cancelled.
		if (!"00".equals(pubBean.getResCode())) {
			ToastUtils.show(ComPosDownloadKekActivity.this, "交易失败：" + pubBean.getResCode() + "-" + pubBean.getField44());
			finish(Activity.RESULT_CANCELED);
		} else {
			ToastUtils.show(ComPosDownloadKekActivity.this, "交易成功");
		}
	}

	//====================== 重构交易 END======================


	//====================== Activity跳转 START======================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESCODE_MIS_COMM) {
			if (resultCode == Activity.RESULT_OK) {
				// Replacing misBean with the returned copy is what lets unPackRsp see the received
				// data; a null extra is treated as a receive failure.
				misBean = (MisBean) data.getSerializableExtra("MISBEAN");
				if (misBean == null) {// 数据接收失败
					ToastUtils.show(this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					finish(Activity.RESULT_CANCELED);
				}
			} else {
				// Any result other than RESULT_OK is reported as a user cancel.
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(Activity.RESULT_CANCELED);
			}
		}
	}
	//====================== Activity跳转 END======================

}
