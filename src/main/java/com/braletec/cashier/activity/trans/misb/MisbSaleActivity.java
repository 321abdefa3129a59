/*
 * Runs a bank-card sale as a chain of steps registered in addTxnSteps. Each step is a Runnable
 * that either works in place or starts a child activity whose result comes back through
 * onActivityResult. The flow checks the daily bank login, purges old transaction records and
 * checks capacity, gets the amount, and asks the PIN pad for card data in an ISO 8583 message. It
 * then stores a pending record, sends a TransBmp packet through CommunicateActivity, and for entry
 * modes starting with "05" passes szRawData back to the PIN pad. State moves between steps in
 * pubBean, transBmp, commBean, pinPadBean and water, and step 1 creates the last three, so later
 * steps depend on the order in which the steps are added.
 */
package com.braletec.cashier.activity.trans.misb;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.activity.trans.common.InputAmountActivity;
import com.braletec.cashier.activity.trans.common.PrinterActivity;
import com.braletec.cashier.bean.AmountBean;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PinPadBean;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.bean.PubBean;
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
 * 银行接口——消费
 * 
 */
public class MisbSaleActivity extends TransBaseActivity {
	
	/**
	 * Used only as the log tag for the electronic invoice string in onActivityResult.
	 */
	private String TAG = "MisbSaleActivity";
	/**
	 * Request codes passed to the base class startActivity overload and matched in
	 * onActivityResult; the login step uses the literal 100, so none of these may be set to 100.
	 */
	private static int RESCODE_INPUT_AMOUNT = 0;
	private static int RESCODE_COMM_BMP = 1;
	private static int RESCODE_COMM_PINPAD = 2;
	private static int RESCODE_PRINT_WATER = 3;
	/**
	 * Handled in onActivityResult, where it copies back an electronic invoice string.
	 */
	private static int RESCODE_PRINT_ELECINVOCE = 6;
	
	/**
	 * Created as a pending record in the water step, then re-read by invoice and updated with
	 * status 1 once the host approves.
	 */
	private Water water; //交易流水
	/**
	 * Fixed-size byte buffers filled from pubBean and the PIN pad response, then packed by
	 * setPacket and filled again by unPacket.
	 */
	private TransBmp transBmp; // 原始8583包
	private CommBean commBean; //通信类，包括请求数据和通信结果数据
	private PinPadBean pinPadBean; // 密码键盘

	/**
	 * Taken from the "amt" extra; null makes step 2 open InputAmountActivity instead.
	 */
	private String amount;
	/**
	 * Optional session ID from the caller; step 1 rejects it when a stored record already carries
	 * it.
	 */
	private String sessionId;
	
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
		
		// Both extras may be absent, and each later use checks for null.
		amount=getIntent().getStringExtra("amt");
		sessionId=getIntent().getStringExtra("sessionId");

