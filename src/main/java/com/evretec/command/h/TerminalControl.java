package com.evretec.command.h;

import com.evretec.command.BaseCommand;
import com.evretec.command.j.CommandResponse;
import com.evretec.command.j.CommandSender;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.safetycerti.SCSSLK21MainModeCallback;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

/**
 * The Class TerminalControl.
 */
public class TerminalControl extends BaseCommand {

	/** The instance. */
	private static TerminalControl instance;
	/**
	 * Receives the notifications routed by dispatchResponse. While it is null, those notifications
	 * are dropped.
	 */
	public  SCSSLK21MainModeCallback callback;
	/** The timeout. */
	private int timeout = 10;

	/**
	 * Instantiates a new terminal control.
	 */
	private TerminalControl() {
	}
	
	public void setCallback(SCSSLK21MainModeCallback callback){
		this.callback = callback;
	}

	/**
	 * Gets the single instance of TerminalControl.
	 *
	 * @return single instance of TerminalControl
	 */
	public static TerminalControl getInstance() {
		// Created on first call; this check holds no lock.
		if (instance == null) {
			instance = new TerminalControl();
		}
		return instance;
	}

	/**
	 * Reset.
	 *
	 * @return true, if successful
	 * @throws SDKException
	 *             the SDK exception
	 */
	public boolean reset() throws SDKException {
		// Commands here are class byte 0x10 plus a command code. Only the first OK response code
		// counts as success; any other code is thrown inside SDKException.
		byte[] sendCmd = { 0x10, 0x14 };
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, null, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return true;
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	/**
	 * Write string.
	 *
	 * @param str
	 *            the str
	 * @return true, if successful
	 * @throws SDKException
	 *             the SDK exception
	 */
	public boolean writeString(String str) throws SDKException {
		byte[] sendCmd = { 0x10, 0x01 };
		byte[] sendData = str.getBytes();
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, sendData, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return true;
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	/**
	 * Gets the status by type.
	 *
	 * @param statusType
	 *            the status type
	 * @return the status by type
	 * @throws SDKException
	 *             the SDK exception
	 */
	public byte[] getStatusByType(byte statusType) throws SDKException {
		byte[] sendCmd = { 0x10, 0x07 };
		byte[] sendData = { statusType };
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, sendData, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return respParams.getData();
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}
	

	/**
	 * Gets the data by index.
	 *
	 * @param dataIndex
	 *            the data index
	 * @return the data by index
	 * @throws SDKException
	 *             the SDK exception
	 */
	public byte[] getDataByIndex(int dataIndex) throws SDKException {
		byte[] sendCmd = { 0x10, 0x22 };
		// Only the low 8 bits are sent, so an index of 256 goes out as 0.
		byte[] sendData = { (byte) dataIndex };
		Log.i("xxx", "timeout:" + timeout);
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, sendData, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return respParams.getData();
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	public byte[] sendDataBlock(byte[] sendData) throws SDKException {
		byte[] len = ByteUtil.intToHexBytes(sendData.length);
		Log.d("yxz_xx", StringUtil.byte2HexStr(len));
		byte[] sendCmd = { 0x10, 0x23 };
		byte[] dataBlock = new byte[sendData.length + 1];
		dataBlock[0] = len[1];
		if (sendData != null) {
			System.arraycopy(sendData, 0, dataBlock, 1, sendData.length);
		}
		// A data block is sent with timeout 1; the other commands keep the field's timeout.
		int blockTimeout = 1;
		Log.i("xxx", "timeout:" + blockTimeout);
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, dataBlock, blockTimeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return respParams.getData();
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	/**
	 * Transmit raw.
	 *
	 * @param sendData
	 *            the send data
	 * @return the byte[]
	 * @throws SDKException
	 *             the SDK exception
	 */
	public byte[] transmitRaw(byte[] sendData) throws SDKException {
		// Sends the bytes unframed with a fixed timeout of 1 and does no response-code check.
		return CommandSender.getInstance().executeRaw(sendData, 1);
	}

	/**
	 * Gets the info.
	 *
	 * @return the info
	 * @throws SDKException
	 *             the SDK exception
	 */
	public byte[] getInfo() throws SDKException {
		byte[] sendCmd = { 0x10, 0x08 };
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, null, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return respParams.getData();
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	public byte[] getDeviceInfo() throws SDKException {
		byte[] sendCmd = { 0x10, 0x19 };
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, null, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return respParams.getData();
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	public boolean sendRawCommand(byte[] sendCmd, byte[] sendData) throws SDKException {
		int datalen = ((sendData != null) ? sendData.length : 0);
		// two command bytes followed by the data
		byte[] dataBlock = new byte[2 + datalen];
		// sendCmd must hold at least two bytes. A null sendData sends only those two.
		dataBlock[0] = sendCmd[0];
		dataBlock[1] = sendCmd[1];
		if (sendData != null)
			System.arraycopy(sendData, 0, dataBlock, 2, datalen);
		// Returns the sender's result directly; no response code is read here.
		return CommandSender.getInstance().sendRaw(null, dataBlock);
	}

	public boolean sendNullCommand() throws SDKException {
		// Sends a frame with a zero command and no data.
		byte[] dataBlock = { 0, 0 };
		return CommandSender.getInstance().sendRaw(null, dataBlock);
	}

	public void dispatchResponse() throws SDKException {
		// Waits with a timeout of 40 for one unsolicited frame. Types other than 22, 16 and 3 are
		// ignored.
		CommandResponse response = CommandSender.getInstance().readResponse(40);
		byte type = response.getType();
		switch(type)
		{
		case 22:
			if(callback != null){//透传接收回调
				// Type 22 hands over the passthrough data; the other types hand over the regular
				// data.
				callback.onPassthroughCallback(response.getPassthroughData());
			}
			break;
		case 16: // 交易结果
			if(callback != null){
				callback.onTransResultCallback(response.getData());
			}
			break;
		case 3: // 要求输入密码的通知
			if(callback != null){//封装了密码通知回调
				callback.onReqPwdCallback(response.getData());
			}
			break;
		}
	}

	public boolean setFlag(byte iFlag) throws SDKException {
		byte[] sendCmd = { 0x10, 0x17 };
		byte[] sendData = new byte[] { iFlag };
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, sendData, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return true;
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	public boolean enableFeature() throws SDKException {
		byte[] sendCmd = { 0x10, 0x41 };
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, null, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return true;
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	public boolean writeLengthPrefixedString(String str) throws SDKException {
		byte[] sendCmd = { 0x10, 0x21 };
		byte[] strBytes = str.getBytes();
		byte[] sendData = new byte[strBytes.length + 1];
		// The prefix byte is the encoded length cast to a byte, so a length of 300 is sent as 44.
		sendData[0] = (byte) strBytes.length;
		System.arraycopy(strBytes, 0, sendData, 1, strBytes.length);
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, sendData, timeout);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return true;
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

	public byte[] getValueByType(byte type) throws SDKException {
		byte[] sendCmd = { 0x10, 0x27 };
		byte[] sendData = { type };
		// Uses a fixed timeout of 1, not the timeout field.
		CommandResponse respParams = CommandSender.getInstance().execute(sendCmd, sendData, 1);
		if (SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(respParams.getRspCode())) {
			return respParams.getData();
		} else {
			throw new SDKException(respParams.getRspCode());
		}
	}

}
