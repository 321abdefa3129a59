/*
 * Packs and unpacks a pin-pad message made of a fixed 43-byte header and a variable body. The
 * header holds, in order, a 2-byte version, a 1-byte command type, a 6-byte trace number, a 1-byte
 * card flag, a 1-byte offline flag, a 2-byte response code and a 30-byte response message. parse
 * fills the fields from received bytes, and getData rebuilds bytes from them with the same
 * offsets. The body is kept as a hex string between the two. Port, baud rate and trace number
 * default from ParamsUtil when the bean is created, and parse reloads port and baud rate.
 */
package com.braletec.cashier.bean;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;

import java.io.Serializable;
import java.util.Arrays;

public class PinPadBean implements Serializable {

	/**
	 * parse resets this to 60 on every call, so a value set before parsing does not survive it.
	 */
	private int timeOut = 60;// 超时时间
	/**
	 * Read from the parameter store when the bean is created and read again at the start of each
	 * parse, since the message does not carry it.
	 */
	private String commPort = ParamsUtil.getString(AppParam.Comm.MIS_PINPAD_PORT);// 端口号
	private int baudrate = ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_BAUDRATE);// 波特率
	private String version = "01"; // 报文版本
	private char type; // 指令类型
	/**
	 * Defaults from the system parameters, but parse overwrites it with the 6 bytes found in the
	 * message.
	 */
	private String traceNo = ParamsUtil.getString(AppParam.System.traceNo);// 交易流水号
	private char emvCardFlag = '0';// 银行卡类型
	private char offlineFlag = '1';// 是否联机电子现金
	/**
	 * Two spaces, so an unset response code still fills the 2-byte field in getData.
	 */
	private String resCode = "  ";// 返回码
	private String resMsg = "";// 返回信息
	/**
	 * Hex text of the bytes after the header; parse produces it and getData decodes it back to
	 * bytes.
	 */
	private String body;

	/**
	 * 数据解包
	 * 
	 * @param bytes
	 * @return
	 */
	public boolean parse(byte[] bytes) {
		// The transport settings are reset before the length check, so they are reloaded even when
		// the input is rejected.
		timeOut = 60;
		commPort = ParamsUtil.getString(AppParam.Comm.MIS_PINPAD_PORT);
		baudrate = ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_BAUDRATE);
		// 报文头固定43字节
		if (bytes == null || bytes.length < 43) {
			// Null input, or input shorter than the header, is rejected; the message fields then
			// keep their earlier values.
			return false;
		}
		// Total input length; whatever lies past offset 43 becomes the body, e.g. 50 bytes give a
		// 7-byte body and 14 hex characters.
		int len = bytes.length;
		int offset = 0;
		byte[] ver = new byte[2];
		System.arraycopy(bytes, offset, ver, 0, 2);
		offset += 2;
		version = BytesUtils.getString(ver);

		// Each byte is cast straight to char, which fits the single ASCII codes listed in
		// CMD_TYPE.
		type = (char) bytes[offset];
		offset++;

		// 交易流水号
		byte[] tn = new byte[6];
		System.arraycopy(bytes, offset, tn, 0, 6);
		traceNo = BytesUtils.getString(tn);
		offset += 6;

		// IC卡标志
		emvCardFlag = (char) bytes[offset];
		offset++;
		// 是否联机电子现金
		offlineFlag = (char) bytes[offset];
		offset++;

		// 返回码
		byte[] rc = new byte[2];
		System.arraycopy(bytes, offset, rc, 0, 2);
		offset += 2;
		resCode = BytesUtils.getString(rc);

		// 返回信息
		byte[] rm = new byte[30];
		System.arraycopy(bytes, offset, rm, 0, 30);
		offset += 30;
		resMsg = BytesUtils.getString(rm);

		// offset is 43 here, so an input of exactly 43 bytes yields an empty body.
		byte[] b = new byte[len - offset];
		System.arraycopy(bytes, offset, b, 0, len - offset);
		body = BytesUtils.bytesToHex(b);

		return true;
	}

	/**
	 * 数据组包
	 * 
	 * @return
	 */
	public byte[] getData() {

		int len = 0;
		// A scratch buffer that starts zeroed, so any header field shorter than its width is
		// padded with zero bytes rather than spaces.
		byte[] src = new byte[2048];

		byte[] ver = BytesUtils.getBytes(version);
		if (ver != null) {
			len = ver.length;
			// At most 2 bytes are copied; a longer version string is cut off.
			System.arraycopy(ver, 0, src, 0, len > 2 ? 2 : len);
		}
		src[2] = (byte) type;
		// len is only a temporary until it is set to 43 further down, so the intermediate values
		// do not affect the output.
		len = 3;

		// 交易流水号
		byte[] tn = BytesUtils.getBytes(traceNo);
		if (tn != null) {
			len = tn.length;
			// The trace number sits at offsets 3 to 8 and is cut to 6 bytes; e.g. "1234567" is
			// sent as "123456".
			System.arraycopy(tn, 0, src, 3, len > 6 ? 6 : len);
		}

		// IC卡标志
		len = 9;
		// The card flag is at offset 9 and the offline flag at offset 10, each a single byte.
		src[len] = (byte) emvCardFlag;
		
		// 是否联机电子现金
		len = 10;
		src[len] = (byte) offlineFlag;

		// 返回码
		byte[] rc = BytesUtils.getBytes(resCode);
		if (rc != null) {
			len = rc.length;
			System.arraycopy(rc, 0, src, 11, len > 2 ? 2 : len);
		}

		// 返回信息
		byte[] rm = BytesUtils.getBytes(resMsg);
		if (rm != null) {
			len = rm.length;
			// The message starts at offset 13 and is cut to 30 bytes, which ends the header at 43.
			System.arraycopy(rm, 0, src, 13, len > 30 ? 30 : len);
		}

		// The header always counts as 43 bytes, whatever lengths the fields had.
		len = 43;
		// If the body is null or does not decode, the result is the 43-byte header alone.
		byte[] bodyByts = BytesUtils.hexStringToBytes(body);
		if (bodyByts != null) {
			int blen = bodyByts.length;
			// The buffer grows only for bodies over 2005 bytes; e.g. a 2100-byte body makes it
			// 2143 long.
			if (43 + blen > src.length) {
				src = Arrays.copyOf(src, 43 + blen);
			}
			System.arraycopy(bodyByts, 0, src, 43, blen);
			len += blen;
		}

		// The result is trimmed to the exact header-plus-body length.
		byte[] dest = new byte[len];
		System.arraycopy(src, 0, dest, 0, len);

		return dest;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public String getCommPort() {
		return commPort;
	}

	public void setCommPort(String commPort) {
		this.commPort = commPort;
	}

	public int getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(int baudrate) {
		this.baudrate = baudrate;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	public String getTraceNo() {
		return traceNo;
	}

	public void setTraceNo(String traceNo) {
		this.traceNo = traceNo;
	}

	public char getEmvCardFlag() {
		return emvCardFlag;
	}

	public void setEmvCardFlag(char emvCardFlag) {
		this.emvCardFlag = emvCardFlag;
	}

	public char getOfflineFlag() {
		return offlineFlag;
	}

	public void setOfflineFlag(char offlineFlag) {
		this.offlineFlag = offlineFlag;
	}

	public String getResCode() {
		return resCode;
	}

	public void setResCode(String resCode) {
		this.resCode = resCode;
	}

	public String getResMsg() {
		return resMsg;
	}

	public void setResMsg(String resMsg) {
		this.resMsg = resMsg;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	/**
	 * Command codes written into the header at offset 2 through setType.
	 */
	public static class CMD_TYPE {
		public static final char SALE = '0';
		public static final char PREAUTH = '1';
		public static final char VOIDAUTH = '2';
		public static final char OFFLINE = '3';
		public static final char REFUND = '4';
		public static final char VOID = '5';
		public static final char ADJUST = '6';
		public static final char BALANCE = '7';
		public static final char REPRINTANY = '8';
		public static final char REPRINTLASTY = 'D';
		public static final char QPBOCSALE = 'V';
		public static final char POINTSALE = 'J';
		public static final char QUERYPOINT = 'X';
		public static final char DISPBALANCE = 'E';
		public static final char INSTALLMENTSALE = 'W';
		public static final char LOGIN = 'L'; // 登入
		public static final char KEK = 'Q'; // 产生KEK
		public static final char POSPARAM = 'K'; // 银行参数下载命令
		public static final char ICPARAM = 'F'; // IC参数下载
		public static final char ICCAPK = 'G'; // IC公钥下载命令
		public static final char ICAID = 'H'; // IC应用下载命令
		public static final char PRINT = 'A'; // 打印命令
		public static final char CALMAC = 'Z'; // mac对象
		public static final char READCARD = 'S'; // 读卡
		public static final char SECINFO = 'e'; // 返回设备硬件信息
		public static final char EMVCOMPLETE = 'P';// 二磁道设置结束
	}
}
