/*
 * Runs a last-transaction query for scan payments through an external payment app and stores the
 * returned transaction locally. addTxnSteps registers four steps in order: purge old records and
 * check capacity while preparing pubBean, launch the external app, store and print the returned
 * transaction, then either upload the record or mark it sent. onActivityResult fills pubBean from
 * the app's JSON reply, and the store step builds its record from that pubBean. The water field is
 * shared by the store and upload steps.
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
import com.braletec.cashier.activity.trans.bmp.SendWaterToBmpActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 条码末笔查询
 */

public class HScanOrderQueryLastActivity extends TransBaseActivity
{

	/**
	 * Request codes for startActivity. onActivityResult here acts only on RESCODE_TRANS_DOING, so
	 * print and upload results reach the superclass alone.
	 */
	private static int RESCODE_PRINT_WATER = 1;

	private static int RESCODE_TRANS_DOING = 0;

	private static int RESCODE_UPDATE_WATER = 4;

	/**
	 * Record saved by the third step and reloaded by invoice, then reused by the last step to set
	 * its send flag.
	 */
	private Water water;

	private String sessionId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps()
	{
		super.initDataBeforeSteps();
		// May be null; when present it is copied into pubBean in the first step.
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d("ReadFaceActivity: sessionId:" + sessionId);
	}

