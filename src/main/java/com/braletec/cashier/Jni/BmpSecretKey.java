package com.braletec.cashier.Jni;

//密钥类，包含公钥、加解密数据等
public class BmpSecretKey {
	static {
		System.loadLibrary("BmpSecretKey");
	}

	/**
	 * 返回服务端公钥
	 */
	public static native String getServerPublicKey();

	/**
	 * 返回客户端公钥
	 */
	public static native String getClientPublicKey();

	/**
	 * 返回客户端私钥
	 */
	public static native String getClientPrivateKey();

	/**
	 * 加密
	 *
	 * @param baData
	 *            数据
	 * @param nMode
	 *            模式
	 */
	public static native byte[] encryptData(byte[] baData, int nMode);

	/**
	 * 解密
	 *
	 * @param baData
	 *            数据
	 * @param nMode
	 *            模式
	 */
	public static native byte[] decryptData(byte[] baData, int nMode);
}
