package com.braletec.cashier.activity.trans.misb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.InputPassWordActivity;
import com.braletec.cashier.activity.trans.common.InputTextActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.bean.PinPadBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 银行接口——退货
 *
 */
public class MisbRefundActivity extends TransBaseActivity {

	private String TAG = "MisbRefundActivity";
	private static int RESCODE_INPUT_AMOUNT = 0;
	private static int RESCODE_COMM_BMP = 1;
	private static int RESCODE_COMM_PINPAD = 2;
	private static int RESCODE_PRINT_WATER = 3;
	private static int RESCODE_INPUT_REFNO = 4;
	private static int RESCODE_INPUT_PASSWORD = 5;

	private Water water; //本次交易流水
	private Water orgWater; //原交易流水（本机有记录时）
	private TransBmp transBmp; // 原始8583包
	private CommBean commBean; //通信类，包括请求数据和通信结果数据
	private PinPadBean pinPadBean; // 密码键盘

	private String amount;
	private String sessionId;
	private String orgRefNo; //原参考号
	private String isThirdInvoke;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 初始化变量
	 */
	@Override
	protected void initDataBeforeSteps() {
		super.initDataBeforeSteps();

		amount = getIntent().getStringExtra("amt");
		sessionId = getIntent().getStringExtra("sessionId");
		orgRefNo = getIntent().getStringExtra("orgRefNo");
		isThirdInvoke = getIntent().getStringExtra("isThirdInvoke");

		LoggerUtils.d(TAG + ": amount" + amount + ", sessionId:" + sessionId
				+ ", orgRefNo:" + orgRefNo + ", isThirdInvoke:" + isThirdInvoke);
	}

