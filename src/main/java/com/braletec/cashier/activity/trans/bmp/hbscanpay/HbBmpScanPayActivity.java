/*
 * Runs a scan-to-pay sale as a chain of steps registered in order: check that the transaction log
 * has room, get the amount and pay code, run any pending reversal, save a log record, build and
 * send a TLV request, parse the reply, then print, hand a pending payment to a result-query
 * screen, or fail, and optionally request an electronic invoice. The steps share pubBean, commBean
 * and water. Input and communication screens report back through onActivityResult, which fills
 * these objects before later steps read them. The pay code's leading digits pick the payment type
 * and packet type, and the reply's code 039 picks the outcome.
 */
package com.braletec.cashier.activity.trans.bmp.hbscanpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.GetElecInvoiceActivity;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.BmpTlv;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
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

public class HbBmpScanPayActivity extends TransBaseActivity {

	/**
	 * Log tag for the android.util.Log calls in unPacket and onActivityResult.
	 */
	private String TAG="HbBmpScanPayActivity";
	
	
	/**
	 * Amount, session ID and pay code come from the launching intent; each may be null, in which
	 * case the amount and pay code are asked for on screen, and a null session ID skips the
	 * duplicate check.
	 */
	private String amount;
	private String sessionId;
	private String payCode;

		
	/*
	 * 界面传回返回码，通知事件
	 */
	private static int RESCODE_INPUT_AMOUNT = 1;
	private static int RESCODE_INPUT_TEXT = 2;
	private static int RESCODE_PRINT_WATER = 3;
	private static int RESCODE_CONTINUE = 4;
	private static int RESCODE_CLOSE = 5;
	private static int RESCODE_PRINT_ELECINVOCE = 6;
	/**
	 * Not assigned, so it holds the int default 0; onActivityResult matches the communication
	 * result against that value.
	 */
	private static int RESCODE_COMM;

	/*
	 * 通讯对象
	 */
	private CommBean commBean;
	/**
	 * Log record created in the add-water step and updated again after the reply is parsed.
	 */
	private Water water;
	/**
	 * Set by setPacket; the send step goes on only when it is true.
	 */
	private boolean packetReady;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reads the three optional extras before any step is registered or run.
	 */
	protected void initDataBeforeSteps()
	{
		super.initDataBeforeSteps();
		amount = getIntent().getStringExtra("amt");
		sessionId=getIntent().getStringExtra("sessionId");
		payCode=getIntent().getStringExtra("payCode");
		LoggerUtils.d("ReadFaceActivity: amount:"+amount+", sessionId:"+sessionId+", payCode:"+payCode);	
	}
	
