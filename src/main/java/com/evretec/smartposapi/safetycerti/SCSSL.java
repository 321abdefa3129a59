/*
 * Facade that forwards commands for a secure processor to the TerminalControl singleton over a
 * serial port managed by SerialPortManager. getInstance tries to open the port on every call and
 * returns null while it cannot be opened, so callers must null-check. Many boolean methods send
 * one command and call dispatchResponse only if that send reports success. Others return the raw
 * reply bytes. Some methods catch SDKException and return false or null, while the rest let it
 * propagate. changeBaudrate reopens the shared port at a new speed, which affects every user of
 * it.
 */
package com.evretec.smartposapi.safetycerti;

import com.evretec.command.h.TerminalControl;
import com.evretec.command.serial.SerialPortManager;
import com.evretec.exception.SDKException;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.HexUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

public class SCSSL {
	/**
	 * Created only after the first successful port open, then reused.
	 */
	private static SCSSL self;
	public static SCSSL getInstance(){
		if (!SerialPortManager.getInstance().openSerialPort()) {
			return null;
		}
		if (self == null) {
			self = new SCSSL();
		}
		return self;
	}
	/**
	 * result is set before dispatchResponse runs, so if dispatchResponse throws SDKException the
	 * exception is caught and the method still returns true.
	 */
	public boolean sign(){
		boolean result = false;
		try {
			if (TerminalControl.getInstance().reset()) {
				result = true;
				TerminalControl.getInstance().dispatchResponse();
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Same send-then-dispatch pattern as sign; false means writeString failed or threw.
	 */
	public boolean consume(String text ) {
		boolean result = false;
		try {
			if (TerminalControl.getInstance().writeString(text)) {
				result = true;
				TerminalControl.getInstance().dispatchResponse();
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return result;
	}
	public byte[] getRandom(byte modeIndex) throws SDKException{
		return TerminalControl.getInstance().getStatusByType(modeIndex);
	}

	/**
	 * 获取随机数
	 */
	public byte[] getRandom2(int IDVersion) throws SDKException{

		// Logs the index as hex bytes under the tag "xx" before the request is sent.
		Log.i("xx", StringUtil.byte2HexStr(ByteUtil.intToHexBytes(IDVersion)));
		return TerminalControl.getInstance().getDataByIndex(IDVersion);
	}
	public byte[] testK21SPOOM(String enDecrypt) throws SDKException {
		// Rejects empty input and input longer than 50 characters by returning null without
		// sending anything; the limit counts characters, not the encoded bytes.
		if (StringUtil.isEmpty(enDecrypt) || enDecrypt.length() > 50) {
			return null;
		}
		return TerminalControl.getInstance().sendDataBlock(enDecrypt.getBytes());
	}
	public byte[] echo(byte[] orig) throws SDKException {
		return TerminalControl.getInstance().transmitRaw(orig);
	}
	public byte[] getAttacksta() throws SDKException {
		return TerminalControl.getInstance().getInfo();
	}
	public byte[] clearAttacksta() throws SDKException {
		return TerminalControl.getInstance().getDeviceInfo();
	}
	/**
	 * A null proSts returns false before anything is sent; otherwise the string is converted with
	 * HexUtil.toBCD and sent with payProcess.
	 */
	public boolean passthroughToK21(String proSts,byte[] payProcess)throws SDKException{
		if (proSts == null) {
            return false;
        }
		byte[] statusBytes = HexUtil.toBCD(proSts);
		if (TerminalControl.getInstance().sendRawCommand(statusBytes, payProcess)) {
			TerminalControl.getInstance().dispatchResponse();
            return true;
        }
		return false;
	}
	/**
	 * needPwd is passed through unchanged, and the reply is dispatched only if setFlag succeeds.
	 */
	public boolean setPwdRequest(byte needPwd)throws SDKException{
		if (TerminalControl.getInstance().setFlag(needPwd)) {
			TerminalControl.getInstance().dispatchResponse();
            return true;
        }
		return false;
	}
	public boolean exitK21MainPro()throws SDKException{
		return TerminalControl.getInstance().enableFeature();
	}
	/**
	 * Declares SDKException, but both calls inside catch it, so failures come back as false.
	 */
	public boolean pinTest(String expected) throws SDKException {
		boolean result = false;
		try {
			if (TerminalControl.getInstance().writeLengthPrefixedString(expected)) {
				result = true;
				TerminalControl.getInstance().dispatchResponse();
			}
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return result;
	}
	public boolean readyACKToK21() throws SDKException {
		return TerminalControl.getInstance().sendNullCommand();
	}
	/**
	 * Only processes a pending reply; returns true unless dispatchResponse throws.
	 */
	public boolean toDealK21MainMode() throws SDKException {
		TerminalControl.getInstance().dispatchResponse();
		return true;
	}
	/**
	 * Registers on the TerminalControl singleton, so the callback is shared by every caller, not
	 * held by this object.
	 */
	public void setCallback(SCSSLK21MainModeCallback cb) {
		TerminalControl.getInstance().setCallback(cb);
	}
	/**
	 * Returns null if getValueByType throws SDKException.
	 */
	public String getTerminalInfo(byte num) {
		String result = null;
		try {
			result = StringUtil.byteToStr(TerminalControl.getInstance().getValueByType(num));
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Static, so it works without getInstance; the new rate and flag are written after the port is
	 * closed and before it is reopened.
	 */
	public static void changeBaudrate(int newBaudrate) {
		SerialPortManager.getInstance().closeSerialPort();
		try {
			// Waits 150 ms between close and reopen; if interrupted, the reopen still happens.
			Thread.sleep(150);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		SerialPortManager.getInstance().baudrateChanged = true;
		SerialPortManager.getInstance().baudrate = newBaudrate;
		SerialPortManager.getInstance().openSerialPort(); // 重新打开串口
	}
}
