/*
 * Runs a scanned-code payment as a chain of steps registered with the base transaction class. The
 * steps purge old records and check capacity, get the amount and payment code from intent extras
 * or input screens, and pick the payment channel from the code's prefix. They then save a pending
 * record, exchange a JSON message through a Bluetooth control screen, parse the reply, mark the
 * record paid and may request an electronic invoice. Shared state lives in the inherited pubBean,
 * misBean and water, and onActivityResult copies each launched screen's result into pubBean or
 * misBean or cancels the activity.
 */
package com.braletec.cashier.activity.trans.compos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.MisBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 主扫 付款码支付
 */
public class ComPosScanPayActivity extends TransBaseActivity{
	private String TAG = "ComPosScanPayActivity";
	/**
	 * Request codes that onActivityResult uses to tell which launched screen is returning.
	 */
	private static int RESCODE_INPUT_AMOUNT = 1;
	private static int RESCODE_INPUT_TEXT = 2;
	private static int RESCODE_PRINT_WATER = 3;
	/**
	 * Has no initializer, so as a static int it holds 0, and the comm screen's result is matched
	 * against 0.
	 */
	private static int RESCODE_MIS_COMM;
	private static int RESCODE_PRINT_ELECINVOCE = 6;
	
	/**
	 * Read from the starting intent in initDataBeforeSteps; each may be null, and a null amount or
	 * payCode makes the later steps ask the user instead.
	 */
	private String amount;
	private String payCode;
	private String sessionId;
	/**
	 * Pending record saved before the message exchange and updated after a successful reply; it is
	 * null if saving or reloading failed.
	 */
	private Water water;
	