	@Override
	protected void addTxnSteps() {

		// 判断传入参数或存入本地的完整性
		addStep(new Runnable() {
			@Override
			public void run() {			
				// Before the capacity check, records older than MAX_TRANS_DAYS (default 7) are
				// deleted, using the day that many days before today formatted as yyyyMMdd. The
				// count is then compared with MAX_TRANS_COUNT, so a full log blocks the sale.
				int maxTransCount = ParamsUtil
						.getInt(AppParam.System.MAX_TRANS_COUNT);
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				calendar.add(Calendar.DATE, -ParamsUtil.getInt(
						AppParam.System.MAX_TRANS_DAYS, 7));
				WaterDb.deleteByDate(sdf.format(calendar.getTime()));
				if (maxTransCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(HbBmpScanPayActivity.this,
							"交易流水已满，请先结算");
					finish(RESULT_CANCELED);
				} else {
					commBean = new CommBean();
					initPubBean();
					// 交易前完整性检查
					if (pubBean.getBmpTraceNo().length() < 20) {
						String sTemp = StringUtils.paddingString(
								pubBean.getBmpTraceNo(),
								20, "20", 0);
						pubBean.setBmpTraceNo(sTemp);
					}
					// Provisional types, used until the pay code is known and replaced in the
					// add-water step.
					pubBean.setTransType(AppConstant.TransType.SCAN_PAY);// 不知道卡类型，设为交易类型
					pubBean.setPayType(AppConstant.PAYTYPE_SCANPAY);
					// A session ID that already has a log record cancels the sale. An exception
					// from the lookup is ignored, and the ID is still stored.
					if(sessionId!=null){
						try {
							Water water = findWaterBySessionId(sessionId);
							if (water != null) {
								ToastUtils.show(HbBmpScanPayActivity.this,"交易会话ID重复");
								finish(RESULT_CANCELED);
								return;
							}
						} catch (Exception e) {
						}					
						pubBean.setSessionId(sessionId);
					}					
				}
			}
		});

		//输入金额
		addStep(new Runnable() {
			@Override
			public void run() {

				if (amount!=null) {
					// The extra must parse as a long, or Long.valueOf throws
					// NumberFormatException.
					pubBean.setAmount(Long.valueOf(amount));
				} else {
					AmountBean amountBean = new AmountBean();
					Intent intent = new Intent(HbBmpScanPayActivity.this,
							InputAmountActivity.class);
					intent.putExtra("AMOUNTBEAN", amountBean);
					startActivity(intent, RESCODE_INPUT_AMOUNT);
				}
			}
		});

		//输入二维码
		addStep(new Runnable() {
			@Override
			public void run() {

				if (payCode!=null) {
					pubBean.setPayCode(payCode);
				} else {
					TextMsgBean textMsgBean = new TextMsgBean("扫码",
							"请扫码或输入支付码", false);
					// Typed codes are limited to 18–20 characters. On firmPosType 0 to 3, the
					// screen scans automatically and returns by itself.
					textMsgBean.setMaxLenth(20);
					textMsgBean.setMinLenth(18);
					if (ParamsUtil.getInt(AppParam.System.firmPosType) == 0
							|| ParamsUtil.getInt(AppParam.System.firmPosType) == 1
							|| ParamsUtil.getInt(AppParam.System.firmPosType) == 2
							|| ParamsUtil.getInt(AppParam.System.firmPosType) == 3) {
						textMsgBean.setAutoScan(true);
						textMsgBean.setAutoReturn(true);
					}
	
					Intent intent = new Intent(HbBmpScanPayActivity.this,
							GetPayCodeActivity.class);
					intent.putExtra("TEXTMSGBEAN", textMsgBean);
					startActivity(intent, RESCODE_INPUT_TEXT);
				}
			}
		});

		// 检测是否存在需冲正
		addStep(new Runnable() {
			@Override
			public void run() {
				doReverse();
			}
		});

		// 添加流水
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs before routing, so pubBean holds an invoice number when the record is
					// written and looked up again by invoice.
					addInvoiceNo();                 
					// Prefix routing: "1…" is WeChat, "2…" is Alipay, "62…" is UnionPay. A code
					// such as "6012…" matches none, keeps SCAN_PAY here, and is later rejected by
					// setPacket.
					if (pubBean.getPayCode().startsWith("1")) {
						pubBean.setTransType(AppConstant.TransType.SCAN_PAY_WEIXIN);
						pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
					} else if (pubBean.getPayCode().startsWith("2")) {
						pubBean.setTransType(AppConstant.TransType.SCAN_PAY_ZHIFUBAO);
						pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
					} else if (pubBean.getPayCode().startsWith("62")) {
						pubBean.setTransType(AppConstant.TransType.SCAN_PAY_YINLIAN);
						pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
					}
					// 添加到流水
					LoggerUtils.d("addwater");
					water = getWater(pubBean);
					addWater(water);
					LoggerUtils.i("pubBean invoice:" + pubBean.getInvoice());
					// Reloaded by invoice so that water has its database ID for the later
					// updateWater calls.
					water = findWaterByInvoice(pubBean.getInvoice());
					LoggerUtils.i("addwater Id:" + water.getId());
					LoggerUtils.i("addwater invoice:" + water.getInvoice());

				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.toastOnUiThread(HbBmpScanPayActivity.this, "交易失败, 流水保存失败");
					finish(RESULT_CANCELED);
				}
			}
		});
		
		//获取交易请求报文
		addStep(new Runnable() {
			@Override
			public void run() {
		
				setPacket();
				// setPacket has already called finish when it fails, so the step only returns.
				if (!packetReady) {
					return;
				}

				// 保存冲正流水
				try {
					// A failure to save the reversal record is only logged, and the request is
					// still sent.
					addReverseWater(getReverseWater(pubBean));
				} catch (Exception e) {
					LoggerUtils.e("保存冲正失败");
					e.printStackTrace();
				}

				// Called after the reversal record is built, so that record holds the trace number
				// in use before this call.
				addTraceNo();

				// 开始通讯
				Intent intent = new Intent(HbBmpScanPayActivity.this, CommunicateActivity.class);
				commBean.setIp(ParamsUtil.getString("hostScanIp"));
				commBean.setPort(ParamsUtil.getInt("hostScanPort"));
				intent.putExtra("COMMBEAN", commBean);
				startActivity(intent, RESCODE_COMM);
			}
		});

		// 解析
		addStep(new Runnable() {
			@Override
			public void run() {

				unPacket();
			}
		});

		// 查询结果或保存流水
		addStep(new Runnable() {
			@Override
			public void run() {
				// "05" is the pending code that unPacket sets when field 044 starts with "05". The
				// record is updated, and a query screen is given a timeout value of 120.
				if ("05".equals(pubBean.getResCode())) {
					try {
						LoggerUtils.d("updateWater");
						pubBeanToWater(water, pubBean);
						updateWater(water);
						LoggerUtils.i("updateWater Id:" + water.getId());
						LoggerUtils.i("updateWater invoice:"
								+ water.getInvoice());
					} catch (Exception e) {
						e.printStackTrace();
					}

					// 跳转到获取交易状态页面
					Intent intent = new Intent(HbBmpScanPayActivity.this, HbBmpScanGetResultOrClosePayActivity.class);
					commBean.setIp(ParamsUtil.getString("hostScanIp"));
					commBean.setPort(ParamsUtil.getInt("hostScanPort"));
					commBean.setTimeOut(1 * 120);
					intent.putExtra("COMMBEAN", commBean);
					startActivity(intent, RESCODE_CONTINUE);

				} else if (!"00".equals(pubBean
						.getResCode())) {
					ToastUtils.toastOnUiThread(HbBmpScanPayActivity.this,
							pubBean.getResCode() + pubBean.getField44());
					finish(RESULT_CANCELED);

				} else {
					try {
						pubBeanToWater(water, pubBean);
						// Success marks the record with status 1 and send flag 1, then prints
						// print_qrnum copies (default 1) with print type 8.
						water.setStatus(1);
						water.setSendFlag(1);
						LoggerUtils.i("updateWater Id:" + water.getId());
						LoggerUtils.i("updateWater invoice:"
								+ water.getInvoice());
						updateWater(water);
						ToastUtils.show(HbBmpScanPayActivity.this, "交易成功");
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					int printCount = ParamsUtil.getInt(
							AppParam.System.print_qrnum, 1);
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					printerBean
							.setPrintType(8);
					printerBean.setPrintNum(printCount);
					
					Intent intent = new Intent(HbBmpScanPayActivity.this,
							PrinterActivity.class);
					intent.putExtra("PRINTERBEAN", printerBean);
					startActivity(intent, RESCODE_PRINT_WATER);
				}
			}

		});
		
		//电子发票
		addStep(new Runnable() {
			@Override
			public void run() {
				// Runs only when isElecInvoce is true (default false), passing the invoice number
				// as orgTraceNo.
				if (ParamsUtil.getBoolean(AppParam.System.isElecInvoce, false))
				{
					Intent intent = new Intent(HbBmpScanPayActivity.this, GetElecInvoiceActivity.class);
					intent.putExtra("orgTraceNo",pubBean.getInvoice());
					startActivity(intent, RESCODE_PRINT_ELECINVOCE);
				}
			}
		});

	}

	/**
	 * Picks the type from the pay-code prefix, with packet type 50 for WeChat, 52 for Alipay and
	 * 72 for UnionPay. It then packs fields 001, 004, 011, 041, 042, 076 and 800 into commBean's
	 * send data. An unknown prefix or a packing exception calls finish, leaving packetReady false.
	 */
	private void setPacket() {
		packetReady = false;
		int packType;
		if (pubBean.getPayCode().startsWith("1")) {
			pubBean.setTransType(AppConstant.TransType.SCAN_PAY_WEIXIN);
			pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
			packType = 50;
		} else if (pubBean.getPayCode().startsWith("2")) {
			pubBean.setTransType(AppConstant.TransType.SCAN_PAY_ZHIFUBAO);
			pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
			packType = 52;
		} else if (pubBean.getPayCode().startsWith("62")) {
			pubBean.setTransType(AppConstant.TransType.SCAN_PAY_YINLIAN);
			pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
			packType = 72;
		} else {
			ToastUtils.toastOnUiThread(HbBmpScanPayActivity.this, "错误的二维码");
			finish(RESULT_CANCELED);
			return;
		}

		try {
			BmpTlv bmptlv = new BmpTlv();
			bmptlv.addStrData("001", "D");
			bmptlv.addStrData("004", pubBean.getAmountField());
			bmptlv.addStrData("011", pubBean.getBmpTraceNo());
			bmptlv.addStrData("041", pubBean.getPosID());
			bmptlv.addStrData("042", pubBean.getShopID());
			bmptlv.addStrData("076", pubBean.getPayCode());
			bmptlv.addStrData("800", pubBean.getShopName());
			byte[] sendTlv = bmptlv.pack((byte) packType,
					true);
			commBean.setSendData(sendTlv);
			packetReady = true;
		} catch (Exception e) {
			e.printStackTrace();
			finish(RESULT_CANCELED);
		}
	}

	/**
	 * The hex reply is turned into bytes, and subBytes gets offset 5 and a count of the total less
	 * 13. For 100 received bytes that is 5 and 87, which skips 5 leading and 8 trailing bytes. A
	 * parse failure cancels the sale.
	 */
	private void unPacket() {
		BmpTlv bmptlv = new BmpTlv();
		byte[] temp = BytesUtils.hexStringToBytes(commBean.getRecvData());
		try {
			bmptlv.parseRecvTlv(BytesUtils.subBytes(temp,
					5, temp.length - 5 - 8));
		} catch (Exception e) {
			e.printStackTrace();
			finish(RESULT_CANCELED);
			return;
		}

		String rTlv039 = bmptlv.getTLVFieldData("039");
		String rTlv044 = bmptlv.getTLVFieldData("044");
		pubBean.setResCode(rTlv039);
		pubBean.setField44(rTlv044);
		// "00" means success. Otherwise, a 044 starting with "05" is turned into the pending code
		// "05". Every other code turns the reversal flag off and cancels; code 81 also clears the
		// login flag and turns the reversal flag back on.
		if ("00".equals(rTlv039)){
			rTlv044="交易成功";
		}			
		else if (rTlv044 != null
				&& rTlv044.startsWith("05")) {
			rTlv039="05";
			rTlv044="等待用户输入密码";
		} else
		{
			setReversalFlg(false); // 已经到后台的交易，不需要冲正
			if ("81".equals(rTlv039))
			{ //已经签退，需要重新登录
				ParamsUtil.setBoolean(AppParam.System.isLogin, false);
				setReversalFlg(true);
			}
			ToastUtils.toastOnUiThread(HbBmpScanPayActivity.this,
					rTlv039+ (rTlv044==null?"交易失败":rTlv044));
			finish(RESULT_CANCELED);
			return;
		}
		// Set again so that the "05" rewrite and the replaced 044 text reach pubBean. Before this,
		// the raw values set above are in place.
		pubBean.setResCode(rTlv039);
		pubBean.setField44(rTlv044);
		clearReversal();
		String rTlv068 = bmptlv.getTLVFieldData("068"); // 用户标识
		Log.d(TAG,"用户标识:rTlv068:"+rTlv068);		
		String rTlv069 = bmptlv.getTLVFieldData("069"); //用户是否关注公众账号
		Log.d(TAG,"用户是否关注公众账号:rTlv069:"+rTlv069);	
		String rTlv070 = bmptlv.getTLVFieldData("070"); //微信交易类型	
		Log.d(TAG,"微信交易类型:rTlv070:"+rTlv070);	
		String rTlv071 = bmptlv.getTLVFieldData("071"); // 付款银行
		Log.d(TAG,"付款银行:rTlv071:"+rTlv071);	
		String rTlv072 = bmptlv.getTLVFieldData("072"); // 总金额
		Log.d(TAG,"总金额:rTlv072:"+rTlv072);
		
		// Field 072 replaces the amount when it is present and numeric. A value that does not
		// parse leaves the old amount.
		if (rTlv072 != null && rTlv072.length() > 0)
		{
		    try
		    {
		    	pubBean.setAmount(Long.valueOf(rTlv072));
		    }catch (Exception e){}
		}

		String rTlv073 = bmptlv.getTLVFieldData("073"); // 现金券金额
		Log.d(TAG,"现金券金额:rTlv073:"+rTlv073);	
		// The real amount is the amount minus the coupon. For 072 "1000" and 073 "200", preAmount
		// is 200 and realAmount is 800. Because 072 is parsed first, the subtraction uses the host
		// total.
		if (rTlv073 != null && rTlv073.length() > 0)
		{
		    try
		    {
		    	pubBean.setPreAmount(Long.valueOf(rTlv073));
		    	pubBean.setRealAmount(pubBean.getAmount()-Long.valueOf(rTlv073)); 
		    }catch (Exception e){}
		}
		String rTlv074 = bmptlv.getTLVFieldData("074"); // 货币种类
		Log.d(TAG,"货币种类:rTlv074:"+rTlv074);	
		String rTlv075 = bmptlv.getTLVFieldData("075"); // 支付完成时间
		Log.d(TAG,"支付完成时间:rTlv075:"+rTlv075);	
		// A 14-character time splits into 8 date characters and 6 time characters. Any other
		// length keeps the existing date and time.
		if (rTlv075 != null && rTlv075.length() == 14)
		{
			pubBean.setDate(rTlv075.substring(0, 8));
			pubBean.setTime(rTlv075.substring(8, 14));
		}
		
		String rTlv801 = bmptlv.getTLVFieldData("801"); // 微信/支付宝/银联订单号
		Log.d(TAG,"订单号:rTlv801:"+rTlv801);
		pubBean.setCodeOrderNo(rTlv801);
		String rTlv803 = bmptlv.getTLVFieldData("803"); 
		Log.d(TAG,"外部订单号:rTlv803:"+rTlv803);
	}
	

	/**
	 * Each request code updates pubBean or commBean for the step that follows. Most non-OK results
	 * cancel the sale.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESCODE_INPUT_AMOUNT) {
			if (resultCode == Activity.RESULT_OK) {

				AmountBean amountBean = (AmountBean) data
						.getSerializableExtra("AMOUNTBEAN");
				if (amountBean != null) {
					pubBean.setAmount(amountBean.getAmount());
				}
			} else {
				ToastUtils.show(HbBmpScanPayActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_INPUT_TEXT) {
			if (resultCode == Activity.RESULT_OK) {

				TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
				if (textMsgBean != null) {
					pubBean.setPayCode(textMsgBean.getContent());
				}
			} else {
				ToastUtils.show(HbBmpScanPayActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_COMM) {

			// The returned CommBean replaces the local one, so unPacket reads its received data.
			if (resultCode == Activity.RESULT_OK) {

				commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
				if (commBean == null) {
					ToastUtils.show(HbBmpScanPayActivity.this, "数据接收失败");
					finish(RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(HbBmpScanPayActivity.this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_CONTINUE) {

			// The query screen's PubBean replaces the local one whenever data is returned. A
			// non-OK result then shows its field 044 and cancels.
			if (data != null) {
				pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
			}
			if (resultCode != Activity.RESULT_OK) {
				ToastUtils.show(HbBmpScanPayActivity.this, pubBean.getField44());
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_CLOSE) {
			// Cancels in both cases, recording "已冲正" in field 044 only on an OK result.
			if (resultCode == Activity.RESULT_OK) {
				pubBean.setField44("已冲正");
			}
			finish(RESULT_CANCELED);
		} else if(requestCode == RESCODE_PRINT_ELECINVOCE) {
			if(resultCode == Activity.RESULT_OK) {
				if(data != null) {
					PubBean result = (PubBean) data.getSerializableExtra("PUBBEAN");			
					// The invoice string is copied only when the returned bean carries a non-empty
					// one.
					if((result != null) && (!StringUtils.isEmpty(result.getElecInvoiceStr()))){
						pubBean.setElecInvoiceStr(result.getElecInvoiceStr());
						Log.d(TAG,"getElecInvoiceStr ="+pubBean.getElecInvoiceStr());
					}
				}
				
				
			}
		}
	}
		
}
