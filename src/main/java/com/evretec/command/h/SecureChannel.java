/*
 * Builds request frames for terminal commands whose two-byte code starts with 0xf1, and sends each
 * one through Transfer using one lazily created shared instance. Each method first checks its
 * required arguments. It then sizes a byte array for its fields, writes single bytes directly and
 * appends length-prefixed fields with the inherited appendLLVARBuffer, carrying buffPos forward
 * from each helper's return. The sizing gives each such field two bytes ahead of its data. After
 * translate, a response code other than the first OK code becomes an SDKException; otherwise the
 * method returns raw data, true, a result object or an int decoded from the response's first byte.
 */
package com.evretec.command.h;

import com.evretec.command.Transfer;
import com.evretec.command.BaseCommand;
import com.evretec.command.TransferResult;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.safetycerti.SessionSymmtricInfo;
import com.evretec.utils.StringUtil;

public class SecureChannel extends BaseCommand {

	/**
	 * Volatile so that a thread passing the unlocked null check in getInstance sees a fully
	 * constructed object, as the Java memory model requires for double-checked locking.
	 */
	private static volatile SecureChannel instance;

	private SecureChannel() {
	}

	public static SecureChannel getInstance() {
		// The outer check skips locking once the instance exists; the inner check stops two
		// threads that both saw null from each creating one.
		if (instance == null) {
			synchronized (SecureChannel.class) {
				if (instance == null) {
					instance = new SecureChannel();
				}
			}
		}
		return instance;
	}

	public byte[] sendTypedPayload(byte gene, byte[] param, byte[] paramField) throws SDKException {
		if (paramField == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		// Five fixed bytes plus paramField: one for gene, two for paramField's prefix, which
		// leaves two bytes for param, so param is expected to be at most two bytes long.
		byte[] sendData = new byte[2 + 1 + 2 + paramField.length];
		sendData[buffPos++] = gene;

		buffPos = appandFIXEDBuffer(sendData, buffPos, param);
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField);

		byte[] sendCmd = { (byte) 0xf1, 0x08 };

		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 30 * 1000, 0);

