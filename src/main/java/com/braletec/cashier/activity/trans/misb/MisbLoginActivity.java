/*
 * Runs a login transaction as five steps registered in order. First a fixed-layout message is
 * built with TransBmp and sent through CommunicateActivity, and its reply is unpacked into
 * pubBean. Next an ISO 8583 style message is built from that reply's keys and raw data and sent to
 * the pin pad over serial or USB. The pin pad's answer then decides whether the login flag is
 * stored. The beans are shared across steps, and each one sent to a child activity is replaced in
 * onActivityResult by the copy that comes back, which the next unpack step reads.
 */
package com.braletec.cashier.activity.trans.misb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PinPadBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

public class MisbLoginActivity extends TransBaseActivity {

	/**
	 * Request codes passed to startActivity and matched in onActivityResult to tell which child
	 * activity returned.
	 */
	private static int RESCODE_COMM_BMP = 0;
	private static int RESCODE_COMM_PINPAD = 1;
	private static int RESCODE_SECINFO = 2;
	private static int RESCODE_PROMOTION = 3;

	private String TAG = "MisbLoginActivity";

	/**
	 * setPacketPinpad reads AbcPinKey, AbcMacKey and szRawData from this object after unPacket has
	 * run UnPackBmp on it, so one instance must live from step 0 through step 3.
	 */
	private TransBmp transBmp;
	/**
	 * Replaced by the bean returned from CommunicateActivity, so unPacket reads the reply from the
	 * returned copy and not from the one that was sent.
	 */
	private CommBean commBean;
	private PinPadBean pinPadBean;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void addTxnSteps() {
		//0.交易初始化
		addStep(new Runnable() {
			@Override
			public void run() {
				initPubBean();
				pubBean.setTransType(AppConstant.TransType.LOGON);

				//如果大于12位，截取位数
				String traceNo=pubBean.getBmpTraceNo();
				// Keeps only the last 12 characters, so a 14-character trace number
				// "12345678901234" becomes substring(2), which is "345678901234".
				int traceLen=traceNo.length();
				if (traceLen>12){
					pubBean.setBmpTraceNo(traceNo.substring(traceLen - 12));
				}

				// New beans on each run, so nothing from an earlier transaction is carried into
				// this one.
				transBmp = new TransBmp();
				commBean = new CommBean();
				pinPadBean = new PinPadBean();
			}
		});

		//1.通信设备组包收发
		addStep(new Runnable() {
			@Override
			public void run() {
				// The send data must be set before commBean is put into the intent, because the
				// child activity only sees the bean passed as an extra.
				setPacket();
				Intent intent = new Intent(MisbLoginActivity.this,
						CommunicateActivity.class);
				intent.putExtra("COMMBEAN", commBean);
				startActivity(intent, RESCODE_COMM_BMP);
			}
		});

		//2.通信设备拆包
		addStep(new Runnable() {
			@Override
			public void run() {
				unPacket();
			}
		});

		//3.密码键盘组包收发
		addStep(new Runnable() {
			@Override
			public void run() {
				setPacketPinpad();

				Intent intent;
				// The interface parameter defaults to 0 when unset. Only
				// PINPAD_INTERFACE_NOMAL_COM selects the serial activity, and every other value
				// goes to USB.
				if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
					intent = new Intent(MisbLoginActivity.this, MisbSerialPortCtrlActivity.class);
				} else {
					intent = new Intent(MisbLoginActivity.this, MisbUsbCtrlActivity.class);
				}
				intent.putExtra("PINPADBEAN", pinPadBean);
				startActivity(intent, RESCODE_COMM_PINPAD);
			}
		});

