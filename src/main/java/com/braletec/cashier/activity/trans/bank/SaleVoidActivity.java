/*
 * Runs a void of an earlier bank-card sale as a chain of steps registered with the base activity.
 * It prunes old records, refuses when the store is full or the session ID repeats, inserts an
 * initial record, then launches an external payment app by explicit component. The original
 * invoice number comes from the intent or a text input screen and is sent to the app as
 * orgTraceNo. onActivityResult parses the app's JSON reply into pubBean and cancels on anything
 * but code 00. On success the new record is marked status 1 and the original record status 2, and
 * a receipt is printed before the record is sent on or flagged as sent.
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
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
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

/**
 * 消费撤销--银行Pos
 *
 */
public class SaleVoidActivity extends TransBaseActivity {

	/**
	 * Invoice number of the sale being voided; when it is null, it is asked for on a text input
	 * screen.
	 */
	private String orgTraceNo; //原凭证号
	private String sessionId; //商户sessionId
	/**
	 * Holds the void's own record, re-read from the database after insertion so that later steps
	 * update the stored row.
	 */
	private Water water; //交易流水
	/**
	 * Left at Java's default of 0, which is the request code the input screen's result is matched
	 * against.
	 */
	private static int RESCODE_INPUT_INVOICE;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_UPDATE_WATER = 4;
	private static int RESCODE_TRANS_DOING = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		// Either extra may be null: a null orgTraceNo triggers the input screen, and a null
		// sessionId skips the duplicate check.
		orgTraceNo = getIntent().getStringExtra("orgTraceNo");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("SaleVoidActivity: orgTraceNo" + orgTraceNo + ", sessionId:" + sessionId);
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() { // 检查交易流水
			@Override
			public void run() {

				// 流水达上限,提示做结算
				int maxLogCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);

				// 删除超过保存天数的交易
				Calendar c = Calendar.getInstance();
				// Records older than maxTransDays before today (default 7) are deleted first,
				// using a yyyyMMdd cutoff string, so only retained records count toward the limit
				// checked next.
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
				int maxTransDays = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
				c.add(Calendar.DATE, - maxTransDays);// 日期减 maxTransDays 天
				WaterDb.deleteByDate(dayFormat.format(c.getTime()));

				// For example, a maximum of 500 with 500 stored records cancels the void.
				if (maxLogCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(SaleVoidActivity.this, "交易流水已满，请先结算");
					finish(Activity.RESULT_CANCELED);
					return;
				}

				// The transaction type is VOID while the pay type stays bank card. pubBean must
				// exist before later steps and the result callback use it.
				initPubBean(); // 初始化 PubBean
				pubBean.setTransType(AppConstant.TransType.VOID);
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD); // 银行消费

