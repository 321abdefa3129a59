/*
 * Formats payment data for display and transfer. Cent strings become decimal amounts, and yuan
 * values become cent counts or 12-digit padded strings. Card and phone numbers are grouped with
 * spaces or masked with stars, and compact timestamps are rewritten with separators. Numeric
 * currency codes map to symbols, unit names and signs. Every method is static and holds no shared
 * state.
 */
package com.braletec.utils;

import android.annotation.SuppressLint;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * <p> Description:格式化工具类
 *
 */
public class FormatUtils {

	/**
	 * Uses two decimal places, so the cent string "12345" becomes "123.45".
	 */
	public static String formatAmount(String src) {
		return formatAmount(src, 2);
	}

	/**
	 * 将数字的交易金额格式化为用‘.’隔开的金额
	 */
	public static String formatAmount(String src, int decimal) {
		String integer = "0";
		String decimalStr = "";
		if (src == null || src.length() == 0) {
			return null;
		}
		src = src.trim();
		if (!StringUtils.isDigital(src)) {
			return null;
		}
		// Long.valueOf strips leading zeros from the integer part, so "00123" becomes "1.23".
		// Input no longer than the decimal count keeps integer "0" and a zero-padded fraction, so
		// "5" becomes "0.05".
		if (src.length() > decimal) {
			integer = Long.valueOf(
					src.substring(0, src.length() - decimal)).toString();
			decimalStr = src.substring(src.length() - decimal);
		} else {
			decimalStr = String.format("%0" + decimal + "d",
					Integer.parseInt(src));
		}
		
		return integer + "." + decimalStr;
	}

	/**
	 * 将以元为单位的金额转换为以分为单位的整数
	 */
	public static Long getAmount(double src) {
		// BigDecimal.valueOf goes through the double's string form, so 12.34 scales to exactly
		// 1234. longValue drops anything below one cent, so 1.239 gives 123.
		BigDecimal big = BigDecimal.valueOf(src);
		big = big.multiply(new BigDecimal(100));
		return big.longValue();
	}
	/**
	 * 将以元为单位的金额转换为以分为单位的12位的字符串
	 */
	public static String getAmount(String src) {
		if (src == null) {
			return null;
		}
		String amount = null;
		try {
			// A parse failure, such as non-numeric text, is swallowed and leaves null. Otherwise
			// "12.34" becomes "000000001234".
			amount = String.format("%012d", getAmount(Double.valueOf(src)));
		} catch (Exception e) {
			// 无法解析的金额返回null
		}
		return amount;
	}

	/**
	 * 银行卡号格式化为＊＊＊＊　＊＊＊＊　＊＊＊＊　＊＊＊＊　＊＊＊＊
	 * */
	public static String formatCardNoWithSpace(String bankAccNo) {
		if (null == bankAccNo || "".equals(bankAccNo)) {
			return "";
		}

		bankAccNo = bankAccNo.replaceAll(" ", "");
		int len = bankAccNo.length();
		int block = len / 4;
		int otherLen = len % 4;

		if (block == 0) {
			return bankAccNo;
		} else {
			String result = "";
			int pos = 0;
			// Each group of four is followed by a space, except the last group when no remainder
			// follows. 18 characters give "xxxx xxxx xxxx xxxx xx", and fewer than 4 characters
			// are returned unchanged.
			for (int i = 0; i < block; i++) {
				result += bankAccNo.substring(pos, pos + 4);
				pos = pos + 4;
				if (i < block - 1 || (i == block - 1 && otherLen != 0)) {
					result += " ";
				}
			}

			if (otherLen > 0) {
				result += bankAccNo.substring(pos, pos + otherLen);
			}

			return result;
		}
	}

	/**
	 * <p>
	 * Description:银行卡号前六位，后四位明文显示，中间＊号显示
	 * </p>
	 * 645454******1234
	 * 
	 */
	public static String formatCardNoWithStar(String bankAccNo) {

		if (null == bankAccNo || "".equals(bankAccNo)) {
			return "";
		}
		int len = bankAccNo.length();
		// With 6 leading and 4 trailing characters kept, 10 or fewer characters leave nothing to
		// hide, so they are returned as is. 16 characters give 6 digits, 6 stars and 4 digits.
		if (len <= 10) {
			return bankAccNo;
		}

		String preStr = bankAccNo.substring(0, 6);
		String endStr = bankAccNo.substring(len - 4, len);
		String starStr = "";
		for (int i = 0; i < len - 10; i++) {
			starStr += "*";
		}
		return preStr + starStr + endStr;

	}

	/**
	 * <p> Description:手机号码3-4-4格式
	 * </p>
	 */
	public static String formatPhoneNo(String phoneNo) {
		if (null == phoneNo || "".equals(phoneNo)) {
			return "";
		}

		phoneNo = phoneNo.replaceAll(" ", "");
		// len counts the characters after the 3-digit prefix, so input of three or fewer
		// characters is returned unchanged.
		int len = phoneNo.length() - 3;
		int block = len / 4;
		int otherLen = len % 4;

		if (len <= 0) {
			return phoneNo;
		} else {
			String result = "";
			int pos = 0;
			// Pass 0 takes the 3-digit prefix, and later passes take groups of four. 11 digits
			// give len 8 and block 2, so the result is "xxx xxxx xxxx". 10 digits give "xxx xxxx
			// xxx".
			for (int i = 0; i < block + 1; i++) {
				if (i > 0) {
					result += phoneNo.substring(pos, pos + 4);
					pos = pos + 4;
				} else {
					result += phoneNo.substring(pos, pos + 3);
					pos = pos + 3;
				}

				if (i < block || (i == block && otherLen != 0)) {
					result += " ";
				}
			}

			if (otherLen > 0) {
				result += phoneNo.substring(pos, pos + otherLen);
			}

			return result;
		}
	}

