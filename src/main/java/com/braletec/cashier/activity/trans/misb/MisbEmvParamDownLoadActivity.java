/*
 * Runs an EMV parameter download as a two-step transaction: a synchronous setup step, then an
 * asynchronous step that does the network and pinpad work. The first 'I' request to the host
 * returns a count of items in TransCount. Each item is then fetched, unpacked into transBmp, and
 * its raw data is relayed to a pinpad over a serial port or USB, depending on
 * MIS_PINPAD_INTERFACE. The pinpad's reply is checked before the next item is handled. pubBean,
 * transBmp, commBean and pinPadBean are shared by all steps and helpers, and any failure ends the
 * activity with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.misb;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android_serialport_api.SerialPort;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PinPadBean;
import com.braletec.cashier.bean.TransBmp;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.PaxUsbUtil;
import com.braletec.cashier.utils.SerialPortUtil;
import com.braletec.cashier.utils.TlvUtils;
import com.braletec.utils.socket.SocketHelper;
import com.braletec.utils.socket.SocketListener;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.okhttp.OkhttpUtil;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;
import com.pax.gl.commhelper.ICommUsbHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * EMV参数下载
 */
public class MisbEmvParamDownLoadActivity extends TransBaseActivity {

	private ICommUsbHost mCommUsbHost;
	private ICommUsbHost.IUsbDeviceInfo mUsbDeviceInfo;
	private static int RESCODE_COMM_PINPAD = 1;
	/**
	 * Has no initializer, so it is 0; onActivityResult matches request code 0 against it.
	 */
	private static int RESCODE_COMM_BMP;
	private static int RESCODE_PRINT_WATER = 2;
	private static int RESCODE_TRANS_DOING = 1;

	private String TAG = "MisbICParamDownLoadActivity";
	/**
	 * Current item number, 1 to totalNum, written by the async step and read by the progress-text
	 * runnable posted to the UI thread.
	 */
	private int index;
	private int totalNum;

	protected ImageView iv_progress_bar;
	protected TextView tv_comm_message;
	protected TextView tv_comm_message1;

