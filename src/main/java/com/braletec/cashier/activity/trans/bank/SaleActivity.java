/*
 * Runs a bank-card sale as a chain of steps registered with the base activity. It prunes old
 * transaction records and refuses the sale when the record store is full or the session ID already
 * exists. It takes the amount from the intent or an input screen, inserts an initial record, then
 * hands the sale to an external payment app started by explicit component. onActivityResult copies
 * the app's JSON reply into the shared pubBean when the response code is 00, and otherwise shows a
 * message and finishes as cancelled. Later steps mark the stored record successful, print it,
 * optionally request an electronic invoice, and either send the record onward or flag it as sent.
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
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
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

/**
 * 消费--银行Pos
 *
 */
public class SaleActivity extends TransBaseActivity {

	/**
	 * Comes from the "amt" extra; when it is null the amount is asked for on a separate input
	 * screen instead.
	 */
	private String amount; //金额
	private String sessionId; //sessionId
	/**
	 * Holds the record inserted for this sale, re-read from the database so that later steps
	 * update the stored row.
	 */
	private Water water; //交易流水
	/**
	 * Left at Java's default of 0, so the amount input screen is matched by request code 0 in
	 * onActivityResult; results for codes 2 and 4 match no branch there.
	 */
	private static int RESCODE_INPUT_AMOUNT;
	private static int RESCODE_TRANS_DOING = 1;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_PRINT_ELECINVOCE = 3;
	private static int RESCODE_UPDATE_WATER = 4;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		// Either extra may be null: a null amount triggers the input screen, and a null sessionId
		// skips the duplicate check.
		amount = getIntent().getStringExtra("amt");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("ReadFaceActivity: amount" + amount + ", sessionId:" + sessionId);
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
				// With the default of 7 days, c is moved back seven days and formatted as
				// yyyyMMdd, and that string is the cutoff passed to deleteByDate. Pruning runs
				// before the count check, so expired records do not count toward the limit.
				SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
				int maxTransDays = ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7);
				c.add(Calendar.DATE, - maxTransDays);// 日期减 maxTransDays 天
				WaterDb.deleteByDate(dayFormat.format(c.getTime()));

				// The store counts as full when its record count is at least the configured
				// maximum; for example, a maximum of 500 with 500 stored records cancels the sale.
				if (maxLogCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(SaleActivity.this, "交易流水已满，请先结算");
					finish(Activity.RESULT_CANCELED);
					return;
				}

				// pubBean must be initialised here, before any later step or the result callback
				// reads or writes it.
				initPubBean(); // 初始化 PubBean
				pubBean.setTransType(AppConstant.TransType.SALE);
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD); // 银行消费

				// 判断会话ID是否重复
				if (sessionId != null) {
					// An existing record with the same session ID cancels the sale. An exception
					// from the lookup is ignored, and the ID is still stored.
					try {
						Water water = findWaterBySessionId(sessionId);
						if (water != null) {
							//订单已存在
							ToastUtils.show(SaleActivity.this,"交易会话ID重复");
							finish(Activity.RESULT_CANCELED);
							return;
						}
					}catch (Exception e){

					}
						pubBean.setSessionId(sessionId);

				}
			}
		});
		addStep(new Runnable() { // 获取金额

			@Override
			public void run() {
				// A supplied amount is parsed with Long.valueOf, which throws on non-numeric text.
				// Otherwise the value arrives through onActivityResult with request code
				// RESCODE_INPUT_AMOUNT.
				if (amount != null)
					pubBean.setAmount(Long.valueOf(amount));
				else {
					AmountBean amountBean = new AmountBean();
					Intent intent = new Intent(SaleActivity.this,
							InputAmountActivity.class);
					intent.putExtra("AMOUNTBEAN", amountBean);
					startActivity(intent, RESCODE_INPUT_AMOUNT);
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


				// A trace number is assigned before the external app is launched.
				addTraceNo();                                    //添加交易网络凭证号

				// The sale is sent by explicit component to an external payment app. The appName
				// and transId extras name the application and the transaction kind, and the order
				// data travels as a JSON string in transData.
				ComponentName cn = new ComponentName("com.abc.sytadex.bankpay",
						"com.abc.sytadex.bankpay.ui.MainActivity");


				Intent intent = new Intent();
				intent.putExtra("appName","农行收单应用");
				intent.putExtra("transId","消费");
				JsonObject jsonObject = new JsonObject();
				try {
					// The session ID is padded to length 32 with fill character 0 to form the
					// order number. If building the JSON throws, transData is left out of the
					// intent and the app is still started.
					jsonObject.addProperty("transOrderNo", StringUtils.paddingString(pubBean.getSessionId(),32,"0",0));
					jsonObject.addProperty("amt",pubBean.getAmountField());
					intent.putExtra("transData",jsonObject.toString());
					LoggerUtils.i("transData:"+jsonObject.toString());
                }catch (Exception e){

                }
				intent.setComponent(cn);
				startActivity(intent,RESCODE_TRANS_DOING);
			}
		});

		addStep(new Runnable() {

			@Override
			public void run() {
				// By this point pubBean holds the card and reference fields from a code 00 reply.
				// These are copied into the stored record before it is marked status 1.
				try {
					LoggerUtils.d("updateWater");
					// 更新交易流水
					pubBeanToWater(water, pubBean);
					water.setStatus(1); // 成功并打印
					updateWater(water); // 更新流水
					ToastUtils.show(SaleActivity.this, "交易成功");

					// 打印
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					// Print copies default to 2 when print_num is not configured.
					printerBean.setPrintType(8);
					printerBean.setPrintNum(ParamsUtil.getInt(
							AppParam.System.print_num, 2)); // 设置打印联数
					Intent intent = new Intent(SaleActivity.this,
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
				// 电子发票
				if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false)) {
					Intent intent = new Intent(SaleActivity.this,
							GetElecInvoiceActivity.class);
					intent.putExtra("orgTraceNo",
							pubBean.getInvoice());
					startActivity(intent, RESCODE_PRINT_ELECINVOCE);
				}
			}
		});

		addStep(new Runnable() {

			@Override
			public void run() {
				// When sending to the remote service is off, the record's send flag is set to 1
				// locally instead.
				if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false)) {
					Intent intent = new Intent(SaleActivity.this,
							SendWaterToBmpActivity.class);
					intent.putExtra("orgTraceNo",
							pubBean.getInvoice());
					startActivity(intent, RESCODE_UPDATE_WATER);
				} else{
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
		// 获取输入金额
		if (requestCode == RESCODE_INPUT_AMOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				AmountBean amountBean = (AmountBean) data
						.getSerializableExtra("AMOUNTBEAN");
				if (amountBean != null) {
					pubBean.setAmount(amountBean.getAmount());
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(Activity.RESULT_CANCELED);
			}

		} else if (requestCode == RESCODE_TRANS_DOING) {

			// Only a RESULT_OK reply whose resCode is 00 returns early. Every other outcome
			// (missing transData, missing resCode or any other code) falls through to show field44
			// as a toast and finish cancelled.
			if(resultCode == Activity.RESULT_OK){
				if(data != null && data.getStringExtra("transData") != null){
					String transResult = data.getStringExtra("transData");

					JsonParser jsonParser = new JsonParser();
					JsonObject jsonObject = (JsonObject)jsonParser.parse(transResult);
					if(jsonObject.has("resCode")){
					    pubBean.setResCode(jsonObject.get("resCode").getAsString()); //设置resCode
						if(jsonObject.has("resMsg")){
							pubBean.setField44(jsonObject.get("resMsg").getAsString());
						}
						// Each field is copied only if present, so absent keys keep their earlier
						// pubBean values; checkNo replaces the invoice number and amt replaces the
						// amount.
						if(pubBean.getResCode().equals("00")){
							if(jsonObject.has("cardIssuer"))
								pubBean.setIssuerCode(jsonObject.get("cardIssuer").getAsString());
							if(jsonObject.has("cardNo"))
								pubBean.setPan(jsonObject.get("cardNo").getAsString());
							if(jsonObject.has("cardInputMethod"))
								pubBean.setCardInputMode(jsonObject.get("cardInputMethod").getAsString());
							if(jsonObject.has("expDate"))
								pubBean.setExpDate(jsonObject.get("expDate").getAsString());
							if(jsonObject.has("batchNo"))
								pubBean.setBatchNo(jsonObject.get("batchNo").getAsString());
							if(jsonObject.has("traceNo"))
								pubBean.setTraceNo(jsonObject.get("traceNo").getAsString());
							if(jsonObject.has("checkNo"))
								pubBean.setInvoice(jsonObject.get("checkNo").getAsString());
							if(jsonObject.has("refNo"))
								pubBean.setSystemRefNum(jsonObject.get("refNo").getAsString());
							if(jsonObject.has("authCode"))
								pubBean.setAuthCode(jsonObject.get("authCode").getAsString());
							if(jsonObject.has("transDate"))
								pubBean.setDate(jsonObject.get("transDate").getAsString());
							if(jsonObject.has("transTime"))
								pubBean.setTime(jsonObject.get("transTime").getAsString());
							if(jsonObject.has("amt"))
								pubBean.setAmount(jsonObject.get("amt").getAsLong());
							return;
						}
					}
				}else {
					pubBean.setField44("返回交易数据有误");
				}
			}else{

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

			ToastUtils.show(SaleActivity.this, pubBean.getField44());
			finish(Activity.RESULT_CANCELED);
		} else if (requestCode == RESCODE_PRINT_ELECINVOCE) {
			// A failed or empty invoice reply leaves elecInvoiceStr unchanged and does not cancel
			// the sale.
			if (resultCode == Activity.RESULT_OK && data != null) {
				PubBean tPubBean = (PubBean) data
						.getSerializableExtra("PUBBEAN");
				if (tPubBean != null && !StringUtils.isEmpty(tPubBean.getElecInvoiceStr())) {
					pubBean.setElecInvoiceStr(tPubBean.getElecInvoiceStr());
					Log.d(TAG,"getElecInvoiceStr ="+pubBean.getElecInvoiceStr());
				}
			}

		}
	}

	
}
