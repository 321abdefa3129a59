/*
 * Encodes and decodes parts of tag-length-value records. A record is a one- or two-byte tag given
 * as hex, a length of one to three bytes using the 0x81/0x82 long forms, then the value. makeTlv
 * joins the tag and length helpers with the value, add copies that record into a caller's buffer,
 * and getLrc computes an XOR check byte.
 */
package com.braletec.cashier.utils;

import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;

/**
 * TLV操作
 *
 */
public class TlvUtils {
	/**
	 * The Integer offset is not advanced, so the caller must add the record length itself. If
	 * makeTlv returns null, arraycopy throws NullPointerException, so true is the only value ever
	 * returned.
	 */
	public static boolean add(String aTlv, byte[] aData, byte[] aBuf,
			Integer aOffset) {
		boolean bRet = false;
		byte[] bTlv = TlvUtils.makeTlv(aTlv, aData);
		System.arraycopy(bTlv, 0, aBuf, aOffset, bTlv.length);
		bRet = true;
		return bRet;
	}

	public static byte[] makeTlv(String tag, String aData) {
		if (tag == null || aData == null)
			return null;
		return makeTlv(tag, BytesUtils.getBytes(aData));
	}

	public static byte[] makeTlv(String aTag, byte[] aData) {
		if (aTag == null || aData == null)
			return null;
		int iTmp = 0;
		// The five extra bytes cover the largest header, a two-byte tag plus a three-byte length.
		byte[] bTmp = new byte[aData.length + 5], bRet = null;

		iTmp = 0;
		int iTagLen = getTagLen(aTag);
		if (iTagLen == 0) {
			LoggerUtils.e("tag格式错误");
			return null;
		}
		// Only the first iTagLen bytes of the decoded tag are copied. For tag "9F02" and a 6-byte
		// value, the result is 9F 02 06 followed by the six bytes, nine bytes in all.
		System.arraycopy(BytesUtils.hexStringToBytes(aTag), 0, bTmp, iTmp, iTagLen);
		iTmp += iTagLen;

		byte[] mLen = getLengthLen(aData.length);
		if (mLen == null) {
			LoggerUtils.e("len格式错误");
			return null;
		}
		System.arraycopy(mLen, 0, bTmp, iTmp, mLen.length);
		iTmp += mLen.length;

		System.arraycopy(aData, 0, bTmp, iTmp, aData.length);
		iTmp += aData.length;
		bRet = new byte[iTmp];

		System.arraycopy(bTmp, 0, bRet, 0, bRet.length);
		return bRet;
	}

	/**
	 * 获得TAG的长度
	 *
	 * @param aTag
	 * @return
	 */
	public static int getTagLen(String aTag) {
		if (aTag == null)
			return 0;
		return getTagLen(BytesUtils.hexStringToBytes(aTag));
	}

	/**
	 * 获得TAG的长度
	 *
	 * @param aTag
	 * @return
	 */
	public static int getTagLen(byte[] aTag) {
		int iRet = 0;
		if (aTag == null || aTag.length <= 0)
			;
		else {
			// A first byte whose low five bits are all set marks a two-byte tag: 0x9F & 0x1F =
			// 0x1F gives 2, while 0x5A gives 1.
			iRet = ((aTag[0] & 0xff & 0x1f) == 0x1f) ? 2 : 1;
		}
		return iRet;
	}

	/**
	 * 获得Length的字节数组
	 *
	 * @param aValueLen
	 * @return
	 */
	public static byte[] getLengthLen(int aValueLen) {
		// For example, 300 encodes as 82 01 2C. Negative lengths and lengths of 65535 or more
		// return null, which makeTlv reports as a length error.
		byte ler[] = null;
		if (aValueLen < 0) {
			ler = null;
		} else if (aValueLen >= 0 && aValueLen <= 0x7f) {
			ler = new byte[1];
			ler[0] = (byte) aValueLen;
		} else if (aValueLen > 0x7f && aValueLen <= 0xff) {
			ler = new byte[2];
			ler[0] = (byte) 0x81;
			ler[1] = (byte) aValueLen;
		} else if (aValueLen > 0xff && aValueLen < 0xffff) {
			ler = new byte[3];
			ler[0] = (byte) 0x82;
			ler[1] = (byte) (aValueLen / 256);
			ler[2] = (byte) (aValueLen % 256);
		}
		return ler;
	}

	/**
	 * 获得length
	 *
	 * @param mLines
	 *            Tlv的数据
	 * @return 返回取得的Length
	 */
	public static int getLengthLen(byte[] mLines) {
		// Returns the decoded value length, not the size of the length field: {0x82, 0x01, 0x2C}
		// gives 300. A 0x81 or 0x82 prefix needs one or two more bytes in the array.
		if (mLines == null || mLines.length == 0)
			return 0;
		else if (mLines[0] == (byte) 0x81)
			return (mLines[1] & 0xff);
		else if (mLines[0] == (byte) 0x82)
			return (mLines[1] & 0xff) * 256 + (mLines[2] & 0xff);
		else
			return mLines[0] & 0xff;

	}

	/**
	 * 计算LRC
	 *
	 * @param aData
	 * @param aLen
	 * @return
	 */
	public static byte getLrc(byte[] aData, int aLen) {
		int iPos = 0;
		byte bLrc = 0;
		if (aData == null)
			return bLrc;
		// aLen must not exceed aData.length. For example, {0x01, 0x02, 0x04} gives 0x07, and an
		// aLen of zero gives 0.
		for (iPos = 0; iPos < aLen; iPos++)
			bLrc ^= aData[iPos];
		return bLrc;
	}
}