	@Override
	protected void addTxnSteps()
	{

		addStep(new Runnable()
		{
			@Override
			public void run()
			{
				int max = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				Calendar deadline = Calendar.getInstance();
				SimpleDateFormat simpleDate = new SimpleDateFormat("yyyyMMdd");
				// The cutoff is MAX_TRANS_DAYS days back from now (default 7), formatted yyyyMMdd
				// and passed to deleteByDate before the count, so purged records free capacity.
				deadline.add(Calendar.DATE, 0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
				String deadlineStr = simpleDate.format(deadline.getTime());
				WaterDb.deleteByDate(deadlineStr);
				// Capacity check after the purge: with MAX_TRANS_COUNT 500 and 500 stored records,
				// the query is refused and the activity ends cancelled.
				if (max <= WaterDb.getWaterCount())
				{
					ToastUtils.show(HScanOrderQueryLastActivity.this, "交易流水已满，请先结算");
					finish(Activity.RESULT_CANCELED);
				}
				else
				{
					initPubBean();
					// 消费
					pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
					pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
					if (null != sessionId)
					{
						pubBean.setSessionId(sessionId);
					}
				}
			}
		});

		addStep(new Runnable()
		{
			@Override
			public void run()
			{
				addTraceNo();
				// 调用农行主扫
				ComponentName cn = new ComponentName("com.abc.hebei.bankpay", "com.abc.hebei.bankpay.ui.MainActivity");
				Intent intent = new Intent();
				intent.putExtra("appName", "农业银行");
				intent.putExtra("transId", "条码末笔查询");
				intent.setComponent(cn);
				startActivity(intent, RESCODE_TRANS_DOING);
			}
		});

		addStep(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Builds the record from pubBean as filled by onActivityResult, adds it with
					// status 1 and reloads it by invoice, so water carries what the database
					// stored. An exception is only printed, and no print is started.
					TransBaseActivity.addInvoiceNo();
					LoggerUtils.d("addwater");
					water = getWater(pubBean);
					water.setStatus(1);
					addWater(water);
					water = findWaterByInvoice(pubBean.getInvoice());

					ToastUtils.show(HScanOrderQueryLastActivity.this, "交易成功");

					// 农行交易，打印二维码
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					// Print type 8, with print_qrnum copies (default 1).
					printerBean.setPrintType(8);
					printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
					Intent intent = new Intent(HScanOrderQueryLastActivity.this, PrinterActivity.class);
					intent.putExtra("PRINTERBEAN", printerBean);
					startActivity(intent, RESCODE_PRINT_WATER);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});

		addStep(new Runnable()
		{
			@Override
			public void run()
			{
				// When uploading is off, the record is marked sent locally with send flag 1.
				// Otherwise SendWaterToBmpActivity receives the invoice as orgTraceNo.
				if (ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false))
				{ // 是否上传到伴民平台
					Intent intent = new Intent(HScanOrderQueryLastActivity.this, SendWaterToBmpActivity.class);
					intent.putExtra("orgTraceNo", pubBean.getInvoice());
					startActivity(intent, RESCODE_UPDATE_WATER);
				}
				else
				{
					try
					{
						water.setSendFlag(1);
						updateWater(water);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only the external-app reply is handled. Every path through this branch except the early
		// return shows Field44 and ends the activity cancelled.
		if (requestCode == RESCODE_TRANS_DOING)
		{
			// 交易
			if (resultCode == Activity.RESULT_OK)
			{
				// Success needs RESULT_OK, a transData extra that parses as a JSON object with
				// resCode, and a code from the set below. A missing resCode or any other code
				// falls through with Field44 taken from resMsg, or left as it was.
				if(data != null && data.getStringExtra("transData") != null){
					Bundle bundle = data.getExtras();
					for (String key : bundle.keySet()) {
						Log.d("data", key);
					}
					String transData = bundle.getString("transData");
					JsonParser parser = new JsonParser();
					JsonObject result = (JsonObject) parser.parse(transData);
					if(result.has("resCode"))
					{
						pubBean.setResCode(result.get("resCode").getAsString());
						if(result.has("resMsg")){
							pubBean.setField44(result.get("resMsg").getAsString());
						}
						// 结果码为Q0，R0，F0，F5，00，12 时视为成功
						if(pubBean.getResCode().equals("Q0") || pubBean.getResCode().equals("R0")
								|| pubBean.getResCode().equals("F0") || pubBean.getResCode().equals("F5")
								|| pubBean.getResCode().equals("00") || pubBean.getResCode().equals("12")){
							// Normalized to 00, so later steps see one success code whichever
							// accepted code the app sent.
							pubBean.setResCode("00");
							if (result.has("cardIssuer")) pubBean.setIssuerCode(result.get("cardIssuer").getAsString());
							if (result.has("cardNo")) pubBean.setPan(result.get("cardNo").getAsString());
							if (result.has("cardInputMethod")) pubBean.setCardInputMode(result.get("cardInputMethod").getAsString());
							if (result.has("expDate")) pubBean.setExpDate(result.get("expDate").getAsString());
							if (result.has("batchNo")) pubBean.setBatchNo(result.get("batchNo").getAsString());
							if (result.has("traceNo")) pubBean.setTraceNo(result.get("traceNo").getAsString());
							if (result.has("checkNo")) pubBean.setInvoice(result.get("checkNo").getAsString());
							if (result.has("refNo")) pubBean.setSystemRefNum(result.get("refNo").getAsString());
							if (result.has("authCode")) pubBean.setAuthCode(result.get("authCode").getAsString());
							if (result.has("transDate")) pubBean.setDate(result.get("transDate").getAsString());
							if (result.has("transTime")) pubBean.setTime(result.get("transTime").getAsString());
							// realAmount is read after amt, so it wins when both exist. Its
							// decimal point is dropped: 12.50 becomes 1250.
							if (result.has("amt")) pubBean.setAmount(result.get("amt").getAsLong());
							if (result.has("realAmount")) {
								String realAmount = result.get("realAmount").getAsString();
								realAmount = realAmount.replace(".","");
								pubBean.setAmount(Long.valueOf(realAmount));
							}
							if (result.has("orderNo")) {
								pubBean.setCodeOrderNo(result.get("orderNo").getAsString());
								// The first character of orderNo picks the trans and pay type: 1,
								// 3 and 7 map to the three ZH scan types, and any other value
								// keeps SCAN_PAY from the first step.
								if(pubBean.getCodeOrderNo().startsWith("1"))
								{
									pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
									pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
								}
								else if(pubBean.getCodeOrderNo().startsWith("3"))
								{
									pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
									pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
								}
								else if(pubBean.getCodeOrderNo().startsWith("7"))
								{
									pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
									pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
								}
							}
							if (result.has("orgAmt")) pubBean.setOldAmount(result.get("orgAmt").getAsLong());
							if (result.has("refundOrderNo")) pubBean.setCodeRefundOrderNo(result.get("refundOrderNo").getAsString());
							return;  // 向下执行往流水表里写
						}
					}
				}
				else
				{
					pubBean.setField44("返回交易数据有误");
				}


			}
			else
			{
				// On a cancelled or failed result, the app's resultMsg extra becomes the message
				// when extras exist; otherwise a generic failure text is used.
				if(data != null && data.getExtras() != null)
				{
					Bundle databundle = data.getExtras();

					String resultMsg = databundle.getString("resultMsg");
					Log.d("resultMsg", "resultMsg =" + databundle.getString("resultMsg"));
					pubBean.setField44(resultMsg);
				}
				else
				{
					pubBean.setField44("交易失败");
				}

			}
			ToastUtils.show(HScanOrderQueryLastActivity.this, pubBean.getField44());
			finish(Activity.RESULT_CANCELED);
		}
		else
		{
			if (requestCode == RESCODE_UPDATE_WATER)
			{

			}
		}
	}
}