	/**
	 * Set to true only from the socket listener's overSendData callback and never reset; it
	 * decides which failure reason a failed socket send records.
	 */
	protected boolean isConnected;
	protected SerialPort serialPort;
	private CommBean commBean;
	private PinPadBean pinPadBean;
	private TransBmp transBmp;
	protected SocketHelper socketHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comm_view);

		setFinishOnTouchOutside(false);

		// Clears any running timeout from the base activity before setting a new value of 0, whose
		// meaning is defined in TransBaseActivity.
		clearTimeout();
		setTimeOut(0);
		iv_progress_bar = (ImageView) findViewById(R.id.iv_progress_bar);
		tv_comm_message = (TextView) findViewById(R.id.tv_comm_message);
		tv_comm_message1 = (TextView) findViewById(R.id.tv_comm_message1);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onResume() {
		super.onResume();

		// Style 0 animates the layout's default drawable, 1 switches to dark text and a dark
		// loading animation, 2 hides the whole communication view; any other value leaves the
		// layout unchanged.
		switch (ParamsUtil.getInt("loading_style", 0)) {
			case 0:
				((AnimationDrawable) iv_progress_bar.getDrawable()).start();
				break;
			case 1:
				findViewById(R.id.ll_progress_bar).setBackground(null);
				tv_comm_message.setTextColor(getResources().getColor(R.color.text_contents));
				tv_comm_message1.setTextColor(getResources().getColor(R.color.text_contents));
				iv_progress_bar.setImageResource(R.drawable.progress_loading_dark);
				((AnimationDrawable) iv_progress_bar.getDrawable()).start();
				break;
			case 2:
				findViewById(R.id.ll_comm_view).setVisibility(View.GONE);
				break;
		}
	}

	@Override
	protected void addTxnSteps() {

		// Setup step: marks the transaction as LOGON and creates fresh beans, so values from an
		// earlier run are not reused.
		addStep(new Runnable() {
			@Override
			public void run() {
				initPubBean();

				pubBean.setTransType(AppConstant.TransType.LOGON);
				String BmpTraceNo = pubBean.getBmpTraceNo();
				// Keeps only the last 12 characters of the trace number, e.g. "12345678901234"
				// becomes "345678901234", so it fits the request.
				if (BmpTraceNo.length() > 12) {
					pubBean.setBmpTraceNo(BmpTraceNo.substring(BmpTraceNo.length() - 12));
				}

				// BMP请求-下载EMV参数
				transBmp = new TransBmp();
				commBean = new CommBean();
				// commBean's timeout is handed to SocketHelper; the pinpad timeout of 10 is the
				// number of one-second polls commRecv makes.
				commBean.setTimeOut(120);
				pinPadBean = new PinPadBean();
				pinPadBean.setTimeOut(10);
				index = 0;

			}
		});

		// Runs off the UI thread, so progress text and toasts are posted back with runOnUiThread
		// or toastOnUiThread.
		addAsyncStep(new Runnable() {
			@Override
			public void run() {
				// The first 'I' request asks for the download; its reply carries the item count in
				// TransCount.
				transBmp.TransType_2[0] = 'I';//EMV参数下载请求
				if(! setPacket()){
					finish(RESULT_CANCELED);
					return;
				}

				if (!commSendAndRecv()) {
					finish(RESULT_CANCELED);
					return;
				}

				if (!unPacket()) {
					finish(RESULT_CANCELED);
					return;
				}

				// Items are numbered from 1; if the reply's count is 0 or less, the loop is
				// skipped and the success toast still appears.
				index = 1;
				totalNum = transBmp.TransCount;
				while (index<=totalNum){
					// The runnable reads index and totalNum when it runs, not when it is posted.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_comm_message1.setText("正在下载.."+index+"/"+totalNum);
						}
					});



					// Over HTTP each item is requested separately, with TransCount set to the item
					// number; over a socket the next packet is read from the connection that stays
					// open, with no new request.
					if(commBean.isHttp()){
						transBmp.TransType_2[0] = 'I';
						transBmp.TransCount = index;
						if (!setPacket()) {
							finish(RESULT_CANCELED);
							return;
						}
						if (!commSendAndRecv()) {
							finish(RESULT_CANCELED);
							return;
						}
					}else {
						byte[] ret = socketHelper.receive();
						if (ret == null) {
							finish(RESULT_CANCELED);
							return;
						}
						commBean.setRecvData(ret);
					}


					if (!unPacket()) {
						finish(RESULT_CANCELED);
						return;
					}

					// Copies the host's raw data for this item into pinPadBean, ready to send to
					// the pinpad.
					if (!setPacketPinpad()) {
						finish(RESULT_CANCELED);
						return;
					}

					byte[] ret = null;
					// The serial port is used only when the setting equals
					// PINPAD_INTERFACE_NOMAL_COM; any other value, including the default 0 if they
					// differ, goes through USB.
					if(ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0)==AppConstant.PINPAD_INTERFACE_NOMAL_COM) {
						// 串口接口读写
						if (!SerialPortUtil.getInstance().init(pinPadBean.getCommPort(), pinPadBean.getBaudrate())) {
							LoggerUtils.d(TAG + ":comm init false");
							ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "串口打开失败");
							finish(RESULT_CANCELED);
							return;
						}
						if (!SerialPortUtil.getInstance().commSend(pinPadBean.getData())) {
							LoggerUtils.d(TAG + ":commSend false");
							ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "串口数据发送失败");
							finish(RESULT_CANCELED);
							return;
						}

						ret = SerialPortUtil.getInstance().commRecv(pinPadBean.getTimeOut());
						if (ret == null) {
							LoggerUtils.d(TAG + ":commRecv false");
							ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "串口数据接收失败");
							finish(RESULT_CANCELED);
							return;
						}
					}
					else {
                        /*
                        USB 接口读写
                         */
						if (!PaxUsbUtil.getInstance().connect(MisbEmvParamDownLoadActivity.this)) {
							LoggerUtils.d(TAG + ":connect false");
							ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "连接USB密码键盘失败！");
							finish(RESULT_CANCELED);
							return;
						}
						if (!PaxUsbUtil.getInstance().send(pinPadBean.getData())) {
							LoggerUtils.d(TAG + ":send false");
							ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "密码键盘数据发送失败！");
							finish(RESULT_CANCELED);
							return;
						}
						ret = PaxUsbUtil.getInstance().recv(pinPadBean.getTimeOut());
						if (ret == null) {
							LoggerUtils.d(TAG + ":recv false");
							ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "密码键盘数据接收失败！");
							finish(RESULT_CANCELED);
							return;
						}
					}
					// Clears the body that setPacketPinpad stored, so the body checked next is
					// read from the pinpad's reply.
					pinPadBean.setBody(null);
					pinPadBean.parse(ret);

					if (!unPacketPinpad()) {
						finish(RESULT_CANCELED);
						return;
					}
					// Waits one second before the next item; an interrupt is ignored and the loop
					// goes on.
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					index++;
				}
				ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "EMV参数下载成功");


			}
		});

	}

	/**
	 * Fills the fixed-width BMP fields from pubBean and builds commBean's send data; it always
	 * returns true. Each string's bytes, in the platform charset, must fit its destination array,
	 * or arraycopy throws.
	 */
	private boolean setPacket() {
		//密码键盘类型
		transBmp.szPinpadType[0] = '2';
		transBmp.szPinpadType[1] = '1';

		System.arraycopy(pubBean.getCurrentOperNo().getBytes(), 0,
				transBmp.OpId, 0, pubBean.getCurrentOperNo().getBytes().length);
		System.arraycopy(pubBean.getCountNo().getBytes(), 0,
				transBmp.szCountNo, 0, pubBean.getCountNo().getBytes().length);
		System.arraycopy(pubBean.getBmpTraceNo().getBytes(), 0,
				transBmp.MisTraceNo, 0, pubBean.getBmpTraceNo().getBytes().length);

		System.arraycopy(pubBean.getShopID().getBytes(), 0,
				transBmp.MrchId, 0, pubBean.getShopID().getBytes().length);
		System.arraycopy(pubBean.getPosID().getBytes(), 0,
				transBmp.TermId, 0, pubBean.getPosID().getBytes().length);

		// PackTransBmp's buffer can be longer than the message, so only its first dataLen bytes
		// are sent.
		byte[] sendData = transBmp.PackTransBmp();
		byte[] tempData = new byte[transBmp.dataLen];
		System.arraycopy(sendData, 0, tempData, 0, transBmp.dataLen);

		// HTTP requests get a header from addTpdu built from the misTpdu setting followed by
		// bus_code (default "FF01"); socket requests are sent as packed.
		if (commBean.isHttp()) {
			commBean.setSendData(addTpdu(tempData, ParamsUtil.getString("misTpdu") + ParamsUtil.getString(AppParam.System.bus_code, "FF01")));
		} else {
			commBean.setSendData(tempData);
		}
		return true;
	}

	/**
	 * Decodes commBean's hex reply into transBmp and pubBean, and accepts only a response code
	 * that starts with "00".
	 */
	private boolean unPacket() {
		String recvData = commBean.getRecvData();

		// Drops the first 14 hex characters, 7 bytes, of an HTTP reply before the BMP message is
		// unpacked.
		if (commBean.isHttp()) {
			recvData = recvData.substring(14);
		}

		byte[] recvBuff = BytesUtils.hexStringToBytes(recvData);
		transBmp.UnPackBmp(recvBuff, recvBuff.length, pubBean);

		LoggerUtils.d("unPacket:" + pubBean.getResCode());
		// On a rejected code it shows the code and field 44, then finishes; callers also finish
		// when it returns false.
		if (!pubBean.getResCode().startsWith("00")) {
			ToastUtils.showLong(this, pubBean.getResCode() + "-" + pubBean.getField44());
			finish(RESULT_CANCELED);
			return false;
		}

		return true;
	}


	/**
	 * Sends only the first szRawDataLen bytes of szRawData, as hex, and tags the packet with the
	 * current transaction type character; it always returns true.
	 */
	private boolean setPacketPinpad() {
		byte[] byTmp = new byte[transBmp.szRawDataLen];
		System.arraycopy(transBmp.szRawData, 0, byTmp, 0, transBmp.szRawDataLen);
		pinPadBean.setType((char) transBmp.TransType_2[0]);
		pinPadBean.setBody(BytesUtils.bytesToHex(byTmp));
		return true;
	}


	/**
	 * Checks the pinpad reply in two stages: the bean's own result code must be exactly "00", then
	 * any ISO body must carry a two-character field 39 equal to "00".
	 */
	private boolean unPacketPinpad() {
		String resCode = pinPadBean.getResCode();
		if (!"00".equals(resCode)) {
			ToastUtils.toastOnUiThread(this, pinPadBean.getResCode() + "-" + pinPadBean.getResMsg());
			finish(RESULT_CANCELED);
			return false;
		}
		String bodyStr = pinPadBean.getBody();
		LoggerUtils.d("pinPadBean.getBody:" + pinPadBean.getBody());
		// An empty body counts as success, with no ISO check and pubBean left unchanged.
		if (StringUtils.isEmpty(bodyStr)) {
			return true;
		}

		JSONObject body = Isojson.isoData3Json(bodyStr);
		String bit44_Message = Isojson.getBit(body, 44);
		// A missing field 44 becomes "" so that pubBean and the GBK decode below never get null.
		if (bit44_Message == null) {
			bit44_Message = "";
		}

		pubBean.setField44(bit44_Message);

		String field39 = Isojson.getBit(body, 39);
		// A missing field 39, or one not exactly two characters long, is treated as a corrupt
		// packet.
		if (field39 == null || field39.length() != 2) {
			ToastUtils.toastOnUiThread(this, "交易失败, 数据包校验错，请重做交易!");
			finish(RESULT_CANCELED);
			return false;
		}

		pubBean.setResCode(field39);
		// Field 44 holds hex; it is turned into bytes and read as GBK text for the error toast.
		String message = Utils.byte2GBK(Utils.hexStr2Bytes(bit44_Message));
		if (field39.equals("00")) {
		} else {
			ToastUtils.toastOnUiThread(this, field39 + (message == null ? "" : message));
			finish(RESULT_CANCELED);
			return false;
		}


		return true;
	}


	// 发送并接收数据
	protected boolean commSendAndRecv() {
		// Sends commBean's send data and stores the reply as hex in commBean's receive data,
		// either by HTTP POST or over a raw socket, chosen by commBean.isHttp(). On failure it
		// records a CommunicationFailReason and returns false.
		LoggerUtils.i(TAG + " commBean.isHttp()=" + commBean.isHttp());
		LoggerUtils.i(TAG + " commBean.isSsl()=" + commBean.isSsl());

		if (commBean.isHttp()) {
			LoggerUtils.d("send to http");
			LoggerUtils.i("发送http数据：" + commBean.getSendData());

			Response response;
			Map<String, String> headers = null;
			Map<String, String> params = null;

			String channel = commBean.getPayChannel();

			byte[] b = BytesUtils.hexStringToBytes(commBean.getSendData());
			byte[] bytes;
			// Channel "bmpc" sends the bytes as they are; every other channel gets a 2-byte
			// big-endian length prefix, e.g. 300 bytes gives 0x01 0x2C.
			if ("bmpc".equals(channel)) {
				bytes = new byte[b.length];
				System.arraycopy(b, 0, bytes, 0, b.length);
			} else {
				bytes = new byte[b.length + 2];
				bytes[0] = (byte) (b.length / 256);
				bytes[1] = (byte) (b.length % 256);
				System.arraycopy(b, 0, bytes, 2, b.length);
			}

			LoggerUtils.d("Base64.encode block:" + Utils.byte2HexStr(bytes));
			String package64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
			LoggerUtils.d("Base64.encodeToString:" + package64);

			headers = new HashMap<>();
			headers.put("Accept", "*/*");
			headers.put("Connection", "Keep-Alive");
			headers.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			headers.put("Accept-Charset", "UTF-8");

			params = new HashMap<>();
			params.put("os", "android"); // 操作系统
			String appVersion = MyApplication.getInstance().getVersion();

			// Cuts the version at the first '@' and then to at most 16 characters, e.g.
			// "1.2.3@abc" becomes "1.2.3".
			if (-1 != appVersion.indexOf("@"))
				appVersion = appVersion.substring(0, appVersion.indexOf("@"));

			appVersion = appVersion.length() > 16 ? appVersion.substring(0, 16) : appVersion;
			params.put("appVersion", appVersion); // 版本号
			// Takes the first 8 characters of the system date-time as the date and the next 6 as
			// the time.
			params.put("reqDate", Utils.getSystemDatetime().substring(0, 8)); // 终端请求日期
			params.put("reqTime", Utils.getSystemDatetime().substring(8, 14)); // 终端请求时间

			// Channels "spel" and "bmpc" send the air_code setting as provCode; all others send
			// "99".
			if ("spel".equals(channel))
				params.put("provCode", ParamsUtil.getString(AppParam.System.air_code));
			else if ("bmpc".equals(channel))
				params.put("provCode", ParamsUtil.getString(AppParam.System.air_code));
			else
				params.put("provCode", "99");
			params.put("srcAreaCode", ParamsUtil.getString(AppParam.System.air_code)); // 大区码

			// Only wx, ali, up and card set the URL here, from the "url" setting with a built-in
			// default; bmpc and other channels keep whatever URL commBean already has.
			if ("wx".equals(channel)) {
				params.put("sysId", "mbas");
				commBean.setUrl(ParamsUtil.getString("url", "https://gateway.example/upay/UPTP.ebf"));
			} else if ("ali".equals(channel)) {
				params.put("sysId", "mbas");
				commBean.setUrl(ParamsUtil.getString("url", "https://gateway.example/upay/UPTP.ebf"));
			} else if ("up".equals(channel)) {
				params.put("sysId", "qrcp");
				commBean.setUrl(ParamsUtil.getString("url", "https://gateway.example/upay/UPTP.ebf"));
			} else if ("card".equals(channel)) {
				params.put("sysId", "bcac");
				commBean.setUrl(ParamsUtil.getString("url", "https://gateway.example/upay/UPTP.ebf"));
			} else if ("bmpc".equals(channel)) {
				params.put("sysId", "bmpc");

			} else {
				params.put("sysId", "httpSite");
			}

			params.put("accessType", "socket");
			params.put("packetType", "base64");
			params.put("sendPackage", package64);

			for (Map.Entry<String, String> entryPair : headers.entrySet()) {
				LoggerUtils.i(entryPair.getKey() + " = " + entryPair.getValue());
			}
			for (Map.Entry<String, String> entryPair : params.entrySet()) {
				LoggerUtils.i(entryPair.getKey() + " = " + entryPair.getValue());
			}

			response = OkhttpUtil.okHttpPostSyn(commBean.getUrl(), params, headers);
			// Any status other than 200 counts as a connection failure, and the response is closed
			// before returning.
			if (response.code() != 200) {
				ToastUtils.toastOnUiThread(this, response.message());
				response.close();

				commBean.setReason(CommBean.CommunicationFailReason.CONNECT_FAIL);
				return false;
			}
			try {
				String xmlData = response.body().string();
				LoggerUtils.i("response xmlData = " + xmlData);
				// 解析xmlData得到recvPackage数据包
				byte[] resBuff = this.parserXml(xmlData);
				if (resBuff == null) {
					LoggerUtils.i("数据接收为空...");
					commBean.setRecvData("");
					commBean.setReason(CommBean.CommunicationFailReason.RECEIVE_FAIL);
					return false;
				} else
					commBean.setRecvData(BytesUtils.bytesToHex(resBuff));
				LoggerUtils.i("数据http接收：" + commBean.getRecvData());
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtils.toastOnUiThread(this, "数据接收失败");
				commBean.setReason(CommBean.CommunicationFailReason.CONNECT_FAIL);
				return false;
			}
		} else {
			// Connects only if no socket helper exists yet, so the same connection serves the
			// first request and the packets the download loop reads later.
			socketConnect();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tv_comm_message.setText("数据发送中");
				}
			});

			LoggerUtils.i("SendData：" + commBean.getSendData());
			byte[] sendData = commBean.getSendDataWith2Len();

			LoggerUtils.i("发送socket数据：" + BytesUtils.bytesToHex(sendData));
			LoggerUtils.i("socket连接状态：" + socketHelper.isCommMode());

			if (!socketHelper.send(sendData)) {
				LoggerUtils.i("数据发送失败...");
				commBean.setRecvData("");
				// A send failure after a successful connection is recorded as RECEIVE_FAIL, and
				// one before any connection as CONNECT_FAIL.
				if (isConnected) {
					commBean.setReason(CommBean.CommunicationFailReason.RECEIVE_FAIL);
				} else {
					commBean.setReason(CommBean.CommunicationFailReason.CONNECT_FAIL);
				}
				return false;
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						tv_comm_message.setText("数据接收中");
					}
				});
			}

			byte[] resBuff = socketHelper.receive();
			if (resBuff == null) {
				LoggerUtils.i("数据接收为空...");
				commBean.setRecvData("");
				commBean.setReason(CommBean.CommunicationFailReason.RECEIVE_FAIL);
				return false;
			} else
				commBean.setRecvData(resBuff);
			LoggerUtils.i("RecvData：" + commBean.getRecvData());
		}

		return true;
	}

	// socket连接
	protected void socketConnect() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				tv_comm_message.setText("正在连接");
			}
		});
		boolean isSsl = ParamsUtil.getBoolean("isSsl", false);
		// The helper is created and initialised once and reused until onDestroy closes it; the
		// isSsl setting is read on every call but used only at creation.
		if (null == socketHelper) {
			LoggerUtils.d("timeout =" + commBean.getTimeOut());
			socketHelper = SocketHelper.getSocketHelper(this, commBean.getIp(), commBean.getPort(), commBean.getTimeOut(), isSsl, new SocketListener() {
				@Override
				public void overSendData(boolean connected) {
					if (connected) {
						isConnected = connected;
					}
				}
			});
			socketHelper.initSocket();
		}
	}

	/**
	 * 解析服务端数据响应报文
	 */
	protected byte[] parserXml(String in) {
		// Returns the message bytes from the first recvPackage element, or null on empty input, a
		// missing tag, empty text or a parse error.
		if (in == null || in.equals(""))
			return null;

		// getBytes() uses the platform charset while the parser is told to read UTF-8; the two
		// match only on a UTF-8 platform or with ASCII input.
		ByteArrayInputStream xmlData = new ByteArrayInputStream(in.getBytes());
		XmlPullParser pullParser = Xml.newPullParser();

		try {
			pullParser.setInput(xmlData, "UTF-8");

			int event = pullParser.getEventType();

			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// The tag name is matched without regard to case, and the method returns
						// on the first match.
						if (pullParser.getName().equalsIgnoreCase("recvPackage")) {
							//base64接收到的交易数据串
							String recvPackage = pullParser.nextText();
							if (recvPackage.equals("")) {
								return null;
							}
							byte[] recvPackageByte = Base64.decode(recvPackage, Base64.DEFAULT);
							// 非bmpc渠道报文前两字节为长度
							if ("bmpc".equals(commBean.getPayChannel())) {
								return recvPackageByte;
							} else {
								// Non-bmpc replies begin with a 2-byte big-endian length, e.g.
								// 0x00 0x10 gives 16 bytes copied from offset 2.
								int len = (recvPackageByte[0] & 0xff) * 256 + (recvPackageByte[1] & 0xff);
								return Utils.subBytes(recvPackageByte, 2, len);
							}
						}
						break;
					default:
						break;

				}
				event = pullParser.next();
			}
			xmlData.close();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 串口发送数据
	 *
	 * @return
	 */
	protected boolean commSend() {

		// Opens the port from pinPadBean's port and baud rate on first use and keeps it in
		// serialPort until closeSerialPort.
		if (null == serialPort) {
			try {
				serialPort = new SerialPort(new File(pinPadBean.getCommPort()), pinPadBean.getBaudrate(), 0);
				LoggerUtils.d(TAG + ":串口打开成功");
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "串口打开失败");
				return false;
			}
		}
		//OutputStream to send data
		OutputStream mOutputStream = serialPort.getOutputStream();
		//InputStream to read data
		InputStream mInputStream = serialPort.getInputStream();

		if (mOutputStream == null || mInputStream == null) {
			LoggerUtils.d(TAG + ":mOutputStream or mInputStream is null");
			ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "串口打开失败2");
			return false;
		}
		try {
			byte[] sendData = pinPadBean.getData();
			int sendLen = sendData.length;
			// The frame is STX, 2 length bytes, data, ETX and LRC, so it is 5 bytes longer than
			// the data.
			byte[] sendBuff = new byte[sendLen + 5];

			//add stx len data etx lrc
			sendBuff[0] = (byte) 0x02;

			// The length is written as BCD: 123 bytes formats as "0123", which becomes 0x01 0x23;
			// lengths above 9999 do not fit.
			System.arraycopy(BytesUtils.hexStringToBytes(String.format("%04d", sendLen)), 0, sendBuff, 1, 2);
			System.arraycopy(sendData, 0, sendBuff, 3, sendLen);

			int index = sendLen + 3;
			sendBuff[index++] = (byte) 0x03;

			// The LRC is the XOR of every byte from the length field through ETX (sendLen + 3
			// bytes), and is stored in the last byte.
			byte[] lrc = new byte[index - 1];
			System.arraycopy(sendBuff, 1, lrc, 0, lrc.length);
			sendBuff[index] = BytesUtils.xorSum(lrc);

			LoggerUtils.i(TAG + ":串口发送数据:" + BytesUtils.bytesToHex(sendBuff));
			mOutputStream.write(sendBuff);
			LoggerUtils.d(TAG + ":串口发送数据成功");
		} catch (IOException e) {
			e.printStackTrace();
			LoggerUtils.d(TAG + ":串口发送数据失败");
			ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "串口发送数据失败");
			return false;
		}

		return true;
	}

	/**
	 * 串口接收数据
	 *
	 * @return
	 */
	protected boolean commRecv() {

		// Reads one framed reply (STX, BCD length, data, ETX, LRC), checks it, and parses the data
		// part into pinPadBean.
		if (null == serialPort) {
			try {
				serialPort = new SerialPort(new File(pinPadBean.getCommPort()), pinPadBean.getBaudrate(), 0);
				LoggerUtils.d(TAG + ":串口打开成功");
			} catch (IOException e) {
				e.printStackTrace();
				ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "串口打开失败");
				return false;
			}
		}
		//OutputStream to send data
		OutputStream mOutputStream = serialPort.getOutputStream();
		//InputStream to read data
		InputStream mInputStream = serialPort.getInputStream();

		if (mOutputStream == null || mInputStream == null) {
			LoggerUtils.d(TAG + ":mOutputStream or mInputStream is null");
			ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "串口打开失败2");
			return false;
		}
		// A 1024-byte buffer limits the payload to 1019 bytes after STX, length, ETX and LRC.
		byte[] recvBuff = new byte[1024];
		int readSize = 0;

		//-----读取串口接收缓存区中的数据长度-----
		int tmpSize = 0;
		int i = 0;
		// Polls available() once a second, up to getTimeOut() times, e.g. about 10 seconds for a
		// timeout of 10.
		while (i < pinPadBean.getTimeOut()) {

			try {
				tmpSize = mInputStream.available();
				LoggerUtils.d(TAG + ":串口缓存区中数据长度：" + tmpSize);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (tmpSize > 0) {
				break;
			}
			try {
				Thread.sleep(1000);
				i++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// If no byte arrived within the wait, reading gives up without blocking.
		if (tmpSize == 0) {
			return false;
		}

		try {
			readSize = mInputStream.read(recvBuff, 0, 1);
			if (readSize <= 0) {
				return false;
			}

			// A first byte other than 0x02 rejects the frame.
			if (recvBuff[0] != 0x02) {
				LoggerUtils.i(TAG + ":STX 错误");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		int totalSize;
		int dataLen;
		try {
			byte[] length = new byte[2];
			//读取LEN
			readSize = mInputStream.read(length, 0, 2);
			if (readSize <= 0) {
				LoggerUtils.i(TAG + ":LEN 错误");
				return false;
			}
			// A single-byte read gets one more read for the second length byte.
			if (readSize == 1 && mInputStream.read(length, 1, 1) <= 0) {
				LoggerUtils.i(TAG + ":LEN 错误");
				return false;
			}
			System.arraycopy(length, 0, recvBuff, 1, 2);

			String len = BytesUtils.bytesToHex(length);
			// The length bytes are BCD, so their hex text is read as decimal: 0x01 0x23 gives 123;
			// a non-decimal digit throws and is caught as a failure.
			dataLen = Integer.valueOf(len);
			dataLen += 2;//加上LRC,ETX
			LoggerUtils.d("len:" + dataLen + ",value:" + len);
			// Rejects lengths whose data, ETX and LRC would overrun the buffer after the 3 header
			// bytes.
			if (dataLen > recvBuff.length - 3) {
				LoggerUtils.i(TAG + ":LEN 错误");
				return false;
			}

			totalSize = 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		//读取剩下的数据
		while (totalSize < dataLen) {
			try {
				// Reads until data, ETX and LRC are all in the buffer, as the stream can return
				// them in pieces.
				readSize = mInputStream.read(recvBuff, 3 + totalSize, dataLen - totalSize);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			totalSize += readSize;
			if (totalSize <= 0) {
				return false;
			}
		}
		//加上STX和LEN
		totalSize += 3;

		//效验LRC
		byte[] lrc = new byte[totalSize - 2];
		// The LRC covers the length bytes, the data and ETX, and is compared with the last byte of
		// the frame.
		System.arraycopy(recvBuff, 1, lrc, 0, lrc.length);
		byte sLrc = TlvUtils.getLrc(lrc, lrc.length);
		if (recvBuff[totalSize - 1] != sLrc) {
			LoggerUtils.i("lrc:" + sLrc + "," + recvBuff[totalSize - 1]);
			ToastUtils.toastOnUiThread(MisbEmvParamDownLoadActivity.this, "数据校验失败");
			return false;
		}


		LoggerUtils.i("串口接收数据:" + BytesUtils.bytesToHex(recvBuff));
		//解析命令包数据
		byte[] pacakgeBuff = new byte[totalSize - 5];
		// Takes only the data, without STX, length, ETX and LRC: totalSize minus 5 bytes from
		// offset 3.
		System.arraycopy(recvBuff, 3, pacakgeBuff, 0, pacakgeBuff.length);

		// Clears the old body before parsing the reply into the same bean.
		pinPadBean.setBody(null);
		return pinPadBean.parse(pacakgeBuff);
	}




	/**
	 * 关闭串口
	 */
	public void closeSerialPort() {
		// Setting the field to null makes the next commSend or commRecv reopen the port.
		if (serialPort != null) {
			serialPort.close();
			serialPort = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the shared serial and USB helpers used by the download loop and closes the
		// socket, so a later activity can open them again.
		SerialPortUtil.getInstance().closeSerialPort();
		PaxUsbUtil.getInstance().disconnect();


		if (null != socketHelper) {
			socketHelper.closeComm();
			socketHelper = null;
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		//上送
		if (requestCode == RESCODE_COMM_BMP) {
			// A CommBean result is taken from the "COMMBEAN" extra and replaces the current one; a
			// missing bean or any non-OK result finishes as cancelled, with the reason stored in
			// field 44.
			if (resultCode == Activity.RESULT_OK) {
				commBean = (CommBean) data.getSerializableExtra("COMMBEAN");
				if (commBean == null) {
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
		//密码键盘
		else if (requestCode == RESCODE_COMM_PINPAD) {
			// Handles the pinpad result the same way, using the "PINPADBEAN" extra.
			if (resultCode == Activity.RESULT_OK) {
				pinPadBean = (PinPadBean) data.getSerializableExtra("PINPADBEAN");
				if (pinPadBean == null) {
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