		LoggerUtils.d("MisSaleActivity: amount" + amount + ", sessionId:" + sessionId);
	}
	
	@Override
	protected void addTxnSteps() {
		// 步骤0：签到
		addStep(new Runnable() {
			
			@Override
			public void run() {
				// The login check compares the stored login date string with
				// TimeUtils.getCurrentDate(), so a login from an earlier day forces a new one.
				boolean isBankLogin=ParamsUtil.getBoolean("is_bank_login", false);
				String bankLoginTime=ParamsUtil.getString("bank_login_time");
				if(!isBankLogin || !bankLoginTime.equals(TimeUtils.getCurrentDate())){ //判断BANK是否已经签到，并且签到是当天
					// Request code 100 is handled in onActivityResult, where any result other than
					// RESULT_OK finishes the sale.
					Intent i = new Intent(MisbSaleActivity.this, MisbLoginActivity.class);
			    	startActivity(i,100);
				}
			}
		});
		
		// 步骤1：初始化
		addStep(new Runnable() {
			@Override
			public void run() {
				// Reads the capacity limit before the purge below, so the count compared with it
				// excludes records just deleted.
				int nMaxTransNum = ParamsUtil.getInt(AppParam.System.MAX_TRANS_COUNT);
				
				Calendar calendar = Calendar.getInstance();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				
				// Moves the calendar back MAX_TRANS_DAYS days (default 7) and passes that day as a
				// yyyyMMdd string to WaterDb.deleteByDate; with the default, the cutoff is the day
				// seven days before today.
				calendar.add(Calendar.DATE, -ParamsUtil.getInt(AppParam.System.MAX_TRANS_DAYS, 7) + 0);  
				WaterDb.deleteByDate(sdf.format(calendar.getTime()));
				
				// At or above the limit the sale stops: for a limit of 500, a count of 500 already
				// cancels.
				if (nMaxTransNum <= WaterDb.getWaterCount()) {
					ToastUtils.show(MisbSaleActivity.this, "交易流水已满，请先结算");
					MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
					return ;
				}
				
				initPubBean();
				
				String ssBmpTraceNo = pubBean.getBmpTraceNo();
				// Keeps only the last 12 characters, so a 14-character trace number loses its
				// first two; setPacket later copies these bytes into MisTraceNo.
				if (ssBmpTraceNo.length() > 12) {
					pubBean.setBmpTraceNo(ssBmpTraceNo.substring(ssBmpTraceNo.length() - 12));
				}
				
				pubBean.setTransType(AppConstant.TransType.SALE);
				pubBean.setPayType(AppConstant.PAYTYPE_BANKCARD);
				
				if(sessionId!=null){
					try{
						// A duplicate session ID cancels the sale, but an exception from the
						// lookup is swallowed and the ID is still set on pubBean.
						Water sessionWater=findWaterBySessionId(sessionId);
						if(sessionWater!=null){
							ToastUtils.show(MisbSaleActivity.this, "交易会话ID重复");
							MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
							return;
						}
					}catch(Exception e){
						
					}
					pubBean.setSessionId(sessionId);
				}
				
				// These three objects must exist before the PIN pad, packing and communication
				// steps run.
				transBmp = new TransBmp();
				commBean = new CommBean();
				pinPadBean = new PinPadBean();
			}
		});
		
		// 步骤2：录入金额
		addStep(new Runnable() {
			@Override
			public void run() {
				if(amount!=null){
					// The extra must be a decimal integer string, since Long.valueOf throws
					// NumberFormatException for anything else.
					pubBean.setAmount(Long.valueOf(amount));
				}else{
					AmountBean amountBean = new AmountBean();
					Intent i = new Intent(MisbSaleActivity.this, InputAmountActivity.class);
					i.putExtra("AMOUNTBEAN", amountBean);
					startActivity(i, RESCODE_INPUT_AMOUNT);
				}
			}
		});
		
		//添加秘密键盘操作
		addStep(new Runnable() {
			@Override
			public void run() {
				// Builds the PIN pad request into pinPadBean before that bean is put into the
				// intent below.
				setPacketPinpadSale();

				Intent i;
				// Interface setting default 0; only PINPAD_INTERFACE_NOMAL_COM selects the serial
				// port activity, and any other value selects USB.
				if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
					i = new Intent(MisbSaleActivity.this, MisbSerialPortCtrlActivity.class);
				} else {
					i = new Intent(MisbSaleActivity.this, MisbUsbCtrlActivity.class);
				}
				i.putExtra("PINPADBEAN", pinPadBean);
				startActivity(i, RESCODE_COMM_PINPAD);
			}
		});
		
		//秘密键盘数据解包
		addStep(new Runnable() {
			@Override
			public void run() {
				unPacketPinpadSale();
			}
		});

		// 生成交易流水
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					// The invoice number is assigned before getWater, and the stored row is then
					// re-read by that invoice so water refers to the record as saved.
					addInvoiceNo();
					
					LoggerUtils.d("addwater");
					water = getWater(pubBean);
					addWater(water);
					
					water = findWaterByInvoice(pubBean.getInvoice());
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while storing the record cancels the sale before anything is
					// sent to the host.
					MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
					return ;
				}

			}
		});
		
		//步骤6：设置数据包
		addStep(new Runnable() {
			public void run() {
				// setPacket writes the outgoing bytes into commBean, which is then passed to
				// CommunicateActivity; the result replaces commBean in onActivityResult.
				setPacket();
				
				Intent i = new Intent(MisbSaleActivity.this, CommunicateActivity.class);
				i.putExtra("COMMBEAN", commBean);
				startActivity(i, RESCODE_COMM_BMP);	
			}
		});
		
		//步骤7：解包
		addStep(new Runnable() {
			public void run() {
				// Runs after CommunicateActivity has returned a commBean that holds the received
				// data.
				unPacket();				
			}
		});
		
		//步骤8：秘密键盘做Emv完成请求
		addStep(new Runnable() {
			@Override
			public void run() {
				LoggerUtils.d("unPacket:" + pubBean.getResCode());
				// Only entry modes beginning "05" get the chip completion exchange; "07" is marked
				// as IC in unPacketPinpadSale but skips this step and the next.
				if (pubBean.getCardInputMode() != null && pubBean.getCardInputMode().startsWith("05")) {
					
					setPacketPinpadEmvComplete();
					
					Intent i;
					if (ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE, 0) == AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
						i = new Intent(MisbSaleActivity.this, MisbSerialPortCtrlActivity.class);
					} else {
						i = new Intent(MisbSaleActivity.this, MisbUsbCtrlActivity.class);
					}
					i.putExtra("PINPADBEAN", pinPadBean);
					startActivity(i, RESCODE_COMM_PINPAD);
				}
			}
		});
		
		//步骤9：秘密键盘做Emv完成响应数据处理
		addStep(new Runnable() {
			@Override
			public void run() {
				if (pubBean.getCardInputMode() != null && pubBean.getCardInputMode().startsWith("05")) {
					unPacketPinpadEmvComplete();
				}
			}
		});
		
		//步骤10：判断交易结果
		addStep(new Runnable() {
			public void run() {
				LoggerUtils.d("unPacket:" + pubBean.getResCode());
				// Response codes starting with "00" continue; any other code is shown with field
				// 44 and the sale is cancelled, leaving the stored record with the status it had
				// before step 11.
				if (!pubBean.getResCode().startsWith("00")) {
					ToastUtils.showLong(MisbSaleActivity.this, pubBean.getResCode() + "-" + pubBean.getField44());
					MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
					return ;
				}
			}
		});
		
		//步骤11：更新交易流水
		addStep(new Runnable() {
			@Override
			public void run() {
				try {
					LoggerUtils.d("updateWater");
					// Copies the host's results from pubBean into the stored record and sets
					// status 1 before saving.
					pubBeanToWater(water, pubBean);
					water.setStatus(1);
					updateWater(water);
					
					ToastUtils.show(MisbSaleActivity.this, "交易成功");
				} catch (Exception e) {
					e.printStackTrace();
					// A failed update only shows a message, and the flow still goes on to
					// printing.
					ToastUtils.show(MisbSaleActivity.this, "交易成功，但更新交易流水失败");
				}
				
			}
		});

		//步骤12：打印
		addStep(new Runnable() {
			public void run() {
				// isMisPrint defaults to true; print type 8 and a default of 2 copies go to
				// PrinterActivity, and otherwise MisbPrintWaterActivity is opened.
				if (ParamsUtil.getBoolean(AppParam.System.isMisPrint, true)) {
					PrinterBean printerBean = new PrinterBean();
					printerBean.setPubBean(pubBean);
					printerBean.setPrintType(8);
					printerBean.setPrintNum(ParamsUtil.getInt(AppParam.System.print_num, 2));
					Intent i = new Intent(MisbSaleActivity.this, PrinterActivity.class);
					i.putExtra("PRINTERBEAN", printerBean);
					startActivity(i, RESCODE_PRINT_WATER);
					
				} else {
					Intent i = new Intent(MisbSaleActivity.this, MisbPrintWaterActivity.class);
					startActivity(i, RESCODE_PRINT_WATER);
				}
			}
		});
	}
	
	//银行接口--消费：组8583包
	private void setPacket() {
		
		// Fixed marker characters in TransBmp's byte arrays; PackTransBmp reads them when building
		// the packet.
		transBmp.TransType_2[0] = '0'; //消费标记
		transBmp.szPinpadType[0] = '2';
		transBmp.szPinpadType[1] = '1';
		
		// Each copy uses the full byte length of the source string, so a value longer than its
		// target array makes System.arraycopy throw IndexOutOfBoundsException.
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
		
		// PackTransBmp returns a buffer that can be larger than the packet, so only the first
		// dataLen bytes are kept.
		byte[] src = transBmp.PackTransBmp();
		byte[] des = new byte[transBmp.dataLen];
		System.arraycopy(src, 0, des, 0, transBmp.dataLen);
		
		//****** 根据通信方式处理TPDU ******* //
		if (commBean.isHttp()) {
			// Over HTTP the packet gets a TPDU prefix built from the misTpdu setting followed by
			// bus_code (default "FF01"), and unPacket strips it again.
			commBean.setSendData(addTpdu(des, ParamsUtil.getString("misTpdu") 
					+ ParamsUtil.getString(AppParam.System.bus_code, "FF01")));
		} else {
			commBean.setSendData(des);
		}
		//******* TPDU End ********* //

	}
	
	//银行接口--消费：解8583包
	private void unPacket() {
		// Received data is a hex string, decoded to bytes after the optional TPDU strip.
		String recvData = commBean.getRecvData();
		
		//****** 根据通信方式处理TPDU ******* //
		if (commBean.isHttp()) {
			// Drops the first 14 hex characters, which is 7 bytes, as the HTTP prefix of the
			// response.
			recvData = recvData.substring(14); //去掉TPDU
		}
		//******* TPDU End ********* //

		byte[] src = BytesUtils.hexStringToBytes(recvData);
		// UnPackBmp fills pubBean from the response, including the response code that step 10
		// checks.
		transBmp.UnPackBmp(src, src.length, pubBean);
	}
	
	//秘密键盘：组8583包
	private void setPacketPinpadSale() {
		// Field format table for Isojson, giving each field's name, encoding type and maximum
		// length for indexes F0 to F64.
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
		// The table is written with single quotes, so they are replaced with double quotes to make
		// valid JSON; if the format is rejected, the activity is finished as cancelled.
		if (!Isojson.setBitFormat(xmlStr.replaceAll("'", "\""))) {
			MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
			return ;
		}
		
		JSONObject isoJsonObject = new JSONObject();
		// Starts from an empty message so no fields from an earlier request remain.
		Isojson.clearAll(isoJsonObject);
		
		// These three values are stored on pubBean as well as written into fields 0, 3 and 25
		// below.
		pubBean.setMessageID("0200");
		pubBean.setProcessCode("00A000");
		pubBean.setServerCode("14");
		
		Isojson.setBit(isoJsonObject, 0, pubBean.getMessageID());
		Isojson.setBit(isoJsonObject, 3, pubBean.getProcessCode());
		Isojson.setBit(isoJsonObject, 4, pubBean.getAmountField()); //amount
		Isojson.setBit(isoJsonObject, 11, pubBean.getTraceNo()); //流水号
		Isojson.setBit(isoJsonObject, 25, pubBean.getServerCode());
		Isojson.setBit(isoJsonObject, 41, pubBean.getPosID());
		Isojson.setBit(isoJsonObject, 42, pubBean.getShopID());

		Isojson.setBit(isoJsonObject, 64, "0000000000000000");
		
		// The message is sent as a string in pinPadBean's body, with type SALE telling the PIN pad
		// activity which command to run.
		String sendData = Isojson.json2IsoData(isoJsonObject);
		LoggerUtils.d("sendData:" + sendData);
		
		pinPadBean.setType(PinPadBean.CMD_TYPE.SALE);
		pinPadBean.setBody(sendData);
	}
	
	//秘密键盘：解包
	private void unPacketPinpadSale() {
		// Only result code "00" continues; any other code shows the code and message from the UI
		// thread and cancels the sale.
		if (!"00".equals(pinPadBean.getResCode())) {
			ToastUtils.toastOnUiThread(MisbSaleActivity.this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
			MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
			return ;
		}
		
		String strResp = pinPadBean.getBody();
		LoggerUtils.d("pinPadBean.getBody length:" + (strResp == null ? 0 : strResp.length()));
		
		// An empty body returns without parsing, so none of the card fields below reach transBmp.
		if (StringUtils.isEmpty(strResp)) {
			return ;
		}
		
		JSONObject isoJsonObject = Isojson.isoData3Json(strResp);
		
		// saveResp fills pubBean from the parsed response, and the PAN, amount, time, date and
		// expiry date copied below are read from pubBean afterwards.
		saveResp(isoJsonObject);
		
		if (pubBean.getPan() != null) {
			byte[] bytPan = pubBean.getPan().getBytes();
			System.arraycopy(bytPan, 0, transBmp.Pan, 0, bytPan.length);
		}
		
		//当密码键盘返回的数据中有该域的时候才会进行赋值
		if (pubBean.getAmountField() != null) {
			// The amount is reformatted with FormatUtils.formatAmount before copying; the copy
			// length is the character count, which equals the byte count only for single-byte
			// characters.
			String pinPadAmt = FormatUtils.formatAmount(pubBean.getAmountField());
			System.arraycopy(pinPadAmt.getBytes(), 0, transBmp.szAmount, 0, pinPadAmt.length());
			LoggerUtils.d("szAmount:" + BytesUtils.getString(transBmp.szAmount));
		}
		
		// Fields 11, 22, 23, 35, 36, 52, 55 and 60 are read straight from the response here,
		// overwriting whatever saveResp set for them.
		pubBean.setTraceNo(Isojson.getBit(isoJsonObject, 11)); //流水
		if (pubBean.getTraceNo() != null) {
			byte[] bytTraceNo = pubBean.getTraceNo().getBytes();
			System.arraycopy(bytTraceNo, 0, transBmp.TraceNo, 0, bytTraceNo.length);
			LoggerUtils.d("TraceNo:" + BytesUtils.getString(transBmp.TraceNo));
		}
		
		if (pubBean.getTime() != null) {
			byte[] bytTime = pubBean.getTime().getBytes();
			System.arraycopy(bytTime, 0, transBmp.TransTime, 0, bytTime.length);
			LoggerUtils.d("TransTime:" + BytesUtils.getString(transBmp.TransTime));
		}

		if (pubBean.getDate() != null) {
			byte[] bytDate = pubBean.getDate().getBytes();
			System.arraycopy(bytDate, 0, transBmp.TransDate, 0, bytDate.length);
			LoggerUtils.d("TransDate:" + BytesUtils.getString(transBmp.TransDate));
		}

		if (pubBean.getExpDate() != null) {
			byte[] bytExpDate = pubBean.getExpDate().getBytes();
			System.arraycopy(bytExpDate, 0, transBmp.ExpiryDate, 0, bytExpDate.length);
			LoggerUtils.d("ExpiryDate:" + BytesUtils.getString(transBmp.ExpiryDate));
		}

		//cardmode is 5 and 7 is ic
		pubBean.setCardInputMode(Isojson.getBit(isoJsonObject, 22));
		if (pubBean.getCardInputMode() != null) {
			byte[] bytEntryMode = pubBean.getCardInputMode().getBytes();
			System.arraycopy(bytEntryMode, 0, transBmp.EntryMode, 0, bytEntryMode.length);
			LoggerUtils.d("EntryMode:" + BytesUtils.getString(transBmp.EntryMode));
			
			String strCardInputMode = pubBean.getCardInputMode();
			// Requires at least two characters in field 22: "051" makes the card IC with szEmvFlag
			// '3', while "021" gives '0'.
			if (strCardInputMode.substring(0, 2).equals("05") || strCardInputMode.substring(0, 2).equals("07")) {
				pubBean.setIcCard(true);
				transBmp.szEmvFlag[0] = '3';
			} else {
				transBmp.szEmvFlag[0] = '0';
			}
		}
		
		pubBean.setPanSn(Isojson.getBit(isoJsonObject, 23));
		if (pubBean.getPanSn() != null) {
			byte[] bytPanSn = pubBean.getPanSn().getBytes();
			System.arraycopy(bytPanSn, 0, transBmp.szCardSeqNo, 0, bytPanSn.length);
			LoggerUtils.d("panSn:" + BytesUtils.getString(transBmp.szCardSeqNo));
		}

		pubBean.setTrackData2(Isojson.getBit(isoJsonObject, 35));
		if (pubBean.getTrackData2() != null) {
			byte[] bytTrackData2 = pubBean.getTrackData2().getBytes();
			System.arraycopy(bytTrackData2, 0, transBmp.Track2, 0, bytTrackData2.length);
		}
		
		pubBean.setTrackData3(Isojson.getBit(isoJsonObject, 36));
		if (pubBean.getTrackData3() != null) {
			byte[] bytTrackData3 = pubBean.getTrackData3().getBytes();
			System.arraycopy(bytTrackData3, 0, transBmp.Track3, 0, bytTrackData3.length);
		}
		
		pubBean.setPinBlock(Isojson.getBit(isoJsonObject, 52));
		if (pubBean.getPinBlock() != null) {
			byte[] bytPinBlock = pubBean.getPinBlock().getBytes();
			System.arraycopy(bytPinBlock, 0, transBmp.PIN, 0, bytPinBlock.length);
		}
		
		pubBean.setField55(Isojson.getBit(isoJsonObject, 55));
		if (pubBean.getField55() != null) {
			// Field 55 arrives as hex and is stored as raw bytes; szRawDataLen records the byte
			// count, for example 0x9F26 giving 2, for setPacketPinpadEmvComplete.
			byte[] bytField55 = BytesUtils.hexStringToBytes(pubBean.getField55());
			System.arraycopy(bytField55, 0, transBmp.szRawData, 0, bytField55.length);
			transBmp.szRawDataLen = bytField55.length;
			LoggerUtils.d("szRawData length:" + transBmp.szRawDataLen);
		}
		
		pubBean.setEncField60(Isojson.getBit(isoJsonObject, 60));
		if (pubBean.getEncField60() != null) {
			byte[] bytField60 = pubBean.getEncField60().getBytes();
			System.arraycopy(bytField60, 0, transBmp.szEncryptData, 0, bytField60.length);
			LoggerUtils.d("szEncryptData length:" + bytField60.length);
		}
		
	}
	
	//秘密键盘处理Emv请求
	private void setPacketPinpadEmvComplete() {
		// Sends the first szRawDataLen bytes of szRawData back to the PIN pad as a hex string,
		// under the EMVCOMPLETE command type.
		byte[] sendData = new byte[transBmp.szRawDataLen];
		System.arraycopy(transBmp.szRawData, 0, sendData, 0, transBmp.szRawDataLen);
		
		pinPadBean.setType(PinPadBean.CMD_TYPE.EMVCOMPLETE);
		pinPadBean.setBody(BytesUtils.bytesToHex(sendData));
	}
	
	/**
	 * Checks the result code of the completion exchange; a non-"00" code cancels the sale, and the
	 * returned body is only logged.
	 */
	private void unPacketPinpadEmvComplete() {
		if (!"00".equals(pinPadBean.getResCode())) {
			ToastUtils.toastOnUiThread(MisbSaleActivity.this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
			MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
			return ;
		}
		
		String strResp = pinPadBean.getBody();
		LoggerUtils.d("pinPadBean.getBody:" + pinPadBean.getBody());
		
		if (StringUtils.isEmpty(strResp)) {
			return ;
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Each request code maps to one step's child activity, and a cancelled or failed result
		// finishes the sale with RESULT_CANCELED.
		if (requestCode == RESCODE_INPUT_AMOUNT) {
			if (resultCode == Activity.RESULT_OK) {
				// Amount from InputAmountActivity replaces pubBean's amount only when the returned
				// bean is present.
				AmountBean amtBean = (AmountBean)data.getSerializableExtra("AMOUNTBEAN");
				if (amtBean != null) {
					pubBean.setAmount(amtBean.getAmount());	
				}
				
			} else {
				ToastUtils.show(MisbSaleActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == 100) {
			if (resultCode != Activity.RESULT_OK) {
				ToastUtils.show(MisbSaleActivity.this, "签到失败");
				MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_COMM_BMP) {
			if (resultCode == Activity.RESULT_OK) {
				// Replaces commBean with the returned bean, which holds the received data; a null
				// bean cancels the sale and sets field 44 to the reason.
				commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
				if (commBean == null) {
					ToastUtils.show(MisbSaleActivity.this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(MisbSaleActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
			}
		} else if (requestCode == RESCODE_COMM_PINPAD) {
			if (resultCode == Activity.RESULT_OK) {
				// Replaces pinPadBean with the returned copy, which holds the PIN pad's result
				// code and body read by the unpack steps.
				pinPadBean = (PinPadBean) data.getSerializableExtra("PINPADBEAN");
				if (pinPadBean == null) {
					ToastUtils.show(MisbSaleActivity.this, "数据接收失败");
					pubBean.setField44("数据接收失败");
					MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
				}
			} else {
				ToastUtils.show(MisbSaleActivity.this, "用户取消");
				pubBean.setField44("用户取消");
				MisbSaleActivity.this.finish(Activity.RESULT_CANCELED);
			}
		}else if(requestCode == RESCODE_PRINT_ELECINVOCE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Only a non-empty electronic invoice string is copied into pubBean, and a
					// null intent or bean is ignored.
					PubBean bean = (PubBean) data.getSerializableExtra("PUBBEAN");
					if (bean != null && !StringUtils.isEmpty(bean.getElecInvoiceStr())) {
						pubBean.setElecInvoiceStr(bean.getElecInvoiceStr());
						Log.d(TAG, "getElecInvoiceStr =" +pubBean.getElecInvoiceStr());
					}
				}
			}

		}
	}
	
}