	/**
	 * Created fresh in the first step, then replaced by the copy returned from the comm screen,
	 * which carries the received bytes that unPackRsp reads.
	 */
	private MisBean misBean;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		amount = getIntent().getStringExtra("amt");
		payCode = getIntent().getStringExtra("payCode");
		sessionId = getIntent().getStringExtra("sessionId");
		LoggerUtils.d(TAG + ": amount:"+ amount + ", sessionId:" + sessionId + ", payCode:" + payCode);
	}
	
	@Override
	protected void addTxnSteps() {
		// Steps are added in the order they are meant to run, and each later step reads the fields
		// the earlier ones fill.
		addStep(new Runnable() {
			public void run() {
				int maxCount = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				//删除一定天数前的交易流水
				Calendar cal = Calendar.getInstance();
				SimpleDateFormat sdfDay = new SimpleDateFormat("yyyyMMdd");
				// The cutoff is today minus MAX_TRANS_DAYS days, or 7 days when the setting is
				// unset, formatted as yyyyMMdd and passed to deleteByDate.
				cal.add(Calendar.DATE, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
				WaterDb.deleteByDate(sdfDay.format(cal.getTime()));
				//如果交易流水满了提示
				if(maxCount <= WaterDb.getWaterCount()){
					ToastUtils.show(ComPosScanPayActivity.this, "交易流水已满，请先结算");
					finish(RESULT_CANCELED);
					return;
				}
				// 内存对象生成
				misBean = new MisBean();
				LoggerUtils.d(TAG + " misBean.session:" + misBean.getSessionId());
				// 创建报文公共字段
				initPubBean();
				// 设置交易类型
				pubBean.setTransType(AppConstant.TransType.SCAN_PAY);
				pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
				//Param中获取sessionId
				if (sessionId != null) {
					try {
						Water water = findWaterBySessionId(sessionId);
						if (water != null) {
							// 存在sessionID,提示
							ToastUtils.show(ComPosScanPayActivity.this,
									"交易会话ID重复");
							finish(RESULT_CANCELED);
							return;
						}
					} catch (Exception e) {
					}
					pubBean.setSessionId(sessionId);// sessionid
				}
			}
		});
		
		addStep(new Runnable() {
			public void run() {
				// A preset amount is parsed as a long, so "1000" is stored as 1000; otherwise the
				// input screen opens and onActivityResult stores the entered value.
				if (amount != null) {
					pubBean.setAmount(Long.valueOf(amount));
				} else {// 输入金额
					AmountBean amountBean = new AmountBean();
					Intent intent = new Intent(ComPosScanPayActivity.this,InputAmountActivity.class);
					intent.putExtra("AMOUNTBEAN", amountBean);
					startActivity(intent, RESCODE_INPUT_AMOUNT);
				}
			}
		});
		
		addStep(new Runnable() {
			public void run() {
				if (payCode != null) {
					pubBean.setPayCode(payCode);
				} else {
					// 输入付款码
					TextMsgBean txt = new TextMsgBean("扫码","请扫码或输入支付码", false);
					txt.setMaxLenth(20);
					txt.setMinLenth(18);
					// Device types 0 to 3 open the screen with scanning started and returning as
					// soon as a code is read; other types rely on manual entry.
					if (ParamsUtil.getInt(AppParam.System.firmPosType) == 0
							|| ParamsUtil.getInt(AppParam.System.firmPosType) == 1
							|| ParamsUtil.getInt(AppParam.System.firmPosType) == 2 
							|| ParamsUtil.getInt(AppParam.System.firmPosType) == 3
							) {
						txt.setAutoScan(true);
						txt.setAutoReturn(true);
					}
					Intent intent = new Intent(ComPosScanPayActivity.this, GetPayCodeActivity.class);
					intent.putExtra("TEXTMSGBEAN", txt);
					startActivity(intent, RESCODE_INPUT_TEXT);
				}
			}
		});//payCode
		
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					addInvoiceNo();//自动生成凭证号
					// The channel is chosen by the leading digits: "134…" gives WeChat, "28…"
					// Alipay and "62…" UnionPay. Any other prefix keeps the generic scan-pay type
					// set in the first step. A null code throws here, and the catch turns that
					// into a failed transaction.
					if(pubBean.getPayCode().startsWith("1")){
						//微信
						pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
						pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
					}else if(pubBean.getPayCode().startsWith("2")){
						//支付宝
						pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
						pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
					}else if(pubBean.getPayCode().startsWith("62")){
						//银联二维码
						pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
						pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
					}
					LoggerUtils.d("addwater");
					// The record is saved, then read back by invoice number, so water holds the
					// stored row rather than the in-memory one.
					water = getWater(pubBean);
					addWater(water);
					water = findWaterByInvoice(pubBean.getInvoice());
				}catch(Exception e) {
					e.printStackTrace();
					water = null;
				}
				// Either an exception or a failed reload ends the transaction here, before any
				// message is sent.
				if (water == null) {
					ToastUtils.show(ComPosScanPayActivity.this, "交易失败");
					finish(RESULT_CANCELED);
				}
			}
		});
		
		// mis通讯
		addStep(new Runnable() {
			public void run() {
				// Sets a 180 timeout for the exchange screen; clearCont empties earlier content
				// before the new request is added.
				misBean.setTimeOut(180); // 数据交换机界面时间
				misBean.clearCont();
				// 生成联机报文
				JSONObject jsonObj = new JSONObject();
				try {
					// The request body has four keys; the amount comes from getAmountField, and
					// the session ID is null when none was passed in.
					jsonObj.put("transId", "05");//交易类型
                    jsonObj.put("sessionId", pubBean.getSessionId());//session id
                    jsonObj.put("amt", pubBean.getAmountField());//交易金额
                    jsonObj.put("payCode", pubBean.getPayCode());//被扫码
				}
				catch (Exception e) {
				}
				misBean.addData(jsonObj.toString());//mis发送包
				Intent intent = new Intent(ComPosScanPayActivity.this, ComPosBluetoothCtlActivity.class);
				intent.putExtra("MISBEAN", misBean);
				startActivity(intent, RESCODE_MIS_COMM);
			}
		});
		
		// 解包
		addStep(new Runnable() {
			public void run() {
			   // Fails the transaction unless the reply's resCode is "00".
			   unPackRsp();
			}
		});
		
		// 交易成功
		addStep(new Runnable() {
			public void run() {
				//成功保存数据
				try {
					LoggerUtils.d("updateWater");
					// Copies the reply values into the record loaded earlier and sets status 1
					// before saving it.
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					updateWater(water);
					ToastUtils.show(ComPosScanPayActivity.this, "交易成功");
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		addStep(new Runnable() {
			@Override
			public void run() {
				// The invoice screen opens only when isElecInvoce is true (false when unset). It
				// is keyed by the current invoice number, which the reply's checkNo may have
				// replaced.
				boolean isOpenElePrint = ParamsUtil.getBoolean(AppParam.System.isElecInvoce,false);
				if(isOpenElePrint){
					Intent intent = new Intent(ComPosScanPayActivity.this, GetElecInvoiceActivity.class);
					intent.putExtra("orgTraceNo", pubBean.getInvoice());
					startActivity(intent, RESCODE_PRINT_ELECINVOCE);
				}
			}
		});
		
	}

	private void unPackRsp() {
		try {
			// Reply bytes are decoded as UTF-8 and parsed as one JSON object. Each key that is
			// present overwrites the matching pubBean field, and absent keys leave the earlier
			// value.
			String sz = BytesUtils.getString(misBean.getRecvData(), "utf-8");
			JSONObject jsonObj = new JSONObject(sz);
			if(jsonObj.has("resCode")) {
				pubBean.setResCode(jsonObj.getString("resCode"));
			}
			if(jsonObj.has("resMsg")) {
				pubBean.setField44(jsonObj.getString("resMsg"));
			}
			if(jsonObj.has("merchantName")) {
				pubBean.setShopName(jsonObj.getString("merchantName"));
			}
			if(jsonObj.has("merchantID")) {
				pubBean.setShopID(jsonObj.getString("merchantID"));
			}
			if(jsonObj.has("terminalID")) {
				pubBean.setPosID(jsonObj.getString("terminalID"));
			}
			if(jsonObj.has("operID")) {
				pubBean.setCurrentOperNo(jsonObj.getString("operID"));
			}
			if(jsonObj.has("cardIssuer")) {
				pubBean.setIssuerCode(jsonObj.getString("cardIssuer"));
			}
			if(jsonObj.has("cardNo")) {
				pubBean.setPan(jsonObj.getString("cardNo"));
			}
			if(jsonObj.has("cardInputMethod")) {
				pubBean.setCardInputMode(jsonObj.getString("cardInputMethod"));
			}
			if(jsonObj.has("expDate")) {
				pubBean.setExpDate(jsonObj.getString("expDate"));
			}
			if(jsonObj.has("transName")) {
				pubBean.setTransName(jsonObj.getString("transName"));
			}
			if(jsonObj.has("batchNo")) {
				pubBean.setBatchNo(jsonObj.getString("batchNo"));
			}
			if(jsonObj.has("traceNo")) {
				pubBean.setTraceNo(jsonObj.getString("traceNo"));
			}
			if(jsonObj.has("checkNo")) {
				// checkNo replaces the invoice number that addInvoiceNo set before the record was
				// saved.
				pubBean.setInvoice(jsonObj.getString("checkNo"));
			}
			if(jsonObj.has("refNo")) {
				pubBean.setSystemRefNum(jsonObj.getString("refNo"));
			}
			if(jsonObj.has("authCode")) {
				pubBean.setAuthCode(jsonObj.getString("authCode"));
			}
			if(jsonObj.has("transDate")) {
				pubBean.setDate(jsonObj.getString("transDate"));
			}
			if(jsonObj.has("transTime")) {
				pubBean.setTime(jsonObj.getString("transTime"));
			}
			if(jsonObj.has("amt")) {
				pubBean.setAmount(jsonObj.getString("amt"));
			}
			if(jsonObj.has("orderNo")) {
				pubBean.setCodeOrderNo(jsonObj.getString("orderNo"));
			}
			if(jsonObj.has("paytype")) {
				pubBean.setPayType(jsonObj.getInt("paytype"));
			}
			if(jsonObj.has("orgTraceNo")) {
				pubBean.setOldTrace(jsonObj.getString("orgTraceNo"));
			}
			if(jsonObj.has("orgRefNo")) {
				pubBean.setOldRefnum(jsonObj.getString("orgRefNo"));
			}
			if(jsonObj.has("refundOrderNo")) {
				pubBean.setCodeRefundOrderNo(jsonObj.getString("refundOrderNo"));
			}
			if(jsonObj.has("orgAmt")) {
				// orgAmt is read as a long, while amt above is passed on as a string.
				pubBean.setOldAmount(jsonObj.getLong("orgAmt"));
			}
		}
		catch (Exception e) {
			// A decode or parse error is printed and parsing stops at that key, but the result
			// check below still runs on whatever was set.
			e.printStackTrace();
		}
		// 应答码非00则交易失败
		if(!"00".equals(pubBean.getResCode())) {
			ToastUtils.show(this, "交易失败："+pubBean.getResCode()+"-"+pubBean.getField44());
			finish(RESULT_CANCELED);
		}
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For both input screens, any result other than RESULT_OK counts as a user cancel: the
		// message goes into field44 and the activity ends.
		if(requestCode == RESCODE_INPUT_AMOUNT) {//输入金额
			if(resultCode == RESULT_OK) {
				AmountBean amountBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
				if(amountBean != null) {
					pubBean.setAmount(amountBean.getAmount());
				}
			}
			else {
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(RESULT_CANCELED);
			}
		}
		else if(requestCode == RESCODE_INPUT_TEXT) {//输入串
			if(resultCode == RESULT_OK) {
				TextMsgBean txtMsg = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
				if(txtMsg != null) {
					pubBean.setPayCode(txtMsg.getContent());
				}
			}
			else {
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(RESULT_CANCELED);
			}
		}
		else if(requestCode == RESCODE_MIS_COMM) {
			if(resultCode == RESULT_OK) {
				// The returned MisBean replaces the one sent, because only the returned copy holds
				// the received data; a missing one ends the transaction.
				misBean = (MisBean) data.getSerializableExtra("MISBEAN");
				if(misBean == null) {
					ToastUtils.show(this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					finish(RESULT_CANCELED);
				}
			}
			else {
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(RESULT_CANCELED);
			}
		}
		else if(requestCode == RESCODE_PRINT_ELECINVOCE){
			// A cancelled or empty invoice result is ignored, so the finished payment stays
			// successful.
			if(resultCode ==RESULT_OK &&data!= null){
				PubBean elecBean = (PubBean) data.getSerializableExtra("PUBBEAN");
				if(elecBean != null && !StringUtils.isEmpty(elecBean.getElecInvoiceStr())){
					pubBean.setElecInvoiceStr(elecBean.getElecInvoiceStr());
					Log.d(TAG, "getElecInvoiceStr ="+pubBean.getElecInvoiceStr());
				}
			}
		}
	}

	
}
