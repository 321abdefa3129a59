/*
 * Completes a scan-code payment by polling the host until it gives a final answer, then records
 * and prints the transaction. addTxnSteps queues three steps for the superclass to run: restore
 * the earlier payment bean, poll asynchronously, then do the bookkeeping and printing. Each poll
 * runs commAndWaitForResult, then setPacket to build a 0100 ISO 8583 query with MAC, area code and
 * channel TPDU into commBean, then commSendAndRecv, then unPacket to check the reply and decode it
 * into pubBean. pubBean and commBean are shared by all these methods, and pubBean's result code
 * carries each poll's outcome back to the loop.
 */
package com.braletec.cashier.activity.trans.pos;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.Doc21Uitl;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;

import org.json.JSONObject;

public class PosScanPayResultActivity extends CommunicateActivity {

	/**
	 * Request codes passed to startActivity; onActivityResult compares the returned code against
	 * them to tell which child activity finished.
	 */
	private static int RESCODE_COMM = 2;
	private static int RESCODE_PRINT_WATER = 3;
	private static int RESCODE_CONTINUE = 4;
	private static int RESCODE_CLOSE = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {
			@Override
			public void run() {
				// The query reuses the bean of the original scan payment; without it there is
				// nothing to query, so the transaction ends cancelled.
				if (oldPubBean == null) {
					LoggerUtils.e("oldPubBean is null !");
					ToastUtils.show(PosScanPayResultActivity.this, "交易失败");
					finish(RESULT_CANCELED);
				} else {
					pubBean = oldPubBean;
					LoggerUtils.i("oldPubBean trace:" + pubBean.getTraceNo());
					LoggerUtils.i("oldPubBean invoice:" + pubBean.getInvoice());
				}
			}
		});
		
		// Queued as an async step because commAndWaitForResult blocks on sending, receiving and
		// two-second sleeps.
		addAsyncStep(new Runnable() {
			@Override
			public void run() {
				if (!commAndWaitForResult()) {
					finish(RESULT_CANCELED);
				}
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					// commAndWaitForResult rewrites Q0 to 00 before returning true, so the saved
					// water and the printout see one approval code.
					addInvoiceNo();
					
					// 清除上笔的冲正
					LoggerUtils.d("clearReversal");
					clearReversal();
					
					// 追加并保存Water
					LoggerUtils.d("addwater");
					Water water = getWater(pubBean);
					water.setStatus(1);
					addWater(water);

					ToastUtils.show(PosScanPayResultActivity.this, "交易成功");

					// 执行打印
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					printerBean.setPrintType(8);
					// The copy count comes from the print_num parameter and is 2 when that
					// parameter is unset.
					printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
					Intent printIntent = new Intent(PosScanPayResultActivity.this, PrinterActivity.class);
					printIntent.putExtra("PRINTERBEAN", printerBean);
					startActivity(printIntent, RESCODE_PRINT_WATER);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns true only when the host approves with 00 or Q0. Each pass rebuilds and sends the
	 * query, then classifies pubBean's result code: pending codes (04, Q1 to Q6, Q8, Q9) wait 2 s
	 * and query again, and any other code returns false. Only a failed send or receive decrements
	 * tryCount. For example, fail, fail, pending, fail goes 2, 1, 1, 0 and ends with false. The
	 * loop also stops once mContext is null.
	 */
	private boolean commAndWaitForResult() {
		int tryCount = 3;
		// Only communication failures use up a try; pending result codes keep polling
		while (tryCount > 0 && mContext != null) {
			// Each query takes the trace number currently stored in parameters, read before
			// addTraceNo runs.
			pubBean.setTraceNo(ParamsUtil.getString(AppParam.System.traceNo));
			addTraceNo();
			setPacket();
	
			// Clearing the receive buffer stops a reply from an earlier pass from being unpacked
			// again if this exchange leaves it unchanged.
			commBean.setRecvData("");
			if (commSendAndRecv()) {
				// These are preset failure values. When unPacket returns early on a missing,
				// unparsable or bad-code reply without setting a code, the loop sees FF and
				// returns false.
				pubBean.setResCode("FF");
				pubBean.setField44("交易失败");
				unPacket();
	
				if ("04".equals(pubBean.getResCode()) || "Q1".equals(pubBean.getResCode())
						|| "Q2".equals(pubBean.getResCode()) || "Q3".equals(pubBean.getResCode())
						|| "Q4".equals(pubBean.getResCode()) || "Q5".equals(pubBean.getResCode())
						|| "Q6".equals(pubBean.getResCode()) || "Q8".equals(pubBean.getResCode())
						|| "Q9".equals(pubBean.getResCode())) {
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						// interrupted wait, query again
					}
					continue;
				} else if ("00".equals(pubBean.getResCode()) || "Q0".equals(pubBean.getResCode())) {
					pubBean.setResCode("00");
					return true;
				} else {
					return false;
				}
			}
			tryCount--;
		}
	
		return false;
	}

	// 组包
	private void setPacket() {
		// Field format table for bits 0 to 64 that Isojson uses to pack and parse. It is written
		// with single quotes, which are turned into double quotes so that it parses as JSON.
		String temp = "[{'name':'F0',  'type':'BCD',    'len':4},{'name':'F01', 'type':'BIN',    'len':8},{'name':'F02', 'type':'LBCD',   'len':19},{'name':'F03', 'type':'BCD',    'len':6},{'name':'F04', 'type':'BCD',    'len':12},{'name':'F05', 'type':'BCD',    'len':12},{'name':'F06', 'type':'BCD',    'len':12},{'name':'F07', 'type':'BCD',    'len':10},{'name':'F08', 'type':'ASC',    'len':1},{'name':'F09', 'type':'BCD',    'len':8},{'name':'F10', 'type':'BCD',    'len':8},{'name':'F11', 'type':'BCD',    'len':6},{'name':'F12', 'type':'BCD',    'len':6},{'name':'F13', 'type':'BCD',    'len':4},{'name':'F14', 'type':'BCD',    'len':4},{'name':'F15', 'type':'BCD',    'len':8},{'name':'F16', 'type':'ASC',    'len':1},{'name':'F17', 'type':'BCD',    'len':4},{'name':'F18', 'type':'BCD',    'len':5},{'name':'F19', 'type':'BCD',    'len':3},{'name':'F20', 'type':'BCD',    'len':3},{'name':'F21', 'type':'ASC',    'len':7},{'name':'F22', 'type':'BCD',    'len':3},{'name':'F23', 'type':'BCD',    'len':3},{'name':'F24', 'type':'ASC',    'len':2},{'name':'F25', 'type':'BCD',    'len':2},{'name':'F26', 'type':'ASC',    'len':2},{'name':'F27', 'type':'BCD',    'len':2},{'name':'F28', 'type':'BCD',    'len':2},{'name':'F29', 'type':'ASC',    'len':8},{'name':'F30', 'type':'BCD',    'len':8},{'name':'F31', 'type':'BCD',    'len':8},{'name':'F32', 'type':'LBCD',   'len':11},{'name':'F33', 'type':'LBCD',   'len':11},{'name':'F34', 'type':'LBCD',   'len':28},{'name':'F35', 'type':'LBCD',   'len':37},{'name':'F36', 'type':'LLBCD',  'len':104},{'name':'F37', 'type':'ASC',    'len':12},{'name':'F38', 'type':'ASC',    'len':6},{'name':'F39', 'type':'ASC',    'len':2},{'name':'F40', 'type':'ASC',    'len':3},{'name':'F41', 'type':'ASC',    'len':8},{'name':'F42', 'type':'ASC',    'len':15},{'name':'F43', 'type':'ASC',    'len':40},{'name':'F44', 'type':'LASC',   'len':64},{'name':'F45', 'type':'LASC',   'len':76},{'name':'F46', 'type':'LLASC',  'len':999},{'name':'F47', 'type':'LLASC',  'len':999},{'name':'F48', 'type':'LLBIN',  'len':999},{'name':'F49', 'type':'ASC',    'len':3},{'name':'F50', 'type':'ASC',    'len':3},{'name':'F51', 'type':'ASC',    'len':3},{'name':'F52', 'type':'BIN',    'len':8},{'name':'F53', 'type':'BCD',    'len':18},{'name':'F54', 'type':'LLASC',  'len':99},{'name':'F55', 'type':'LLBIN',  'len':999},{'name':'F56', 'type':'LLASC',  'len':999},{'name':'F57', 'type':'LLASC',  'len':999},{'name':'F58', 'type':'LLBIN',  'len':999},{'name':'F59', 'type':'LLASC',  'len':999},{'name':'F60', 'type':'LLBIN',  'len':999},{'name':'F61', 'type':'LLBIN',  'len':999},{'name':'F62', 'type':'LLASC',  'len':512},{'name':'F63', 'type':'LLBIN',  'len':999},{'name':'F64', 'type':'BIN',    'len':8}]";
		temp = temp.replaceAll("'", "\"");
		// If the format cannot be loaded, the activity finishes before any field of the message is
		// set.
		if (!Isojson.setBitFormat(temp)) {
			finish(RESULT_CANCELED);
			return;
		}

		JSONObject jsonMsg = new JSONObject();
		Isojson.clearAll(jsonMsg);

		// Message type 0100 with service code 58. The processing code depends on the wallet type,
		// and any other type keeps the processing code pubBean already holds.
		pubBean.setMessageID("0100");
		pubBean.setServerCode("58");
		if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN)
			pubBean.setProcessCode("36A000");
		else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN)
			pubBean.setProcessCode("36A001");
		else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN)
			pubBean.setProcessCode("36A003");

		Isojson.setBit(jsonMsg, 0, pubBean.getMessageID());
		Isojson.setBit(jsonMsg, 3, pubBean.getProcessCode());
		Isojson.setBit(jsonMsg, 11, pubBean.getTraceNo());
		Isojson.setBit(jsonMsg, 25, pubBean.getServerCode());
		Isojson.setBit(jsonMsg, 41, pubBean.getPosID());
		Isojson.setBit(jsonMsg, 42, pubBean.getShopID());
		Isojson.setBit(jsonMsg, 48, pubBean.getCodeOrderNo());
		Isojson.setBit(jsonMsg, 49, pubBean.getCurrencyCode());
		Isojson.setBit(jsonMsg, 60, pubBean.getCurrentOperNo());
		Isojson.setBit(jsonMsg, 62, pubBean.getField62());
		Isojson.setBit(jsonMsg, 63, Doc21Uitl.getField63Info());
		// Sixteen zero hex digits reserve the 8-byte MAC slot in the packed message; the computed
		// MAC later replaces the last 16 characters.
		Isojson.setBit(jsonMsg, 64, "0000000000000000");
		if (ParamsUtil.getBoolean(AppParam.System.isSensitiveDataEncrypt)) {
			EncryptSensitiveData(jsonMsg);
		} else {
			String bit2 = Isojson.getBit(jsonMsg, 2);
			// BCD packs two digits per byte, so an odd-length field 2 gets a trailing 0; for
			// example, 19 digits become 20.
			if (bit2 != null && bit2.length() % 2 == 1) {
				bit2 = bit2 + "0";
				Isojson.setBit(jsonMsg, 2, bit2);
			}
		}
		String isoData = Isojson.json2IsoData(jsonMsg);
		
		// With the placeholder in bit 64, the MAC is computed over the whole packed string,
		// placeholder included. An empty genMac result leaves the zeros in place.
		if (!StringUtils.isEmpty(Isojson.getBit(jsonMsg, 64))) {
			String mac = genMac(isoData);
			if (!StringUtils.isEmpty(mac)) {
				isoData = isoData.substring(0, isoData.length() - 16) + mac;
			}
		}

		// The area code from parameters is attached to the packed message before the TPDU header
		// is added in front.
		String field60area = ParamsUtil.getString(AppParam.System.air_code);
		String areaIsoData = addAreaCode(isoData, field60area);

		String sendData = "";
		// Each wallet has its own TPDU parameter and its own channel tag in commBean. Any other
		// transaction type falls back to the bank TPDU and the card channel.
		if (pubBean.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN) {
			sendData = addTpdu(areaIsoData, ParamsUtil.getString("wechatTpdu"));
			commBean.setPayChannel("wx");
		}
		else if (pubBean.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN) {
			sendData = addTpdu(areaIsoData, ParamsUtil.getString("alipayTpdu"));
			commBean.setPayChannel("ali");
		}
		else if (pubBean.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN) {
			sendData = addTpdu(areaIsoData, ParamsUtil.getString("unionTpdu"));
			commBean.setPayChannel("up");
		}else {
			sendData = addTpdu(areaIsoData, ParamsUtil.getString("bankTpdu"));
			commBean.setPayChannel("card");
		}

		commBean.setSendData(sendData);
	}

	// 解包
	private void unPacket() {
		// Every early exit below finishes the activity and leaves the result code preset by
		// commAndWaitForResult, or the host's code, so the caller stops polling.
		String recvData = commBean.getRecvData();
		if (recvData == null) {
			ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
			finish(RESULT_CANCELED);
			return;
		}
		String temp = delTpdu(recvData);
		Log.i(TAG, "delTpdu:" + temp);
		if (temp == null) {
			ToastUtils.toastOnUiThread(this, "交易失败, 返回数据错误");
			finish(RESULT_CANCELED);
			return;
		}
		JSONObject jsonMsg = Isojson.isoData3Json(temp);

		// A reply that fails checkHostResponse is treated as a corrupt packet before any field is
		// trusted.
		if (!checkHostResponse(jsonMsg)) {
			ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错");
			finish(RESULT_CANCELED);
			return;
		}

		String field44 = Isojson.getBit(jsonMsg, 44);
		if (field44 == null)
			field44 = "";
		String field39 = Isojson.getBit(jsonMsg, 39);
		// A missing response code, or one that is not exactly two characters, is rejected as a
		// corrupt packet.
		if (field39 == null || field39.length() != 2) {
			ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错，请重做交易!");
			finish(RESULT_CANCELED);
			return;
		}
		pubBean.setResCode(field39);
		// Field 44 arrives as hex and is decoded as GBK text for display; an absent field has
		// already become an empty string.
		field44 = Utils.byte2GBK(Utils.hexStr2Bytes(field44));
		pubBean.setField44(field44);
		// Approved and pending replies must both pass the MAC check. Pending replies also go on to
		// saveResp below, so each poll overwrites the stored response fields.
		if (field39.equals("00") || field39.equals("Q0")
				|| field39.equals("04") || field39.equals("Q1")
				|| field39.equals("Q2") || field39.equals("Q3")
				|| field39.equals("Q4") || field39.equals("Q5")
				|| field39.equals("Q6") || field39.equals("Q8")
				|| field39.equals("Q9")) {
			if (!checkMAC(temp, Isojson.getBit(jsonMsg, 64))) {
				try {
					// A MAC failure on such a reply updates the reversal water with code A0. It
					// then forces FF so the caller stops polling and reports failure.
					updateReverseWater("A0", null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				pubBean.setResCode("FF");
				ToastUtils.toastOnUiThread(this, "数据包校验错，MAC校验失败!");
				finish(RESULT_CANCELED);
				return;
			}
		} else {
			// Any other code is a host refusal. The reversal flag is cleared, and the code is
			// shown with the host's text; code 81 also clears the stored login flag.
			setReversalFlg(false);
			if ("81".equals(field39)) {
				ParamsUtil.setBoolean(AppParam.System.isLogin, false);
			}
			ToastUtils.toastOnUiThread(this, field39 + (field44 == null ? "交易失败" : field44));
			finish(RESULT_CANCELED);
			return;
		}

		saveResp(jsonMsg);

		LoggerUtils.d("field48:" + pubBean.getField48());
		// The order number from field 48 of the reply replaces the one sent, so the next poll
		// sends it in bit 48.
		pubBean.setCodeOrderNo(pubBean.getField48());
		
		String field54 = Isojson.getBit(jsonMsg, 54);
		LoggerUtils.d("实收金额："+field54);
		// An absent or empty field 54 leaves the real amount unchanged.
		if (!StringUtils.isEmpty(field54)) {
			String[] amountSplits = field54.split("\\.");
			// Expects "yuan.fen" with two fraction digits, e.g. "12.34" gives 12*100+34 = 1234
			// fen. A value with no dot counts as whole yuan.
			long convertAmount = Long.parseLong(amountSplits[0]) * 100 + (amountSplits.length > 1 ? Integer.parseInt(amountSplits[1]) : 0);
			pubBean.setRealAmount(convertAmount);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the communication child's result is handled here. A returned CommBean replaces the
		// shared commBean, and a cancelled or empty result finishes the activity. Other request
		// codes, such as the print result, reach only the superclass call.
		if (requestCode == RESCODE_COMM) {
			if (resultCode == RESULT_OK) {
				commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
				if (commBean == null) {
					ToastUtils.show(this, "数据接收失败");
					finish(RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(this, "用户取消");
				finish(RESULT_CANCELED);
			}

		} 
	}

}