	/**
	 * <p> Description:手机号码前三位，后三位明文显示，中间＊号显示
	 * </p>
	 */
	public static String formatPhoneNumberWithStar(String phoneNumber) {
		if (null == phoneNumber || "".equals(phoneNumber)) {
			return "";
		}
		int len = phoneNumber.length();
		// Keeps 3 characters at each end. An 11-character number gets 5 stars, and 6 or fewer
		// characters are returned as is.
		if (len <= 6) {
			return phoneNumber;
		}

		String preStr = phoneNumber.substring(0, 3);
		String endStr = phoneNumber.substring(len - 3, len);
		String starStr = "";
		for (int i = 0; i < len - 6; i++) {
			starStr += "*";
		}
		return preStr + starStr + endStr;

	}

	/**
	 * <p> Description:服务器的时间格式化
	 * </p>
	 * 格式化为yyyy-MM-dd HH:mm:ss
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timeFormat(String time) {
		java.text.SimpleDateFormat ftsdf = new java.text.SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		java.text.SimpleDateFormat itsdf = new java.text.SimpleDateFormat(
				"yyyyMMddHHmmss");
		Date Datetime = new Date();
		// Null yields the current time. Text that does not parse as yyyyMMddHHmmss prints a stack
		// trace and returns the empty string.
		if (time == null) {
			return ftsdf.format(Datetime);
		} else {
			String date = "";
			try {
				date = ftsdf.format(itsdf.parse(time));
			} catch (ParseException e) {

				e.printStackTrace();
			}
			return date;
		}
	}

	/**
	 * 格式化为yyyy-MM-dd HH:mm:ss
	 * 
	 * @param MMdd
	 *            月和天
	 * @param hhmmss
	 *            时分秒
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timeFormat(String MMdd, String hhmmss) {
		java.text.SimpleDateFormat ftsdf = new java.text.SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		java.text.SimpleDateFormat itsdf = new java.text.SimpleDateFormat(
				"yyyyMMddHHmmss");
		String date = "";
		try {
			// The current year, taken from a China-locale calendar, is prefixed to MMdd and hhmmss
			// before parsing. A parse failure returns the empty string.
			date = ftsdf.format(itsdf.parse(String.valueOf(Calendar
					.getInstance(Locale.CHINA).get(Calendar.YEAR))
					+ MMdd + hhmmss));
		} catch (ParseException e) {

			e.printStackTrace();
		}
		return date;
	}
	/**
	 * <p> Description:从yyyy-MM-dd格式的时间中获取MMdd </p>
	 */
	public static String getDate(String payTime) {
		// Characters 5-6 and 8-9 of yyyy-MM-dd are the month and day. Null or text shorter than 10
		// characters throws.
		return payTime.substring(5, 7) + payTime.substring(8, 10);
	}
	/**
	 * <p> Description:获取货币符号</p>
	 */
	public static String getCurrencySymbol(String currency){
		// A null code becomes -1 and falls to the default. Non-numeric text makes Integer.valueOf
		// throw NumberFormatException. The unit and sign lookups use the same codes, so a new
		// currency must be added to all three.
		int cur=-1;
		if(currency!=null){
			cur=Integer.valueOf(currency);
		}

		String symbol="RMB";
		switch (cur) {
			case 142:
				symbol="RMB";
				break;
			case 110:
				symbol="HKD";
				break;
			case 121:
				symbol="MOP";
				break;
			case 116:
				symbol="JPY";
				break;
			case 502:
				symbol="USD";
				break;
			case 300:
				symbol="EUR";
				break;
			case 331:
				symbol="CHF";
				break;
			case 302:
				symbol="DKK";
				break;
			case 136:
				symbol="THB";
				break;
			default:
				symbol="RMB";
				break;
		}
		return symbol;
	}
	/**
	 * <p> Description:获取货币单位</p>
	 */
	public static String getCurrencyUnit(String currency){
		int cur=-1;
		if(currency!=null){
			cur=Integer.valueOf(currency);
		}

		String symbol="元";
		switch (cur) {
			case 142:
				symbol="元";
				break;
			case 110:
				symbol="港元";
				break;
			case 121:
				symbol="澳元";
				break;
			case 116:
				symbol="日元";
				break;
			case 502:
				symbol="美元";
				break;
			case 300:
				symbol="欧元";
				break;
			case 331:
				symbol="法郎";
				break;
			case 302:
				symbol="丹麦克朗";
				break;
			case 136:
				symbol="泰铢";
				break;
			default:
				symbol="元";
				break;
		}
		return symbol;
	}
	/**
	 * <p> Description:获取货币转换符号</p>
	 */
	public static String getCurrencyIdentify(String currency){
		// Several codes share one sign, so the sign alone does not identify the currency.
		int cur=-1;
		if(currency!=null){
			cur=Integer.valueOf(currency);
		}

		String symbol="￥";
		switch (cur) {
			case 142:
				symbol="￥";
				break;
			case 110:
				symbol="$";
				break;
			case 121:
				symbol="$";
				break;
			case 116:
				symbol="￥";
				break;
			case 502:
				symbol="$";
				break;
			case 300:
				symbol="€";
				break;
			case 331:
				symbol="₣";
				break;
			case 302:
				symbol="kr";
				break;
			case 136:
				symbol="฿";
				break;
			default:
				symbol="￥";
				break;
		}
		return symbol;
	}
}
