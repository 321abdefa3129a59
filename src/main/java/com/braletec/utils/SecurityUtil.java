/*
 * Provides byte-level ciphers: bitwise XOR of two equal-length arrays, single DES in ECB mode
 * without padding, and two- or three-key triple DES built from three single-DES passes. The string
 * overloads convert hex to bytes with hexString2Bytes, run the byte version, and return uppercase
 * hex through bytes2HexString.
 */
package com.braletec.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 描述:对数据进行加密与解密
 * 
 */
public class SecurityUtil {

	public static byte[] ByteXOR(byte[] b1, byte[] b2) {
		// Arrays of different lengths print a message and return null instead of being combined.
		if (b1.length != b2.length) {
			System.out.println("不能进行模二加！");
			return null;
		}
		byte[] result = new byte[b1.length];
		for (int i = 0; i < b1.length; i++) {
			byte b = (byte) (b1[i] ^ b2[i]);
			result[i] = b;
		}
		return result;
	}

	public static byte[] DES(byte[] data, byte[] key) throws Exception {
		SecretKeySpec secretKey = new SecretKeySpec(key, "DES/ECB/NoPadding");
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		// With NoPadding, doFinal throws unless the data length is a multiple of the 8-byte DES
		// block.
		return cipher.doFinal(data);
	}

	public static byte[] unDES(byte[] data, byte[] key) throws Exception {
		SecretKeySpec secretKey = new SecretKeySpec(key, "DES/ECB/NoPadding");
		Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		return cipher.doFinal(data);
	}

	public static byte[] DES3(byte[] data, byte[] key) throws Exception {
		if (data == null || key == null)
			return null;
		if (key.length != 16 && key.length != 24) {
			return null;
		}
		byte[] k1 = new byte[8];
		byte[] k2 = new byte[8];
		byte[] k3 = new byte[8];

		// A 16-byte key splits into k1 and k2 and reuses k1 as k3, while a 24-byte key supplies
		// all three. Null input or any other key length returns null.
		System.arraycopy(key, 0, k1, 0, 8);
		System.arraycopy(key, 8, k2, 0, 8);
		if (key.length == 24) {
			System.arraycopy(key, 16, k3, 0, 8);
		} else {
			System.arraycopy(key, 0, k3, 0, 8);
		}

		// Encrypts with k1, decrypts with k2, then encrypts with k3.
		return DES(unDES(DES(data, k1), k2), k3);
	}

	public static String DES3(String data, String key) throws Exception {
		return bytes2HexString(DES3(hexString2Bytes(data),
				hexString2Bytes(key)));
	}

	public static byte[] unDES3(byte[] data, byte[] key) throws Exception {
		if (data == null || key == null)
			return null;

		if (key.length != 16 && key.length != 24) {
			return null;
		}
		byte[] k1 = new byte[8];
		byte[] k2 = new byte[8];
		byte[] k3 = new byte[8];

		System.arraycopy(key, 0, k1, 0, 8);
		System.arraycopy(key, 8, k2, 0, 8);
		if (key.length == 24) {
			System.arraycopy(key, 16, k3, 0, 8);
		} else {
			System.arraycopy(key, 0, k3, 0, 8);
		}

		// Decrypts with k1, encrypts with k2, then decrypts with k3.
		return unDES(DES(unDES(data, k1), k2), k3);
	}

	public static String unDES3(String data, String key) throws Exception {
		return bytes2HexString(unDES3(hexString2Bytes(data),
				hexString2Bytes(key)));
	}

	/**
	 * Convert byte[] to hex string.把byte[] 转换为大写的16进制的字符串
	 * 
	 * @param b
	 *            byte[] data
	 * @return hex string
	 */
	private static String bytes2HexString(byte[] b) {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xFF maps negative bytes into 0-255, so -1 becomes "FF". Single-digit
			// values get a leading zero, so 10 becomes "0A".
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret.append("" + hex.toUpperCase());
		}
		return ret.toString();
	}

	/**
	 * Convert hex string to byte[]
	 * 
	 * @param src
	 *            the hex string
	 * @return byte[]
	 */
	private static byte[] hexString2Bytes(String src) {
		int len = src.length() / 2;
		byte[] ret = new byte[len];
		for (int i = 0; i < len; i++) {
			Integer it;
			// Each pair of characters is read as one base-16 byte. An odd trailing character is
			// ignored, and non-hex text throws NumberFormatException.
			it = Integer.valueOf(src.substring(2 * i, 2 * i + 2), 16);
			ret[i] = it.byteValue();
		}
		return ret;
	}
}
