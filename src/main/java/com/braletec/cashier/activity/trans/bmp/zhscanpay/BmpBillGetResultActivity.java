/*
 * Runs a scan-to-pay bill transaction as an ordered chain of steps that share pubBean, commBean
 * and water, so the steps must run in the order they are added. The steps prune and check the
 * local transaction log, reuse the previous transaction data, call doReverse, record a pending log
 * entry, show a QR code and then poll the host. setPacket builds a signed JSON request and frames
 * it for one of three transport modes. commAndWaitForResult sends that request and calls unPacket,
 * which fills pubBean from the reply and verifies the returned check block. On approval the log
 * entry is marked successful and a receipt is printed through PrinterActivity.
 */
package com.braletec.cashier.activity.trans.bmp.zhscanpay;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.cashier.zxing.encoding.EncodingHandler;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.JsonObject;
import com.google.zxing.WriterException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BmpBillGetResultActivity extends CommunicateActivity {
	private String TAG = BmpBillGetResultActivity.class.getSimpleName();
	/**
	 * Log entry created in the recording step and updated in the final step after the host
	 * approves.
	 */
	private Water water;
	/**
	 * Request code checked in onActivityResult for the communication screen. The print and close
	 * codes are declared at the end of the class.
	 */
	private static int RESCODE_COMM = 0;
	private LinearLayout ll_comm_view, ll_progress_bar;
	private TextView tv_comm_tips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These views are filled by the QR step: the QR image is added to ll_show and the tip text
		// is replaced.
		tv_comm_tips = (TextView) findViewById(R.id.tv_comm_tips);
		ll_comm_view = (LinearLayout) findViewById(R.id.ll_show);
		ll_progress_bar = (LinearLayout) findViewById(R.id.ll_progress_bar);	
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
				// 判断流水是否满
				int maxTransCount = ParamsUtil
						.getInt(AppParam.System.MAX_TRANS_COUNT);
				// The cutoff is today minus MAX_TRANS_DAYS, formatted as yyyyMMdd. With the
				// default of 7 it is the date seven days back.
				java.util.Calendar cd = java.util.Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				cd.add(java.util.Calendar.DATE,
						0 - ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
				String date = sdf.format(cd.getTime());
				// Old entries are deleted before the count check so that expired records free room
				// in the log.
				WaterDb.deleteByDate(date);
				// The log counts as full once its count reaches the maximum, so an equal count
				// also cancels.
				if (maxTransCount <= WaterDb.getWaterCount()) {
					ToastUtils.show(BmpBillGetResultActivity.this, "交易流水已满，请先结算");
					BmpBillGetResultActivity.this.finish(RESULT_CANCELED);
					return;
				}
				// The transaction continues with the previous transaction's data, including its
				// trace number.
				if (oldPubBean != null) {
					pubBean = oldPubBean;
					LoggerUtils.e("oldPubBean trace:" + pubBean.getTraceNo());
				} else {
					LoggerUtils.e("oldPubBean is null !");
					ToastUtils.show(BmpBillGetResultActivity.this, "交易失败");
					finish(RESULT_CANCELED);
				}
			}
		});

		addStep(new Runnable() {

			@Override
			public void run() {
				doReverse();
			}
		});

		addStep(new Runnable() {

			@Override
			public void run() {
				try {
					// The invoice number is assigned before the log entry is built so that the
					// stored entry carries it. The entry is then reloaded by that invoice so the
					// final step updates what was actually saved.
					addInvoiceNo();
					LoggerUtils.d("addwater");
					water = getWater(pubBean);
					// 记录流水
					addWater(water);
					LoggerUtils.e("addwater invoice:" + pubBean.getInvoice());
					water = findWaterByInvoice(pubBean.getInvoice());
				} catch (Exception e) {
					e.printStackTrace();
					finish(RESULT_CANCELED);
				}
			}
		});
		
		//生成二维码
		addStep(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The code string from pubBean becomes the QR content, drawn as a 350-pixel
					// bitmap. A null string or an encoding error cancels the transaction.
					String qrurl = pubBean.getCodeStr();
					if (qrurl != null) {
						Bitmap qrImage = EncodingHandler.createQRCode(qrurl, 350);
						ImageView image = new ImageView(BmpBillGetResultActivity.this);
						image.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						image.setImageBitmap(qrImage);
						ll_comm_view.addView(image);
						tv_comm_tips.setText("请扫码二维码付款");
					} else {
						LoggerUtils.e("qr url is null !");
						ToastUtils.show(BmpBillGetResultActivity.this, "生成二维码失败");
						finish(RESULT_CANCELED);
					}
				} catch (WriterException e) {
					e.printStackTrace();
					ToastUtils.show(BmpBillGetResultActivity.this, "生成二维码失败");
					finish(RESULT_CANCELED);
				}
			}
		});
		
		// Runs asynchronously because polling blocks on network calls and on five-second sleeps.
		addAsyncStep(new Runnable() {
			
			@Override
			public void run() {
				setPacket();
				if (!commAndWaitForResult()) {
					finish(RESULT_CANCELED);
					return;
				}
			}
		});
		
		addStep(new Runnable() {

			@Override
			public void run() {
				try {
					LoggerUtils.d("updateWater");
					// Any exception while updating the log is only printed, so the receipt is
					// still printed afterwards.
					pubBeanToWater(water, pubBean);
					// 交易成功
					water.setStatus(1);
					water.setSendFlag(1);
					updateWater(water);
					ToastUtils.show(BmpBillGetResultActivity.this, "交易成功");
				} catch (Exception e) {
					e.printStackTrace();
				}
				PrinterBean printerBean = new PrinterBean();
				printerBean.setPubBean(pubBean);
				// Print type 8. The copy count comes from print_qrnum and defaults to 1.
				printerBean.setPrintType(8);
				printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_qrnum, 1));
				Intent intent = new Intent(BmpBillGetResultActivity.this,
						PrinterActivity.class);
				intent.putExtra("PRINTERBEAN", printerBean);
				startActivity(intent, RESCODE_PRINT_WATER);
			}
		});
	}

	/**
	 * 构造组合发送交易数据包
	 */
	private void setPacket() {
		JsonObject senddata = new JsonObject();
		// Maps the pay type to the host's channel and transaction type. An unlisted pay type adds
		// neither field, so the macdata step below throws on the missing transtype; the catch
		// swallows it and the request is sent without macdata.
		int payType = pubBean.getPayType();
		switch (payType) {
		case 2://WEIXIN
			senddata.addProperty("channelno", "1");
			senddata.addProperty("transtype", "4");
			break;
		case 3://ALIPAY
			senddata.addProperty("channelno", "2");
			senddata.addProperty("transtype", "4");
			break;
		case 4://YINLIAN
			senddata.addProperty("channelno", "4");
			senddata.addProperty("transtype", "15");
			break;
		case 6:
			senddata.addProperty("channelno", "3");
			senddata.addProperty("transtype", "4");
			break;
		default:
			break;
		}
		senddata.addProperty("countno", pubBean.getCountNo());
		senddata.addProperty("terminal_serialno", pubBean.getBmpTraceNo());
		try {
			// The check block is transtype + "0.00" + terminal serial number, RSA-encrypted with
			// the server public key and then Base64-encoded. For example, transtype "4" and serial
			// "000123" give the block "40.00000123".
			senddata.addProperty("macdata", Base64Util.encode(
					RSAUtils.encryptByPublicKey((senddata.get("transtype").getAsString() + "0.00" + senddata.get("terminal_serialno").getAsString()).getBytes(), 
							BmpSecretKey.getServerPublicKey())));
		} catch (Exception e) {
			e.printStackTrace();
		}
		String sendDatas = senddata.toString();
		LoggerUtils.d("sendData:" + sendDatas);
		// In HTTP mode the payload is misTpdu, then bus_code (default FF01), then the hex of "HQ"
		// plus the JSON. In MIS mode it is the hex of "HQ" plus the JSON. In both, the two-byte
		// length flag is set.
		if (commBean.isHttp()) {
			commBean.setAdd2Len(true);
			commBean.setSendData(ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01")
					+ BytesUtils.bytesToHex(BytesUtils.getBytes("HQ" + sendDatas)));
		} else if (ParamsUtil.getBoolean("hostMisMode", false)) {
			sendDatas = "HQ" + sendDatas;
			commBean.setAdd2Len(true);
			commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendDatas)));
		} else {
			// Plain TCP mode goes to the scan host and adds a six-digit decimal length prefix
			// instead. For example, a 120-character JSON gets the prefix "000120".
			commBean.setIp(ParamsUtil.getString("hostScanIp"));
			commBean.setPort(ParamsUtil.getInt("hostScanPort"));
			sendDatas = String.format("%06d", sendDatas.length()) + sendDatas;
			commBean.setAdd2Len(false);
			commBean.setSendData(BytesUtils.bytesToHex(BytesUtils.getBytes(sendDatas)));
		}
	}

	// 解析返回报文
	private void unPacket() {
		String receData = commBean.getRecvData();
		byte[] data = null;
		if (commBean.isHttp()) {
			// HTTP replies skip their first 14 hex characters (7 bytes) before being decoded as
			// GBK. In plain TCP mode the received text is parsed as it is.
			data = BytesUtils.hexStringToBytes(receData.substring(14));
			try {
				receData = new String(data, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				receData = null;
			}
		} else if (ParamsUtil.getBoolean("hostMisMode", false)) {
			data = BytesUtils.hexStringToBytes(receData);
			try {
				receData = new String(data, "GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				receData = null;
			}
		}
		if (receData != null) {
			JSONObject reqdata;
			try {
				reqdata = new JSONObject(receData);
				// 结果码
				if (reqdata.has("respcode")) {
					pubBean.setResCode(reqdata.getString("respcode"));
				}
				// 失败原因
				if (reqdata.has("result")) {
					pubBean.setField44(reqdata.getString("result"));
				}
				// 交易类型
				if (reqdata.has("transname")) {
					pubBean.setTransName(reqdata.getString("transname"));
				}
				// 商户号
				if (reqdata.has("merchant_code")) {
					pubBean.setShopID(reqdata.getString("merchant_code"));
				}
				// 终端号
				if (reqdata.has("terminal_code")) {
					pubBean.setPosID(reqdata.getString("terminal_code"));
				}
				// 日期
				if (reqdata.has("transdate")) {
					pubBean.setDate(reqdata.getString("transdate"));
				}
				if (reqdata.has("transtime")) {
					pubBean.setTime(reqdata.getString("transtime"));
				}
				// 凭证号
				if (reqdata.has("abctraceno")) {
					pubBean.setTraceNo(reqdata.getString("abctraceno"));
				}
				//批次号
				if (reqdata.has("abcbatchno")) {
					pubBean.setBatchNo(reqdata.getString("abcbatchno"));
				}
				//RRN
				if (reqdata.has("rrn")) {
					pubBean.setSystemRefNum(reqdata.getString("rrn"));
				}
				if (reqdata.has("channelno")) {
					// Converts the channel back to a pay type and transaction type. Channel 3 sets
					// only the pay type and leaves the transaction type unchanged.
					switch (reqdata.getInt("channelno")) {
					case 1:
						pubBean.setPayType(2/*weixin*/);
						pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_BILL/*weixin*/);
						break;
					case 2:
						pubBean.setPayType(3/*alipay*/);
						pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_BILL/*alipay*/);
						break;
					case 3:
						pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
						break;
					case 4:
						pubBean.setPayType(4/*yinlian*/);
						pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_BILL/*yinlian*/);
						break;
					default:
						break;
					} 
				}
				// 服务端平台订单号
				if (reqdata.has("orderid")) {
					pubBean.setCodeOrderNo(reqdata.getString("orderid"));
				}

				// 实付金额
				if (reqdata.has("payamount")) {
					try {
						String amount = reqdata.getString("payamount");
						// Removes the decimal point and parses the rest, so "12.34" becomes 1234.
						// A parse failure is ignored and the real amount stays unchanged.
						pubBean.setRealAmount(Long.valueOf(amount.replace(".",
								"")));
					} catch (Exception e) {
					}
				}
				
				if (reqdata.has("macdata")) {
					try {
						// The reply's macdata is decrypted with the client private key and must
						// equal transtype + amount + terminal serial + respcode. For example, "4"
						// + "0.01" + "000123" + "00" gives "40.0100012300". A mismatch or any
						// exception forces the code "FF" or cancels the transaction.
						byte[] decryptedData = RSAUtils.decryptByPrivateKey(
								Base64Util.decode(reqdata.getString("macdata")),
								BmpSecretKey.getClientPrivateKey());
						
						String transtype = "";
						int payType = pubBean.getPayType();
						switch (payType) {
						case 2://WEIXIN
							transtype = "4";
							break;
						case 3://ALIPAY
							transtype = "4";
							break;
						case 4://YINLIAN
							transtype = "15";
							break;
						case 6:
							transtype = "4";
							break;
						default:
							break;
						}
						String block = transtype + reqdata.getString("amount")
								+ pubBean.getBmpTraceNo() 
								+ reqdata.getString("respcode");
						LoggerUtils.d("block:" + block);
						LoggerUtils.d("decryptedData:" + new String(decryptedData));
						if (!block.equals(new String(decryptedData))) {
							pubBean.setResCode("FF");
							ToastUtils.toastOnUiThread(this, "数据校验失败!");
							finish(RESULT_CANCELED);
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastUtils.toastOnUiThread(this, "数据校验失败!");
						finish(RESULT_CANCELED);
						return;
					}
				} else if ("00".equals(pubBean.getResCode())) {
					pubBean.setResCode("FF");
					ToastUtils.toastOnUiThread(this, "数据校验失败!");
					finish(RESULT_CANCELED);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.toastOnUiThread(this, "交易失败, 返回数据有误!");
				finish(RESULT_CANCELED);
			}
		} else {
			ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
			finish(RESULT_CANCELED);
			return;
		}
	}

	/**
	 * Returns true only for "00". The codes "NP" and "RB" mean still processing: the loop sleeps
	 * five seconds and polls again without using up a retry, so polling continues until a final
	 * code arrives or mContext becomes null. Only failed sends reduce the count of three.
	 */
	private boolean commAndWaitForResult() {
		int retryCount = 3;// 重试次数默认三次
		while (retryCount > 0 && mContext != null) {
			// Clears the previous reply so stale data is not parsed again if this send fails.
			commBean.setRecvData("");// 防止上次数据对本次产生影响
			if (commSendAndRecv()) {
				// The defaults "FF" and "交易失败" apply whenever the reply lacks respcode or result.
				pubBean.setResCode("FF");
				pubBean.setField44("交易失败");
				unPacket();
				if ("NP".equals(pubBean.getResCode())
						|| "RB".equals(pubBean.getResCode())) {// 交易处理中
					try {
						Thread.sleep(5 * 1000);
					} catch (Exception e) {

					}
					continue;
				} else if ("00".equals(pubBean.getResCode())) {
					return true;
				}
				return false;
			}
			retryCount--;
		}
		LoggerUtils.d("commAndWaitForResult return false");
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The communication and close request codes are handled the same way: the returned
		// CommBean replaces the current one, and a missing bean or any non-OK result cancels the
		// transaction.
		if (requestCode == RESCODE_COMM) {// 通讯
			if (resultCode == RESULT_OK) {
				commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
				if(commBean==null){
					ToastUtils.show(this, "数据接收失败");
					finish(RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_CLOSE) {
			if (resultCode == RESULT_OK) {
				commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
				if(commBean==null){
					ToastUtils.show(this, "数据接收失败");
					finish(RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(RESULT_CANCELED);
			}
		}
	}
	
	/**
	 * RESCODE_PRINT_WATER is the request code passed when starting PrinterActivity. This handler
	 * checks only the communication and close codes.
	 */
	private static int RESCODE_PRINT_WATER = 1;
	private static int RESCODE_CLOSE = 2;
}