	@Override
	protected void addTxnSteps() {
		// 步骤0：签到
		addStep(new Runnable() {

			@Override
			public void run() {
				boolean isBankLogin = ParamsUtil.getBoolean("is_bank_login", false);
				String bankLoginTime = ParamsUtil.getString("bank_login_time");
				if (!isBankLogin || !bankLoginTime.equals(TimeUtils.getCurrentDate())) { //判断BANK是否已经签到，并且签到是当天
					Intent i = new Intent(MisbRefundActivity.this, MisbLoginActivity.class);
					startActivity(i, 100);
				}
			}
		});

		// 步骤1：初始化
		addStep(new Runnable() {
			@Override
			public void run() {
				int nMaxTransNum = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);

				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

				calendar.add(Calendar.DATE, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7));
				WaterDb.deleteByDate(sdf.format(calendar.getTime()));

				if (nMaxTransNum <= WaterDb.getWaterCount()) {
					ToastUtils.show(MisbRefundActivity.this, "交易流水已满，请先结算");
					MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
					return;
				}

				initPubBean();

				String ssBmpTraceNo = pubBean.getBmpTraceNo();
				if (ssBmpTraceNo.length() > 12) {
					pubBean.setBmpTraceNo(ssBmpTraceNo.substring(ssBmpTraceNo.length() - 12));
				}

				pubBean.setTransType(AppConstant.TransType.REFUND);
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);

				if (sessionId != null) {
					try {
						Water sessionWater = findWaterBySessionId(sessionId);
						if (sessionWater != null) {
							ToastUtils.show(MisbRefundActivity.this, "交易会话ID重复");
							MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
							return;
						}
					} catch (Exception e) {

					}
					pubBean.setSessionId(sessionId);
				}

				transBmp = new TransBmp();
				commBean = new CommBean();
				pinPadBean = new PinPadBean();
			}
		});

		// 步骤2：非第三方调用时输入主管密码
		addStep(new Runnable() {
			@Override
			public void run() {
				if (!"1".equals(isThirdInvoke)) {
					PassWordBean passWordBean = new PassWordBean("退货", "请输入主管密码", false);
					passWordBean.setCheckPassWord(2);
					Intent i = new Intent(MisbRefundActivity.this, InputPassWordActivity.class);
					i.putExtra("PASSWORDBEAN", passWordBean);
					startActivity(i, RESCODE_INPUT_PASSWORD);
				}
			}
		});

		// 步骤3：退货金额
		addStep(new Runnable() {
			@Override
			public void run() {
				if (!StringUtils.isEmpty(amount)) {
					pubBean.setAmount(Long.valueOf(amount));
				} else {
					AmountBean amountBean = new AmountBean();
					Intent i = new Intent(MisbRefundActivity.this, InputAmountActivity.class);
					i.putExtra("AMOUNTBEAN", amountBean);
					startActivity(i, RESCODE_INPUT_AMOUNT);
				}
			}
		});

		// 步骤4：原交易参考号
		addStep(new Runnable() {
			@Override
			public void run() {
				if (!StringUtils.isEmpty(orgRefNo)) {
					pubBean.setOldRefnum(orgRefNo);
				} else {
					TextMsgBean bean = new TextMsgBean("退货", "请输入原交易参考号", false);
					Intent i = new Intent(MisbRefundActivity.this, InputTextActivity.class);
					i.putExtra("TEXTMSGBEAN", bean);
					startActivity(i, RESCODE_INPUT_REFNO);
				}
			}
		});

		// 步骤5：本机有原交易流水时补齐原凭证号、原流水号（打印用）
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					if (pubBean.getOldRefnum() != null) {
						orgWater = findWaterByReferNum(pubBean.getOldRefnum());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (orgWater != null) {
					pubBean.setOldInvoice(orgWater.getInvoice());
					pubBean.setOldTrace(orgWater.getTrace());
					pubBean.setOldAuthCode(orgWater.getAuthCode());
					pubBean.setOldAmount(orgWater.getAmount());
				}
			}
		});

		//密码键盘读卡
		addStep(new Runnable() {
			@Override
			public void run() {
				setPacketPinpadRefund();

				Intent i;
				if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
					i = new Intent(MisbRefundActivity.this, MisbSerialPortCtrlActivity.class);
				} else {
					i = new Intent(MisbRefundActivity.this, MisbUsbCtrlActivity.class);
				}
				i.putExtra("PINPADBEAN", pinPadBean);
				startActivity(i, RESCODE_COMM_PINPAD);
			}
		});

		//密码键盘数据解包
		addStep(new Runnable() {
			@Override
			public void run() {
				unPacketPinpadRefund();
			}
		});

		// 生成交易流水
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					addInvoiceNo();

					LoggerUtils.d("addwater");
					water = getWater(pubBean);
					addWater(water);

					water = findWaterByInvoice(pubBean.getInvoice());
				} catch (Exception e) {
					e.printStackTrace();
					finish(RESULT_CANCELED);
				}

			}
		});

		//设置数据包
		addStep(new Runnable() {
			public void run() {
				setPacket();

				Intent i = new Intent(MisbRefundActivity.this, CommunicateActivity.class);
				i.putExtra("COMMBEAN", commBean);
				startActivity(i, RESCODE_COMM_BMP);
			}
		});

		//解包
		addStep(new Runnable() {
			public void run() {
				unPacket();
			}
		});

		//密码键盘做Emv完成请求
		addStep(new Runnable() {
			@Override
			public void run() {
				LoggerUtils.d("unPacket:" + pubBean.getResCode());
				if (isIcCard()) {

					setPacketPinpadEmvComplete();

					Intent i;
					if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
						i = new Intent(MisbRefundActivity.this, MisbSerialPortCtrlActivity.class);
					} else {
						i = new Intent(MisbRefundActivity.this, MisbUsbCtrlActivity.class);
					}
					i.putExtra("PINPADBEAN", pinPadBean);
					startActivity(i, RESCODE_COMM_PINPAD);
				}
			}
		});

		//密码键盘做Emv完成响应数据处理
		addStep(new Runnable() {
			@Override
			public void run() {
				if (isIcCard()) {
					unPacketPinpadEmvComplete();
				}
			}
		});

		//判断交易结果
		addStep(new Runnable() {
			public void run() {
				LoggerUtils.d("unPacket:" + pubBean.getResCode());
				if (pubBean.getResCode() == null || !pubBean.getResCode().startsWith("00")) {
					ToastUtils.showLong(MisbRefundActivity.this, pubBean.getResCode() + "-" + pubBean.getField44());
					MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
					return;
				}
			}
		});

		//更新交易流水
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					LoggerUtils.d("updateWater");
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					updateWater(water);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show(MisbRefundActivity.this, "交易成功，但更新交易流水失败");
				}

				ToastUtils.show(MisbRefundActivity.this, "交易成功");
			}
		});

		//打印
		addStep(new Runnable() {
			public void run() {
				if (ParamsUtil.getBoolean(AppParam.System.isMisPrint, true)) {
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					printerBean.setPrintType(8);
					printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
					Intent i = new Intent(MisbRefundActivity.this, PrinterActivity.class);
					i.putExtra("PRINTERBEAN", printerBean);
					startActivity(i, RESCODE_PRINT_WATER);

				} else {
					Intent i = new Intent(MisbRefundActivity.this, MisbPrintWaterActivity.class);
					startActivity(i, RESCODE_PRINT_WATER);
				}
			}
		});
	}

	// 是否IC卡（05插卡）
	private boolean isIcCard() {
		String mode = pubBean.getCardInputMode();
		return mode != null && mode.startsWith("05");
	}

	//银行接口--退货：组包
	private void setPacket() {

		transBmp.TransType_2[0] = '4'; //退货标记
		transBmp.szPinpadType[0] = '2';
		transBmp.szPinpadType[1] = '1';

		System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0, transBmp.OpId, 0,
				pubBean.getCurrentOperNo().getBytes().length);
		System.arraycopy(pubBean.getCountNo().getBytes(), 0, transBmp.szCountNo, 0,
				pubBean.getCountNo().getBytes().length);
		System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0, transBmp.MisTraceNo, 0,
				pubBean.getBmpTraceNo().getBytes().length);

		System.arraycopy(pubBean.getShopID().getBytes(), 0, transBmp.MrchId, 0,
				pubBean.getShopID().getBytes().length);
		System.arraycopy(pubBean.getPosID().getBytes(), 0, transBmp.TermId, 0,
				pubBean.getPosID().getBytes().length);

		// 原交易参考号放Rrn
		if (!StringUtils.isEmpty(pubBean.getOldRefnum())) {
			copyField(pubBean.getOldRefnum().getBytes(), transBmp.Rrn);
			LoggerUtils.d("rrn:" + BytesUtils.getString(transBmp.Rrn));
		}

		// 密码键盘未返回金额时使用本交易金额
		if (transBmp.szAmount[0] == 0 && pubBean.getAmountField() != null) {
			String amt = FormatUtils.formatAmount(pubBean.getAmountField());
			copyField(amt.getBytes(), transBmp.szAmount);
			LoggerUtils.d("szAmount:" + BytesUtils.getString(transBmp.szAmount));
		}

		byte[] src = transBmp.PackTransBmp();
		byte[] des = new byte[transBmp.dataLen];
		System.arraycopy(src, 0, des, 0, transBmp.dataLen);

		//****** 根据通信方式处理TPDU ******* //
		if (commBean.isHttp()) {
			commBean.setSendData(addTpdu(des, ParamsUtil.getString("misTpdu")
					+ ParamsUtil.getString(AppParam.System.bus_code, "FF01")));
		} else {
			commBean.setSendData(des);
		}
		//******* TPDU End ********* //

	}

	//银行接口--退货：解包
	private void unPacket() {
		String recvData = commBean.getRecvData();

		//****** 根据通信方式处理TPDU ******* //
		if (commBean.isHttp()) {
			recvData = recvData.substring(14); //去掉TPDU
		}
		//******* TPDU End ********* //

		byte[] src = BytesUtils.hexStringToBytes(recvData);
		transBmp.UnPackBmp(src, src.length, pubBean);
	}

	//密码键盘：组8583包
	private void setPacketPinpadRefund() {
		String xmlStr = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19}," +
				"{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12}," +
				"{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8}," +
				"{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4}," +
				"{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5}," +
				"{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3}," +
				"{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2}," +
				"{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8}," +
				"{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28}," +
				"{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6}," +
				"{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15}," +
				"{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999}," +
				"{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3}," +
				"{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99}," +
				"{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999}," +
				"{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512}," +
				"{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
		if (!Isojson.setBitFormat(xmlStr.replaceAll("'", "\""))) {
			MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			return;
		}

		JSONObject isoJsonObject = new JSONObject();
		Isojson.clearAll(isoJsonObject);

		// 与MisbPrintWaterActivity中退货的消息类型、处理码一致
		pubBean.setMessageID("0220");
		pubBean.setProcessCode("2000B0");
		pubBean.setServerCode("14");

		Isojson.setBit(isoJsonObject, 0, pubBean.getMessageID());
		Isojson.setBit(isoJsonObject, 3, pubBean.getProcessCode());
		Isojson.setBit(isoJsonObject, 4, pubBean.getAmountField()); //amount
		Isojson.setBit(isoJsonObject, 11, pubBean.getTraceNo()); //流水号
		Isojson.setBit(isoJsonObject, 25, pubBean.getServerCode());
		Isojson.setBit(isoJsonObject, 41, pubBean.getPosID());
		Isojson.setBit(isoJsonObject, 42, pubBean.getShopID());

		Isojson.setBit(isoJsonObject, 64, "0000000000000000");

		String sendData = Isojson.json2IsoData(isoJsonObject);
		LoggerUtils.d("sendData:" + sendData);

		pinPadBean.setType(PinPadBean.CMD_TYPE.REFUND);
		pinPadBean.setBody(sendData);
	}

	//密码键盘：解包
	private void unPacketPinpadRefund() {
		if (!"00".equals(pinPadBean.getResCode())) {
			ToastUtils.toastOnUiThread(MisbRefundActivity.this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
			pubBean.setField44(pinPadBean.getResMsg());
			MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			return;
		}

		String strResp = pinPadBean.getBody();
		LoggerUtils.d("pinPadBean.getBody length:" + (strResp == null ? 0 : strResp.length()));

		if (StringUtils.isEmpty(strResp)) {
			return;
		}

		JSONObject isoJsonObject = Isojson.isoData3Json(strResp);

		saveResp(isoJsonObject);

		if (pubBean.getPan() != null) {
			copyField(pubBean.getPan().getBytes(), transBmp.Pan);
		}

		//当密码键盘返回的数据中有该域的时候才会进行赋值
		if (pubBean.getAmountField() != null) {
			String pinPadAmt = FormatUtils.formatAmount(pubBean.getAmountField());
			copyField(pinPadAmt.getBytes(), transBmp.szAmount);
			LoggerUtils.d("szAmount:" + BytesUtils.getString(transBmp.szAmount));
		}

		if (Isojson.getBit(isoJsonObject, 11) != null) {
			pubBean.setTraceNo(Isojson.getBit(isoJsonObject, 11)); //流水
		}
		if (pubBean.getTraceNo() != null) {
			copyField(pubBean.getTraceNo().getBytes(), transBmp.TraceNo);
			LoggerUtils.d("TraceNo:" + BytesUtils.getString(transBmp.TraceNo));
		}

		if (pubBean.getTime() != null) {
			copyField(pubBean.getTime().getBytes(), transBmp.TransTime);
		}

		if (pubBean.getDate() != null) {
			copyField(pubBean.getDate().getBytes(), transBmp.TransDate);
		}

		if (pubBean.getExpDate() != null) {
			copyField(pubBean.getExpDate().getBytes(), transBmp.ExpiryDate);
		}

		//cardmode is 5 and 7 is ic
		pubBean.setCardInputMode(Isojson.getBit(isoJsonObject, 22));
		if (pubBean.getCardInputMode() != null) {
			copyField(pubBean.getCardInputMode().getBytes(), transBmp.EntryMode);
			LoggerUtils.d("EntryMode:" + BytesUtils.getString(transBmp.EntryMode));

			String strCardInputMode = pubBean.getCardInputMode();
			if (strCardInputMode.startsWith("05") || strCardInputMode.startsWith("07")) {
				pubBean.setIcCard(true);
				transBmp.szEmvFlag[0] = '3';
			} else {
				transBmp.szEmvFlag[0] = '0';
			}
		}

		pubBean.setPanSn(Isojson.getBit(isoJsonObject, 23));
		if (pubBean.getPanSn() != null) {
			copyField(pubBean.getPanSn().getBytes(), transBmp.szCardSeqNo);
		}

		pubBean.setTrackData2(Isojson.getBit(isoJsonObject, 35));
		if (pubBean.getTrackData2() != null) {
			copyField(pubBean.getTrackData2().getBytes(), transBmp.Track2);
		}

		pubBean.setTrackData3(Isojson.getBit(isoJsonObject, 36));
		if (pubBean.getTrackData3() != null) {
			copyField(pubBean.getTrackData3().getBytes(), transBmp.Track3);
		}

		pubBean.setPinBlock(Isojson.getBit(isoJsonObject, 52));
		if (pubBean.getPinBlock() != null) {
			copyField(pubBean.getPinBlock().getBytes(), transBmp.PIN);
		}

		pubBean.setField55(Isojson.getBit(isoJsonObject, 55));
		if (pubBean.getField55() != null) {
			transBmp.szRawDataLen = copyField(BytesUtils.hexStringToBytes(pubBean.getField55()), transBmp.szRawData);
			LoggerUtils.d("szRawDataLen:" + transBmp.szRawDataLen);
		}

		pubBean.setEncField60(Isojson.getBit(isoJsonObject, 60));
		if (pubBean.getEncField60() != null) {
			copyField(pubBean.getEncField60().getBytes(), transBmp.szEncryptData);
		}

	}

	private static int copyField(byte[] src, byte[] dest) {
		int len = Math.min(src.length, dest.length);
		System.arraycopy(src, 0, dest, 0, len);
		return len;
	}

	//密码键盘处理Emv请求
	private void setPacketPinpadEmvComplete() {
		byte[] sendData = new byte[transBmp.szRawDataLen];
		System.arraycopy(transBmp.szRawData, 0, sendData, 0, transBmp.szRawDataLen);

		pinPadBean.setType(PinPadBean.CMD_TYPE.EMVCOMPLETE);
		pinPadBean.setBody(BytesUtils.bytesToHex(sendData));
	}

	private void unPacketPinpadEmvComplete() {
		if (!"00".equals(pinPadBean.getResCode())) {
			ToastUtils.toastOnUiThread(MisbRefundActivity.this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
			MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			return;
		}

		LoggerUtils.d("pinPadBean.getBody:" + pinPadBean.getBody());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RESCODE_INPUT_AMOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				AmountBean amtBean = (AmountBean) data.getSerializableExtra("AMOUNTBEAN");
				if (amtBean != null) {
					pubBean.setAmount(amtBean.getAmount());
				}

			} else {
				ToastUtils.show(MisbRefundActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_INPUT_REFNO) {
			if (resultCode == Activity.RESULT_OK) {
				TextMsgBean textMsgBean = (TextMsgBean) data.getSerializableExtra("TEXTMSGBEAN");
				if (textMsgBean != null) {
					pubBean.setOldRefnum(textMsgBean.getContent());
				}
			} else {
				ToastUtils.show(MisbRefundActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == 100) {
			if (resultCode != Activity.RESULT_OK) {
				ToastUtils.show(MisbRefundActivity.this, "签到失败");
				MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_INPUT_PASSWORD) {
			if (resultCode != Activity.RESULT_OK) {
				ToastUtils.show(MisbRefundActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_COMM_BMP) {
			if (resultCode == Activity.RESULT_OK) {
				commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
				if (commBean == null) {
					ToastUtils.show(MisbRefundActivity.this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(MisbRefundActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_COMM_PINPAD) {
			if (resultCode == Activity.RESULT_OK) {
				pinPadBean = (PinPadBean) data.getSerializableExtra("PINPADBEAN");
				if (pinPadBean == null) {
					ToastUtils.show(MisbRefundActivity.this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(MisbRefundActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				MisbRefundActivity.this.finish(Activity.RESULT_CANCELED);
			}
		}
	}

}
