/*
 * Runs an online reprint of a transaction on this channel. It collects the pay mode and an
 * original order or reference number, either from the launching intent or from child screens, then
 * sends a signed JSON query and checks the signed reply. On success it updates the matching stored
 * record and prints the receipt. Steps registered in addTxnSteps fill the shared pubBean and
 * commBean, and onActivityResult writes each child screen's answer back into those fields before a
 * following step reads them. Under pay mode "2", an order number starting with A or a is handed to
 * BmpScanReprintOnlineActivity, and the request, reply and print steps are only added otherwise.
 */
package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.Jni.BmpSecretKey;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.bmp.zhscanpay.BmpScanReprintOnlineActivity;
import com.braletec.cashier.activity.trans.common.ChoseReprintTypeActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.GetPayCodeActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Base64Util;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.RSAUtils;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class BmpcReprintOnlineActivity extends TransBaseActivity {
	private String TAG = "BmpcReprintOnlineActivity";
	private CommBean commBean;
	/**
	 * Request codes passed with startActivity; onActivityResult branches on them to decide which
	 * field the child screen's answer fills.
	 */
	private static int RESCODE_CHOSE_REPRINT_TYPE = 0x01;
	private static int RESCODE_INPUT_ORDER = 0x02;
	private static int RESCODE_INPUT_REFNUM = 0x03;
	private static int RESCODE_COMM = 0x04;
	private static int RESCODE_PRINT_WATER = 0x05;
	private static int RESCODE_QBCP_REPRINT = 0x06;
	/**
	 * Original reference and order numbers from the launching intent; when they are null, the
	 * third step prompts for one instead.
	 */
	private String orgRefNo;
	private String orgOrderNo;
	/**
	 * Pay mode string, checked below against "1", "2" and "3". Null means the user is asked to
	 * choose one, and both setPacket and unPacket branch on it.
	 */
	private String paymode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();
		// Intent extras are read before the steps run, so the steps can skip prompts for values
		// the caller already supplied.
		paymode = getIntent().getStringExtra("paymode");
		LoggerUtils.d(TAG + ": paymode" + paymode);
		orgRefNo = getIntent().getStringExtra("orgRefNo");
		orgOrderNo = getIntent().getStringExtra("orderNo");
		LoggerUtils.d(TAG + ": orgRefNo" + orgRefNo + ", orgOrderNo" + orgOrderNo);
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {
			@Override
			public void run() {
				// Each run starts from a fresh CommBean marked for HTTP. setPacket later fills it
				// with the request bytes, and onActivityResult replaces it with the one
				// CommunicateActivity returns.
				commBean = new CommBean();
				commBean.setHttp(true);
				commBean.setUrl("https://gateway.example/gateway/bmpapi/postrans");
				commBean.setPayChannel("bmpc");
				initPubBean();
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// The choice screen is shown only when the caller gave no pay mode; its result
				// sets paymode in onActivityResult, and cancelling finishes the activity.
				if (paymode == null) {
					Intent choseRePrintTypeIntent = new Intent(BmpcReprintOnlineActivity.this,
							ChoseReprintTypeActivity.class);
					startActivity(choseRePrintTypeIntent, RESCODE_CHOSE_REPRINT_TYPE);
				}
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// Pay mode "2" prefers an order number, then a reference number, and prompts on
				// GetPayCodeActivity only when neither was passed. Every other mode, including
				// null, needs a reference number.
				if ("2".equals(paymode)) {
					if (orgOrderNo != null) {
						pubBean.setCodeOrderNo(orgOrderNo);
					} else if (orgRefNo != null) {
						pubBean.setOldRefnum(orgRefNo);
					} else {
						TextMsgBean textMsgBean = new TextMsgBean("联机重打印", "请扫描或输入原订单号", false);
						// Auto scan and auto return are enabled only for firmPosType values 0 to
						// 3; any other value leaves the prompt in manual entry.
						if (ParamsUtil.getInt(AppParam.System.firmPosType) == 0
								|| ParamsUtil.getInt(AppParam.System.firmPosType) == 1
								|| ParamsUtil.getInt(AppParam.System.firmPosType) == 2
								|| ParamsUtil.getInt(AppParam.System.firmPosType) == 3) {
							textMsgBean.setAutoScan(true);
							textMsgBean.setAutoReturn(true);
						}
						Intent inputTextIntent = new Intent(BmpcReprintOnlineActivity.this, GetPayCodeActivity.class);
						inputTextIntent.putExtra("TEXTMSGBEAN", textMsgBean);
						startActivity(inputTextIntent, RESCODE_INPUT_ORDER);
					}
				} else {
					if (orgRefNo != null) {
						pubBean.setOldRefnum(orgRefNo);
					} else {
						TextMsgBean textMsgBean = new TextMsgBean("联机重打印", "请输入原参考号", false);
						Intent inputTextIntent = new Intent(BmpcReprintOnlineActivity.this, InputTextActivity.class);
						inputTextIntent.putExtra("TEXTMSGBEAN", textMsgBean);
						startActivity(inputTextIntent, RESCODE_INPUT_REFNUM);
					}
				}
			}
		});
		addStep(new Runnable() {
			@Override
			public void run() {
				// An order number beginning with A or a goes to the separate scan reprint screen,
				// which returns its own PubBean. Anything else, including a null order number,
				// appends the request, reply and print steps.
				if ("2".equals(paymode) && pubBean.getCodeOrderNo() != null
						&& (pubBean.getCodeOrderNo().startsWith("A") || pubBean.getCodeOrderNo().startsWith("a"))) {
					Intent intent = new Intent(BmpcReprintOnlineActivity.this, BmpScanReprintOnlineActivity.class);
					intent.putExtra("orderNo", pubBean.getCodeOrderNo());
					intent.putExtra("isThirdInvoke", "1");
					startActivity(intent, RESCODE_QBCP_REPRINT);
				} else {
					setSetp();
				}
			}
		});
	}

	/**
	 * Appends three steps after the current ones: build and send the request, parse the reply,
	 * then either update the record and print, or give up.
	 */
	private void setSetp() {
		addStep(new Runnable() {
			@Override
			public void run() {
				setPacket();

				// CommunicateActivity receives the CommBean holding the framed request; its
				// returned copy, stored by onActivityResult, carries the reply data that unPacket
				// reads.
				Intent communicateIntent = new Intent(BmpcReprintOnlineActivity.this, CommunicateActivity.class);
				communicateIntent.putExtra("COMMBEAN", commBean);
				startActivity(communicateIntent, RESCODE_COMM);
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				unPacket();
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				// Only respcode "00" counts as success. Any other code, including null when the
				// reply set none, is shown together with the result text and the activity cancels.
				if ("00".equals(pubBean.getResCode())) {
					// 交易成功
					try {
						// 更新流水
						if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_REFUND
								|| pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_REFUND
								|| pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_REFUND
								|| pubBean.getTransType() == AppConstant.TransType.REFUND
								|| pubBean.getTransType() == AppConstant.TransType.FACE_REFUND) {
							// 退款
							Water water = findWaterByRefundCodeOrderNo(pubBean.getCodeRefundOrderNo());
							// Refund types are looked up by refund order number and everything
							// else by order number. A record is rewritten only while its status is
							// 0, so one already at 1, or not found, is left as it is.
							if (water != null && water.getStatus() == 0) {
								pubBeanToWater(water, pubBean);
								water.setStatus(1);
								water.setSendFlag(1);
								updateWater(water);
							}
						} else {
							// 消费、消费撤销
							Water water = findWaterByCodeOrderNo(pubBean.getCodeOrderNo());
							if (water != null && water.getStatus() == 0) {
								pubBeanToWater(water, pubBean);
								water.setStatus(1);
								water.setSendFlag(1);
								updateWater(water);
							}
						}
						ToastUtils.show(BmpcReprintOnlineActivity.this, "交易成功");
					} catch (Exception e) {
						// A failure while updating the record is only logged, so the receipt is
						// still printed.
						e.printStackTrace();
					}
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					// Print type 8 and the configured copy count (default 2) go to PrinterActivity
					// with the updated pubBean.
					printerBean.setPrintType(8);
					printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
					Intent printerIntent = new Intent(BmpcReprintOnlineActivity.this, PrinterActivity.class);
					printerIntent.putExtra("PRINTERBEAN", printerBean);
					startActivity(printerIntent, RESCODE_PRINT_WATER);
				} else {
					// 交易不成功返回首页
					ToastUtils.toastOnUiThread(BmpcReprintOnlineActivity.this,
							pubBean.getResCode() + pubBean.getField44());
					finish(RESULT_CANCELED);
				}
			}
		});
	}

	private void setPacket() {
		try {
			JSONObject paramsObjonline = new JSONObject();
			// The channel number prefixed to the request defaults to "0004". Modes 1, 2 and 3 read
			// it from configuration with the fallbacks shown, and any other mode keeps the
			// default.
			String channelNo = "0004";
			if ("1".equals(paymode)) {
				channelNo = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
			} else if ("2".equals(paymode)) {
				channelNo = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL, "0004");
			} else if ("3".equals(paymode)) {
				channelNo = ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL, "0002");
			}
			paramsObjonline.put("paymode", paymode);
			// Transaction type is fixed at "4" and countseq at "0". With org.json, putting a null
			// value drops the key, so a missing reference or order number leaves its key out of
			// the JSON.
			paramsObjonline.put("transtype", "4");
			paramsObjonline.put("countno", pubBean.getCountNo());
			paramsObjonline.put("countseq", "0");
			paramsObjonline.put("terminal_serialno", pubBean.getBmpTraceNo());
			paramsObjonline.put("rrn", pubBean.getOldRefnum());
			paramsObjonline.put("orderid", pubBean.getCodeOrderNo());
			// 加签名
			try {
				// The signature block concatenates transtype, a fixed "0.00" and the terminal
				// serial number, e.g. "4", "0.00" and "000123" give "40.00000123". It is
				// RSA-encrypted with the server public key and Base64-encoded into macdata; if
				// signing throws, the request goes out without macdata.
				byte[] data = RSAUtils.encryptByPublicKey((paramsObjonline.getString("transtype") + "0.00"
						+ paramsObjonline.getString("terminal_serialno")).getBytes(), BmpSecretKey.getServerPublicKey());
				paramsObjonline.put("macdata", Base64Util.encode(data));
			} catch (Exception e) {
				e.printStackTrace();
			}
			String params = paramsObjonline.toString();
			// 4 字节通道号 + 报文
			byte[] b = new byte[StringUtils.length(params) + 4];
			// The first four bytes of the channel number form the prefix and the JSON bytes
			// follow. A channel number shorter than four bytes makes arraycopy throw, which the
			// outer catch turns into a cancel.
			System.arraycopy(channelNo.getBytes(), 0, b, 0, 4);
			System.arraycopy(BytesUtils.getBytes(params), 0, b, 4, StringUtils.length(params));
			commBean.setSendData(b);
		} catch (JSONException e) {
			e.printStackTrace();
			finish(RESULT_CANCELED);
		} catch (Exception e) {
			e.printStackTrace();
			finish(RESULT_CANCELED);
		}

	}

	private void unPacket() {
		// The reply arrives as a hex string. After decoding it, the first four bytes are skipped
		// and the rest is read as GBK JSON.
		byte[] bRecv = BytesUtils.hexStringToBytes(commBean.getRecvData());
		try {
			String jsondata = new String(BytesUtils.subBytes(bRecv, 4, bRecv.length - 4), "GBK");
			LoggerUtils.d("jsondata:" + jsondata);
			// 解析数据
			JSONObject repsObj = new JSONObject(jsondata);
			// Each field is copied only when its key is present, so absent keys leave the values
			// pubBean already had.
			if (repsObj.has("respcode"))
				pubBean.setResCode(repsObj.getString("respcode"));
			if (repsObj.has("result"))
				pubBean.setField44(repsObj.getString("result"));
			if (repsObj.has("merchant_code"))
				pubBean.setShopID(repsObj.getString("merchant_code"));
			if (repsObj.has("terminal_code"))
				pubBean.setPosID(repsObj.getString("terminal_code"));
			if (repsObj.has("transdate"))
				pubBean.setDate(repsObj.getString("transdate"));
			if (repsObj.has("transtime"))
				pubBean.setTime(repsObj.getString("transtime"));
			if (repsObj.has("abctraceno"))
				pubBean.setTraceNo(repsObj.getString("abctraceno"));
			if (repsObj.has("abcbatchno"))
				pubBean.setBatchNo(repsObj.getString("abcbatchno"));
			if (repsObj.has("abcvoucherno"))
				pubBean.setInvoice(repsObj.getString("abcvoucherno"));
			if (repsObj.has("rrn"))
				pubBean.setSystemRefNum(repsObj.getString("rrn"));
			if (repsObj.has("amount")) {
				// 金额转换
				String amountRespStr = repsObj.getString("amount");
				try {
					// Amounts become cents: "12.5" is scaled to 12.50 and multiplied to 1250. An
					// unparsable amount, or one with more than two decimals, makes BigDecimal
					// throw, and the amount is then left unchanged.
					BigDecimal bg = new BigDecimal(amountRespStr).setScale(2);
					pubBean.setAmount(bg.multiply(new BigDecimal("100")).longValue());
					LoggerUtils.d("amount:" + pubBean.getAmount());
				} catch (Exception e2) {
				}
			}
			if (repsObj.has("payamount")) {
				// 金额转换
				String realAmountRespStr = repsObj.getString("payamount");
				try {
					BigDecimal bg = new BigDecimal(realAmountRespStr).setScale(2);
					pubBean.setRealAmount(bg.multiply(new BigDecimal("100")).longValue());
					LoggerUtils.d("real amount:" + pubBean.getRealAmount());
				} catch (Exception e2) {
				}
			}
			// 如果有user_id,则把它赋给sub_openid
			if (repsObj.has("user_id"))
				pubBean.setUserId(repsObj.getString("user_id"));
			// sub_openid is used when present; otherwise a non-empty user_id is copied into it.
			if (repsObj.has("sub_openid")) {
				pubBean.setSubOpenId(repsObj.getString("sub_openid"));
			} else {
				if (!StringUtils.isEmpty(pubBean.getUserId())) {
					pubBean.setSubOpenId(pubBean.getUserId());
				}
			}
			if ("2".equals(paymode)) {
				// For pay mode "2", origtranstype is required: getString throws when it is
				// missing, and the outer catch then cancels.
				String origtranstype = repsObj.getString("origtranstype");
				if ("1".equals(origtranstype)) {
					// 消费
					// 同步订单号
					if (repsObj.has("orderid"))
						pubBean.setCodeOrderNo(repsObj.getString("orderid"));
					// 通道
					if (repsObj.has("channelno")) {
						// Channel 3 sets only the pay type, so the transaction type keeps its
						// previous value; unlisted channel numbers change neither.
						switch (repsObj.getInt("channelno")) {
						case 1:
							pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
							pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_SCAN);
							break;
						case 2:
							pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
							pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_SCAN);
							break;
						case 3:
							pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
							break;
						case 4:
							pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
							pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_SCAN);
							break;
						}
					}

				} else if ("2".equals(origtranstype)) {
					// 撤销
					// 同步订单号
					if (repsObj.has("orderid"))
						pubBean.setCodeRefundOrderNo(repsObj.getString("orderid"));
					// 同步原订单号
					if (repsObj.has("origorderId"))
						pubBean.setCodeOrderNo(repsObj.getString("origorderId"));
					// 通道
					if (repsObj.has("channelno")) {
						// For a void, only channel 4 sets the pay and transaction types; other
						// channels leave both unchanged.
						if (repsObj.getInt("channelno") == 4) {
							pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
							pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_VOID);
						}
					}
				} else if ("3".equals(origtranstype)) {
					// 退货
					// 同步订单号
					if (repsObj.has("orderid"))
						pubBean.setCodeRefundOrderNo(repsObj.getString("orderid"));
					// 同步原订单号
					if (repsObj.has("origorderId"))
						pubBean.setCodeOrderNo(repsObj.getString("origorderId"));
					// 通道
					if (repsObj.has("channelno")) {
						switch (repsObj.getInt("channelno")) {
						case 1:
							pubBean.setPayType(AppConstant.PAYTYPE_WECHATPAY);
							pubBean.setTransType(AppConstant.TransType.ZH_WEIXIN_REFUND);
							break;
						case 2:
							pubBean.setPayType(AppConstant.PAYTYPE_ALIPAY);
							pubBean.setTransType(AppConstant.TransType.ZH_ALIPAY_REFUND);
							break;
						case 3:
							pubBean.setPayType(AppConstant.PAYTYPE_QQPAY);
							break;
						case 4:
							pubBean.setPayType(AppConstant.PAYTYPE_UNIONPAY);
							pubBean.setTransType(AppConstant.TransType.ZH_YINLIAN_REFUND);
							break;
						}
					}
				}
			} else if ("1".equals(paymode) || "3".equals(paymode)) {
				// 银行卡、刷脸：按原交易类型
				String origtranstype = repsObj.optString("origtranstype");
				// Pay mode "3" selects the face pay type and the face variants. origtranstype "2"
				// gives VOID in both modes, "3" gives a refund, and anything else gives a sale,
				// including a missing value that optString reads as empty.
				boolean face = "3".equals(paymode);
				pubBean.setPayType(face ? AppConstant.PAYTYPE_FACE : AppConstant.PAYTYPE_BANKCARD);
				pubBean.setTransType("2".equals(origtranstype) ? AppConstant.TransType.VOID
						: "3".equals(origtranstype) ? (face ? AppConstant.TransType.FACE_REFUND : AppConstant.TransType.REFUND)
						: face ? AppConstant.TransType.FACE_SALE : AppConstant.TransType.SALE);
			}

			// 验签
			if (repsObj.has("macdata")) {
				try {
					String signMsg = repsObj.getString("macdata");
					LoggerUtils.d("macdata:" + signMsg);
					byte[] data = Base64Util.decode(signMsg);
					// The decrypted macdata must equal transtype, amount (or "0.00" when absent),
					// terminal_serialno and respcode concatenated, e.g. "4", "12.50", "000123" and
					// "00" give "412.5000012300". A mismatch or any exception shows an error and
					// cancels.
					data = RSAUtils.decryptByPrivateKey(data, BmpSecretKey.getClientPrivateKey());
					String amountStr = "0.00";
					if (repsObj.has("amount")) {
						amountStr = repsObj.getString("amount");
					}
					String block = repsObj.getString("transtype") + amountStr
							+ repsObj.getString("terminal_serialno") + repsObj.getString("respcode");
					LoggerUtils.d("block:" + block);
					LoggerUtils.d("decryptedData:" + new String(data));
					if (!block.equals(new String(data))) {
						ToastUtils.toastOnUiThread(BmpcReprintOnlineActivity.this, "数据校验失败!");
						finish(RESULT_CANCELED);
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.toastOnUiThread(BmpcReprintOnlineActivity.this, "数据校验失败!");
					finish(RESULT_CANCELED);
					return;
				}
			} else if ("00".equals(pubBean.getResCode())) {
				// A reply without macdata is accepted only when it is not a success; a "00" reply
				// with no signature is rejected.
				ToastUtils.toastOnUiThread(BmpcReprintOnlineActivity.this, "数据校验失败!");
				finish(RESULT_CANCELED);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtils.showLong(BmpcReprintOnlineActivity.this, "返回数据有误！");
			finish(RESULT_CANCELED);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESCODE_CHOSE_REPRINT_TYPE) {
			if (resultCode == Activity.RESULT_OK) {
				// The chosen pay mode replaces the null one before the third step checks it.
				paymode = data.getStringExtra("REPRINTTYPE");
			} else {
				ToastUtils.show(BmpcReprintOnlineActivity.this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_INPUT_REFNUM) {
			if (resultCode == Activity.RESULT_OK) {
				TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
				if (textMsgBean != null) {
					// A null TextMsgBean leaves the reference number unset even though the result
					// was OK.
					pubBean.setOldRefnum(textMsgBean.getContent());
				}
			} else {
				ToastUtils.show(BmpcReprintOnlineActivity.this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_INPUT_ORDER) {
			if (resultCode == Activity.RESULT_OK) {
				TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
				if (textMsgBean != null) {
					pubBean.setCodeOrderNo(textMsgBean.getContent());
				}
			} else {
				ToastUtils.show(BmpcReprintOnlineActivity.this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_COMM) {
			if (resultCode == Activity.RESULT_OK) {
				// Replacing commBean gives unPacket the reply; a missing bean cancels the run.
				commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
				if (commBean == null) {
					ToastUtils.show(BmpcReprintOnlineActivity.this, "数据接收失败");
					finish(RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(BmpcReprintOnlineActivity.this, "用户取消");
				finish(RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_QBCP_REPRINT) {
			// The scan reprint screen's PubBean replaces the current one whenever data comes back,
			// and any result other than OK cancels.
			if (data != null) pubBean = (PubBean) data.getSerializableExtra("PUBBEAN");
			if (resultCode != Activity.RESULT_OK) {
				finish(RESULT_CANCELED);
			}
		}
	}
}