				// 判断会话ID是否重复
				if (sessionId != null) {
					// A repeated session ID cancels the void. An exception from the lookup is
					// ignored, and the ID is still stored.
					try {
						Water water = findWaterBySessionId(sessionId);
						if (water != null) {
							//订单已存在
							ToastUtils.show(SaleVoidActivity.this,"交易会话ID重复");
							finish(Activity.RESULT_CANCELED);
							return;
						}
					}catch (Exception e){

					}
					pubBean.setSessionId(sessionId);

				}
			}
		});
		addStep(new Runnable() { // 获取原凭证号

			@Override
			public void run() {
				// The original record is not looked up here; it is looked up only after the void
				// succeeds. A typed value arrives through onActivityResult instead.
				if (orgTraceNo != null)
					pubBean.setOldInvoice(orgTraceNo);
				else {
					TextMsgBean textMsgBean = new TextMsgBean("撤销", "请输入原凭证号", false);
					Intent intent = new Intent(SaleVoidActivity.this,
							InputTextActivity.class);
					intent.putExtra("TEXTMSGBEAN", textMsgBean);
					startActivity(intent, RESCODE_INPUT_INVOICE);
				}
			}
		});
		addStep(new Runnable() {

			@Override
			public void run() {
				try {
					// 获取凭证号
					TransBaseActivity.addInvoiceNo();

					LoggerUtils.d("addwater");

					water = getWater(pubBean);
					addWater(water); // 插入一条初始交易流水
					water = findWaterByInvoice(pubBean.getInvoice());

				} catch (Exception e) {
					e.printStackTrace();
					finish(RESULT_CANCELED);
				}
			}
		});

		addStep(new Runnable() {                      //插件启动段

			@Override
			public void run() {

				addTraceNo();                                    //添加交易网络凭证号

				// Launches the same external payment app as the sale, but with transId set to the
				// void kind and with the original invoice sent as orgTraceNo.
				ComponentName cn = new ComponentName("com.abc.sytadex.bankpay",
						"com.abc.sytadex.bankpay.ui.MainActivity");

				Intent intent = new Intent();
				intent.putExtra("appName", "农行收单应用");
				intent.putExtra("transId", "撤销");
				JsonObject jsonObject = new JsonObject();
				try {
					// If building the JSON throws, transData is left out of the intent and the app
					// is still started.
					jsonObject.addProperty("transOrderNo",StringUtils.paddingString(pubBean.getSessionId(),32,"0",0));
					jsonObject.addProperty("orgTraceNo",pubBean.getOldInvoice());
					intent.putExtra("transData", jsonObject.toString());
					LoggerUtils.i("transData:" + jsonObject.toString());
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
					// 更新交易流水
					pubBeanToWater(water, pubBean);
					// Status 1 marks the void record itself; the original sale is then marked 2.
					water.setStatus(1); // 成功并打印
					updateWater(water); // 更新流水

					// 更新原交易流水
					try {
						// This nested try means a failure to look up or update the original record
						// does not stop the success toast and printing.
						Water oldWater = findWaterByInvoice(pubBean.getOldInvoice());
						oldWater.setStatus(2); // 已撤销
						updateWater(oldWater); // 更新流水
					} catch (Exception e) {
						e.printStackTrace();
					}

					ToastUtils.show(SaleVoidActivity.this, "交易成功");

					// 打印
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					printerBean.setPrintType(8);
					printerBean.setPrintNum(ParamsUtil.getInt(
							AppParam.System.print_num, 2)); // 设置打印联数
					Intent intent = new Intent(SaleVoidActivity.this,
							PrinterActivity.class);
					intent.putExtra("PRINTERBEAN", printerBean);
					startActivity(intent, RESCODE_PRINT_WATER);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		addStep(new Runnable() {

			@Override
			public void run() {
				// When sending to the remote service is off, the void record's send flag is set to
				// 1 locally instead.
				if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
					Intent intent = new Intent(SaleVoidActivity.this,
							SendWaterToBmpActivity.class);
					intent.putExtra("orgTraceNo",
							pubBean.getInvoice());
					startActivity(intent, RESCODE_UPDATE_WATER);
				}else {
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
		// 获取输入的原凭证号
		if (requestCode == RESCODE_INPUT_INVOICE) {
			// A cancelled input screen ends the void. A missing TextMsgBean leaves the original
			// invoice unset.
			if (resultCode == Activity.RESULT_OK) {
				TextMsgBean textMsgBean = (TextMsgBean) data
						.getSerializableExtra("TEXTMSGBEAN");
				if (textMsgBean != null) {
					pubBean.setOldInvoice(textMsgBean.getContent());
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(Activity.RESULT_CANCELED);
			}

		} else if (requestCode == RESCODE_TRANS_DOING) {

			if (resultCode == Activity.RESULT_OK) {

				// Unlike the sale, transData is read from the extras bundle, and every key is
				// logged first.
				if (data != null && data.getExtras() != null) {

					Bundle bundle = data.getExtras();
					for (String key : bundle.keySet()) {
						Log.d("data", "key=" + key);
					}

					String transResult = bundle.getString("transData");
					// A missing transData sets the error message and parses "{}", which has no
					// resCode, so control falls through to the toast and cancel below.
					if (transResult == null) {
						pubBean.setField44("返回交易数据有误");
						transResult = "{}";
					}

					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = (JsonObject) jsonParser.parse(transResult);
					if (jsonObject.has("resCode")) {
						pubBean.setResCode(jsonObject.get("resCode").getAsString()); //设置resCode
						if (jsonObject.has("resMsg")) {
							pubBean.setField44(jsonObject.get("resMsg").getAsString());
						}
						// Only code 00 returns early, after copying each present key into pubBean.
						// Absent keys keep earlier values, and checkNo replaces the void's invoice
						// number.
						if (pubBean.getResCode().equals("00")) {
							if (jsonObject.has("cardIssuer"))
								pubBean.setIssuerCode(jsonObject.get("cardIssuer").getAsString());
							if (jsonObject.has("cardNo"))
								pubBean.setPan(jsonObject.get("cardNo").getAsString());
							if (jsonObject.has("cardInputMethod"))
								pubBean.setCardInputMode(jsonObject.get("cardInputMethod").getAsString());
							if (jsonObject.has("expDate"))
								pubBean.setExpDate(jsonObject.get("expDate").getAsString());
							if (jsonObject.has("batchNo"))
								pubBean.setBatchNo(jsonObject.get("batchNo").getAsString());
							if (jsonObject.has("traceNo"))
								pubBean.setTraceNo(jsonObject.get("traceNo").getAsString());
							if (jsonObject.has("checkNo"))
								pubBean.setInvoice(jsonObject.get("checkNo").getAsString());
							if (jsonObject.has("refNo"))
								pubBean.setSystemRefNum(jsonObject.get("refNo").getAsString());
							if (jsonObject.has("authCode"))
								pubBean.setAuthCode(jsonObject.get("authCode").getAsString());
							if (jsonObject.has("transDate"))
								pubBean.setDate(jsonObject.get("transDate").getAsString());
							if (jsonObject.has("transTime"))
								pubBean.setTime(jsonObject.get("transTime").getAsString());
							if (jsonObject.has("amt"))
								pubBean.setAmount(jsonObject.get("amt").getAsLong());
							return;
						}
					}
				} else {
					pubBean.setField44("返回交易数据有误");
				}
			} else {

				// On a non-OK result, the app's resultMsg extra becomes the message, or a generic
				// failure text when no extras came back.
				if (data != null && data.getExtras() != null){
					Bundle bundle = data.getExtras();
					Log.d("resultMsg", "resultMsg =" + bundle.getString("resultMsg"));
					pubBean.setField44(bundle.getString("resultMsg"));
				}else {
					pubBean.setField44("交易失败");
				}

			}

			ToastUtils.show(SaleVoidActivity.this, pubBean.getField44());
			finish(Activity.RESULT_CANCELED);
		}
	}

}