		//4.密码键盘拆包
		addStep(new Runnable() {
			@Override
			public void run() {
				unPacketPinpad();
			}
		});
	}

	private void setPacket() {
		transBmp.TransType_2[0] = 0x4C;
		transBmp.szPinpadType[0] = 0x32;
		transBmp.szPinpadType[1] = 0x31;

		// Each arraycopy copies the whole string's bytes into a fixed field. A value longer than
		// its destination array makes System.arraycopy throw IndexOutOfBoundsException.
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

		// PackTransBmp's buffer may be longer than the message, so only the first dataLen bytes
		// are sent.
		byte[] buf = transBmp.PackTransBmp();
		byte[] tempBuf = new byte[transBmp.dataLen];
		System.arraycopy(buf, 0, tempBuf, 0, transBmp.dataLen);
		if (commBean.isHttp()) {
			// Over HTTP the message gets a prefix made of the misTpdu parameter followed by the
			// bus code, which is "FF01" when that setting is unset.
			String misTpdu = ParamsUtil.getString("misTpdu");
			String busCode = ParamsUtil.getString(AppParam.System.bus_code,"FF01");
			commBean.setSendData(addTpdu(tempBuf,misTpdu+busCode));
		} else {
			commBean.setSendData(tempBuf);
		}
	}

	private void unPacket() {
		String recvData = commBean.getRecvData();
		// http 返回的数据先去掉前14位
		if (commBean.isHttp()) {
			// The received data is a hex string, so dropping 14 characters removes 7 bytes before
			// decoding.
			recvData = recvData.substring(14);
		}
		byte[] buf = BytesUtils.hexStringToBytes(recvData);
		transBmp.UnPackBmp(buf, buf.length, pubBean);
		LoggerUtils.d("unPacket:" + pubBean.getResCode());
		// Any code beginning with "00" passes here. On failure the code and field 44 are shown and
		// the activity finishes cancelled, so the pin pad steps are never set up from this reply.
		if (!pubBean.getResCode().startsWith("00")) {
			ToastUtils.showLong(this, pubBean.getResCode() + "-" + pubBean.getField44());
			finish(RESULT_CANCELED);
			return;
		}
		ParamsUtil.setString(AppParam.System.shopName, pubBean.getShopName());		//商户名称
		ParamsUtil.setString(AppParam.System.shopId, pubBean.getShopID());		//商户号
		ParamsUtil.setString(AppParam.System.posId, pubBean.getPosID());		//终端号
	}

	/**
	 * 银行签到，组密码键盘报文
	 */
	private void setPacketPinpad() {
		// Per-field layout (name, encoding, maximum length) that Isojson uses to encode and parse.
		// The quotes are single inside the Java literal and are turned into double quotes below so
		// the text parses as JSON.
		String bitFormat = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19}," +
				"{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12}," +
				"{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1}," +
				"{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6}," +
				"{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1}," +
				"{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3}," +
				"{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2}," +
				"{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2}," +
				"{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11}," +
				"{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2}," +
				"{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40}," +
				"{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999}," +
				"{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
		bitFormat = bitFormat.replaceAll("'", "\"");
		// If the layout is rejected, no message can be built, so the transaction ends cancelled.
		if(!Isojson.setBitFormat(bitFormat))
		{
			finish(RESULT_CANCELED);
			return;
		}
		JSONObject sendJson = new JSONObject();
		Isojson.clearAll(sendJson);

		pubBean.setMessageID("0800");
		pubBean.setProcessCode("940000");
		pubBean.setServerCode("14");

		// Field 39 carries whatever result code unPacket stored, which passed the startsWith("00")
		// check there.
		Isojson.setBit(sendJson, 0, pubBean.getMessageID());
		Isojson.setBit(sendJson, 3, pubBean.getProcessCode());
		Isojson.setBit(sendJson, 11, pubBean.getTraceNo());
		Isojson.setBit(sendJson, 25, pubBean.getServerCode());
		Isojson.setBit(sendJson, 39, pubBean.getResCode());
		Isojson.setBit(sendJson, 41, pubBean.getPosID());
		Isojson.setBit(sendJson, 42, pubBean.getShopID());
		//F48 填款台号的十六进制
		Isojson.setBit(sendJson, 48, BytesUtils.bytesToHex(pubBean.getCountNo().getBytes()));

		// trim removes padding left in the fixed key arrays. Field 61 is "01" followed by the pin
		// key and then the MAC key.
		String srcPinKey = new String(transBmp.AbcPinKey).trim();
		String srcMacKey = new String(transBmp.AbcMacKey).trim();
		LoggerUtils.d(TAG+" AbcPinKey len:"+srcPinKey.length()+", AbcMacKey len:"+srcMacKey.length());
		Isojson.setBit(sendJson,61,"01"+srcPinKey+srcMacKey);

		// Only the first szRawDataLen bytes of the raw data are hex-encoded into field 63.
		byte[] tempBuf = new byte[transBmp.szRawDataLen];
		System.arraycopy(transBmp.szRawData, 0, tempBuf, 0, transBmp.szRawDataLen);
		Isojson.setBit(sendJson, 63, BytesUtils.bytesToHex(tempBuf));

		//通讯数据
		String sendData = Isojson.json2IsoData(sendJson);
		// json2IsoData can yield null. The log then shows length 0, and the null is still passed
		// to setBody.
		LoggerUtils.d("sendData len:" + (sendData == null ? 0 : sendData.length()));

		pinPadBean.setType(PinPadBean.CMD_TYPE.LOGIN);
		pinPadBean.setBody(sendData);
	}

	private void unPacketPinpad()
	{

		//如果设界面返回了错误码
		String resCode = pinPadBean.getResCode();
		// Unlike unPacket, this requires the pin pad's code to equal "00" exactly. A null code
		// fails here too.
		if(!"00".equals(resCode)){
			ToastUtils.toastOnUiThread(this, resCode + "-" + pinPadBean.getResMsg());
			finish(RESULT_CANCELED);
			return;
		}
		String body = pinPadBean.getBody();
		LoggerUtils.d("pinPadBean.getBody:" + pinPadBean.getBody());
		// An empty body carries no F39, so the pin pad's own "00" stands for the sign-in.
		if (StringUtils.isEmpty(body)) {
			ParamsUtil.setBoolean("is_bank_login",true);
			ParamsUtil.setString("bank_login_time", TimeUtils.getCurrentDate());
			ToastUtils.toastOnUiThread(this,"签到成功");
			return;
		}
		// The body is ISO data that is parsed with the layout set in setPacketPinpad.
		JSONObject recvJson = Isojson.isoData3Json(body);
		String F44 = Isojson.getBit(recvJson, 44);
		// A missing field 44 becomes an empty string, so setField44 and the hex decoding below
		// always get a non-null value.
		if (F44 == null) {
			F44 = "";
		}
		pubBean.setField44(F44);

		////报文中的应答码  39域
		String resCode2 = Isojson.getBit(recvJson, 39);
		// A missing field 39, or one that is not exactly two characters, counts as a corrupt
		// packet and cancels the transaction.
		if (resCode2 == null || resCode2.length() != 2) {
			ToastUtils.toastOnUiThread(this,"交易失败, 数据包校验错误，请重做交易!");
			finish(RESULT_CANCELED);
			return;
		}
		pubBean.setResCode(resCode2);
		// Field 44 is hex that is decoded to GBK text for the error message shown when field 39 is
		// not "00".
		String F44_Uncode = Utils.byte2GBK(Utils.hexStr2Bytes(F44));
		if (!resCode2.equals("00"))
		{
			ToastUtils.toastOnUiThread(this,resCode2 + (F44_Uncode != null ? F44_Uncode : ""));
			finish(RESULT_CANCELED);
			return;
		}
		// The login flag and time are stored only after F39 is checked as "00".
		ParamsUtil.setBoolean("is_bank_login",true);
		ParamsUtil.setString("bank_login_time", TimeUtils.getCurrentDate());
		//返回OK
		ToastUtils.toastOnUiThread(this,"签到成功");

	}

	/**
	 * 从其它Activity返回时回调此方法
	 * @param requestCode
	 * 请求代码: 用startActivityForResult方法跳转时
	 * 指定相关代码;处理多来源跳转时，通过此代码判断来源
	 * @param resultCode
	 * 返回代码
	 * @param data
	 * 返回数据
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// When a child activity returns OK, the bean it sent back replaces the field so the next
		// unpack step reads the reply. A null bean or a cancelled result records the reason in
		// field 44 and finishes cancelled.
		if(requestCode==RESCODE_COMM_BMP)//收发请求
		{
			if (resultCode == Activity.RESULT_OK) {
				commBean = (CommBean)data.getSerializableExtra("COMMBEAN");
				if(commBean==null)
				{
					ToastUtils.show(this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					finish(RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(RESULT_CANCELED);
			}
		}
		else if(requestCode==RESCODE_COMM_PINPAD){//发送指令
			if (resultCode == Activity.RESULT_OK) {
				pinPadBean = (PinPadBean)data.getSerializableExtra("PINPADBEAN");
				if(pinPadBean==null){
					ToastUtils.show(this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					finish(RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(this, "用户取消");
				pubBean.setField44("用户取消");
				finish(RESULT_CANCELED);
			}
		}
	}
}