		// Only the first entry of the OK code array counts as success here and in every method
		// below.
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}

		return ret.getData();
	}

	/**
	 * Returns true on success and throws otherwise, so callers never see false.
	 */
	public boolean sendLengthPrefixed(byte[] req) throws SDKException {
		if (req == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		byte[] sendData = new byte[2 + req.length];
		buffPos = appendLLVARBuffer(sendData, buffPos, req);
		byte[] sendCmd = { (byte) 0xf1, 0x0d };
		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 15 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		return true;

	}

	public byte[] sendDualTagged(byte param, byte resultFlag, byte[] paramField, byte[] paramField2)
			throws SDKException {
		if (paramField == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		// Only the second field is capped at 2048 bytes. For fields of 3 and 10 bytes the frame is
		// 1+1+2+3+2+10 = 19 bytes.
		if (paramField2 == null || paramField2.length > 2048) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		byte[] sendData = new byte[1 + 1 + 2 + paramField.length + 2 + paramField2.length];
		sendData[buffPos++] = param;
		sendData[buffPos++] = resultFlag;

		buffPos = appendLLVARBuffer(sendData, buffPos, paramField);
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField2);

		byte[] sendCmd = { (byte) 0xf1, 0x09 };

		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 30 * 1000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		return ret.getData();
	}
	
	public byte[] sendTaggedAlt(byte param, byte[] req, byte[] resp) throws SDKException {
		if (req == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		// A null resp counts as zero length, but its two prefix bytes are still reserved and it is
		// still passed to appendLLVARBuffer.
		int resp_len = 0;
		if (resp != null) {
			resp_len = resp.length;
		}

		int buffPos = 0;
		byte[] sendData = new byte[1 + 2 + req.length + 2 + resp_len];
		sendData[buffPos++] = param;

		buffPos = appendLLVARBuffer(sendData, buffPos, req);
		buffPos = appendLLVARBuffer(sendData, buffPos, resp);

		byte[] sendCmd = { (byte) 0xf1, 0x0a };

		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 15 * 1000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		return ret.getData();
	}

	public int queryStatusCode(byte[] rawData) throws SDKException {
		if (rawData == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}

		byte[] sendData = new byte[2 + rawData.length];
		// The returned position is not needed because nothing follows the single field.
		appendLLVARBuffer(sendData, 0, rawData);
		byte[] sendCmd = { (byte) 0xf1, 0x0b };
		// This call has the shortest timeout in this class.
		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 2 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		int buffPos = 0;
		byte[] recvData = ret.getData();
		if (recvData == null || recvData.length <= 0) { // more check for no
														// data received
			return -1;
		}
		// Skips the status byte so that the length-prefixed field is read from offset 1.
		buffPos++;
		if (recvData[0] == (byte) 0x00) {
			LLVARBuffer numberLVVARBuffer = getLLVARBuffer(recvData, buffPos);
			// On status 0x00 the field is decoded as GBK text and parsed as a decimal int. A field
			// reading "12" returns 12, and non-numeric text makes Integer.valueOf throw
			// NumberFormatException.
			String result = StringUtil.byteToGBK(numberLVVARBuffer.data);
			return Integer.valueOf(result);

		} else if (recvData[0] == (byte) 0xff) {

			return -1;
		} else if (recvData[0] == (byte) 0xf2) {

			return -2;

		} else if (recvData[0] == (byte) 0xf3) {
			return -3;

		} else if (recvData[0] == (byte) 0xfa) {
			return -4;
		} else {
			// An empty response, 0xff and any unlisted status all return -1. A parsed value of -1
			// therefore cannot be told apart from these.
			return -1;
		}
	}

	/**
	 * Same frame layout as sendTaggedPayload; only the second command byte differs (0x0c versus
	 * 0x0e).
	 */
	public byte[] sendTagged(byte param, byte[] paramField) throws SDKException {
		if (paramField == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		byte[] sendData = new byte[1 + 2 + paramField.length];
		sendData[buffPos++] = param;
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField);

		byte[] sendCmd = { (byte) 0xf1, 0x0c };
		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 5 * 1000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		return ret.getData();

	}

	public byte[] sendTaggedPayload(byte param, byte[] paramField) throws SDKException {
		if (paramField == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		byte[] sendData = new byte[1 + 2 + paramField.length];
		sendData[buffPos++] = param;
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField);
		byte[] sendCmd = { (byte) 0xf1, 0x0e };
		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 5 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		return ret.getData();
	}

	public int sendMultiFieldCommand(byte action, byte[] metaData, byte[] field1, byte[] field2, byte[] field3,
			byte[] field4, byte[] field5, byte[] field6, byte[] field7, byte[] field8) throws SDKException {

		if (metaData == null || field1 == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		// len counts everything after metaData. Each field gets two prefix bytes, plus an extra
		// field holding field2's length as decimal text.
		int len = field1.length + 2;
		if (field2 != null && field2.length > 0) {
			// For a 150-byte field2 the text is "150", so 3+2 = 5 bytes are added here and 150+2
			// more on the next line. An empty or null field2 gets only the two bytes for an empty
			// text.
			len += String.format("%d", field2.length).length() + 2;

		} else {
			len += 2;
		}
		len = (field2 == null) ? (len + 2) : (len + field2.length + 2);
		len = (field3 == null) ? (len + 2) : (len + field3.length + 2);
		len = (field4 == null) ? (len + 2) : (len + field4.length + 2);
		len = (field5 == null) ? (len + 2) : (len + field5.length + 2);
		len = (field6 == null) ? (len + 2) : (len + field6.length + 2);
		len = (field7 == null) ? (len + 2) : (len + field7.length + 2);
		len = (field8 == null) ? (len + 2) : (len + field8.length + 2);

		byte[] sendData = new byte[1 + 2 + metaData.length + len];
		sendData[buffPos++] = action;
		buffPos = appendLLVARBuffer(sendData, buffPos, metaData);
		buffPos = appendLLVARBuffer(sendData, buffPos, field1);
		// Only action 0x02 writes the fields after field1. For other actions the array is still
		// sized for all of them, and the unwritten tail stays zero.
		if (action == 0x02) {
			String lenStr = "";
			if (field2 != null && field2.length > 0) {
				lenStr = String.format("%d", field2.length);
			}

			buffPos = appendLLVARBuffer(sendData, buffPos, lenStr.getBytes());
			buffPos = appendLLVARBuffer(sendData, buffPos, field2);
			buffPos = appendLLVARBuffer(sendData, buffPos, field3);
			buffPos = appendLLVARBuffer(sendData, buffPos, field4);
			buffPos = appendLLVARBuffer(sendData, buffPos, field5);
			buffPos = appendLLVARBuffer(sendData, buffPos, field6);
			buffPos = appendLLVARBuffer(sendData, buffPos, field7);
			buffPos = appendLLVARBuffer(sendData, buffPos, field8);
		}

		byte[] sendCmd = { (byte) 0xf1, 0x0f };

		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 5 * 1000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		byte[] recvData = ret.getData();
		if (recvData == null || recvData.length <= 0) {
			return -1;
		}
		// The mapping differs from queryStatusCode: 0xf2 gives -3 here but -2 there. An empty
		// response, 0xff and unknown bytes give -1.
		if (recvData[0] == (byte) 0x00) {
			return 0;
		} else if (recvData[0] == (byte) 0xf1) {

			return -2;

		} else if (recvData[0] == (byte) 0xf2) {
			return -3;
		} else if (recvData[0] == (byte) 0xf3) {
			return -4;
		} else if (recvData[0] == (byte) 0xf6) {
			return -5;
		} else if (recvData[0] == (byte) 0xff) {

			return -1;
		} else {
			return -1;
		}
	}

	public byte[] sendWithTwoTags(byte flag, byte param, byte[] paramField) throws SDKException {
		if (paramField == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		byte[] sendData = new byte[1 + 1 + 2 + paramField.length];
		sendData[buffPos++] = flag;
		sendData[buffPos++] = param;
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField);
		byte[] sendCmd = { (byte) 0xf1, 0x11 };
		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 5 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		return ret.getData();
	}

	public int sendFourFieldCommand(byte param, byte[] paramField, byte[] paramField2, byte[] paramField3,
			byte[] paramField4) throws SDKException {
		if (paramField == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		byte[] sendData = new byte[1 + 2 + paramField.length + 2 + paramField2.length + 2 + paramField3.length + 2
				+ paramField4.length];
		sendData[buffPos++] = param;
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField);
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField2);
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField3);
		buffPos = appendLLVARBuffer(sendData, buffPos, paramField4);
		byte[] sendCmd = { (byte) 0xf1, 0x12 };

		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 5 * 1000, 0);

		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}
		byte[] recvData = ret.getData();
		if (recvData == null || recvData.length <= 0) {// more check for no
														// data received
			return -1;
		}
		// The status byte is sign-extended, so 0xf2 returns -14 and 0xff returns -1, the same
		// value as an empty response.
		return recvData[0];
	}

	public SessionSymmtricInfo negotiateSessionKey(byte param1, byte param2, byte pCLENFlg, byte pDLENFlg,
			byte[] pS1nHEX) throws SDKException {
		if (pS1nHEX == null) {
			throw new SDKException(SDKException.SDK_CMD_ERROR_PARAM);
		}
		int buffPos = 0;
		// Four single bytes, two prefix bytes and the data: 1+1+2+len+1+1 adds up to exactly this.
		byte[] sendData = new byte[1 + 1 + 2 + pS1nHEX.length + 1 + 1];
		sendData[buffPos++] = param1;
		sendData[buffPos++] = param2;
		sendData[buffPos++] = pCLENFlg;
		sendData[buffPos++] = pDLENFlg;
		buffPos = appendLLVARBuffer(sendData, buffPos, pS1nHEX);

		byte[] sendCmd = { (byte) 0xf1, 0x13 };

		TransferResult ret = Transfer.getInstance().translate(sendCmd, sendData, 5 * 1000, 0);
		if (!SDKException.TERMINAL_CMD_RSP_CODE_OK[0].equals(ret.getRspCode())) {
			throw new SDKException(ret.getRspCode());
		}

		byte[] recvData = ret.getData();
		// The first response byte becomes the info code, and the length-prefixed field after it,
		// read from offset 1, becomes the value.
		byte responseCode = recvData[0];

		buffPos = 1;
		LLVARBuffer symBuffer = getLLVARBuffer(recvData, buffPos);
		SessionSymmtricInfo info = new SessionSymmtricInfo();
		info.setCode(responseCode);
		info.setValue(symBuffer.data);

		return info;

	}
}
