/*
 * Wraps key-management commands sent through the SecureChannel singleton: creating and reading key
 * pairs, private-key operations, certificate storage, RSA CRT key export and import, and AES and
 * session key retrieval. Most reply parsers expect a status byte at index 0. After it come fields
 * that each start with two length bytes, decoded by LengthUtil.llvar2Len and walked with a running
 * offset. A null reply, or one of three bytes or fewer, gives an empty result object or null
 * rather than an exception. A fresh empty result object also comes back on that path, while the
 * RSA and AES readers return null instead. The instance is a lazily built, double-checked
 * singleton.
 */
package com.evretec.smartposapi.safetycerti;

import com.evretec.command.h.SecureChannel;
import com.evretec.exception.SDKException;
import com.evretec.smartposapi.terminal.AccessResult;
import com.evretec.smartposapi.terminal.OperationResult;
import com.evretec.smartposapi.terminal.PbpvKeyPair;
import com.evretec.utils.ByteUtil;
import com.evretec.utils.LengthUtil;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.math.BigInteger;
import java.security.spec.RSAPrivateCrtKeySpec;

public class SafetyCertification {
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile SafetyCertification self;
    private SafetyCertification(){}
    public static SafetyCertification getInstance() {
    	if (self == null) {
    		synchronized(SafetyCertification.class) {
	    		if (self == null) {
	    			self = new SafetyCertification();
	    		}
    		}
    	}
    	return self;
    }
    /**
     * Within this class, only ALGORITHM_IDENTIFIER_RSA is sent by the class itself, from
     * getRsaPrivateCrtKey and loadRsaPrivateCrtKey; the other constants are for callers.
     */
    public final static byte ALGORITHM_IDENTIFIER_SM2 = 0x01;    // 国密算法
    public final static byte ALGORITHM_IDENTIFIER_RSA = 0x02;    // RSA算法

    public final static byte CALCULATIONMODE_CRT = 0x00;            // 标准CRT计算模式
    public final static byte CALCULATIONMODE_STD = 0x01;        // 标准SDT计算模式

    public final static byte ACCESSMODE_SET = 0x00;             // 证书存取模式 写
    public final static byte ACCESSMODE_GET = 0x01;             // 证书存取模式 读

    /**
	 * 创建密钥对
	 * @param algorithmIdentifier 算法标识符
	 * @param exponent 公钥指数
	 * @param modelLength 公钥模长/位数
	 * @return  true成功，false失败
	 * @throws SDKException
	 */
	public boolean createKeyPair(byte algorithmIdentifier, int modelLength,byte[] exponent) throws SDKException {
		// The cast to short wraps values above 32767, so 40000 would be sent as the two bytes of
		// -25536.
		byte[] modelLen = StringUtil.shortToByteArrayTwo((short)modelLength);
		byte[] resultOfHost = SecureChannel.getInstance().sendTypedPayload(algorithmIdentifier, modelLen, exponent);
		// Succeeds only when a non-empty reply starts with status 0; a null or empty reply counts
		// as failure.
		return resultOfHost == null || resultOfHost.length <= 0 || resultOfHost[0] != 0?false:true;
	}

	/**
	 * 删除私钥
	 * @param algorithmIdentifier 算法标识符
	 * @return true:删除成功 false:删除失败
	 * @throws SDKException
	 */
	public boolean deletePrivateKey(byte[] algorithmIdentifier) throws SDKException {
		return SecureChannel.getInstance().sendLengthPrefixed(algorithmIdentifier);
	}

	/**
	 * 读取密钥对
	 * @param algorithmIdentifier 算法标识符
	 * @return 密钥对 公钥指数 + 公钥模长 + 公钥模值
	 * @throws SDKException
	 */
	public PbpvKeyPair getKeyPair(byte algorithmIdentifier, byte[] random) throws SDKException {
		byte[] resultOfHost = SecureChannel.getInstance().sendTagged(algorithmIdentifier, random);
		// 密钥对 公钥指数 + 公钥模长 + 公钥模值
		// 公钥指数 <3 bytes>
		// 公钥模长、公钥模值 均带长度前缀
		PbpvKeyPair pair = new PbpvKeyPair();
		// Returns an unfilled pair, with no status set, when the reply is too short to hold a
		// status, the three-byte exponent and a length pair.
		if(resultOfHost == null || resultOfHost.length<=3){
			return pair;
		}
		byte status = resultOfHost[0];
		if(status != 0){
			pair.setStatus(status);
			return pair;
		}
		// Layout: status at 0, exponent at 1..3, then the model-length field's two length bytes at
		// 4 and 5.
		int offset = 1;

		byte[] exponent = new byte[3];
		System.arraycopy(resultOfHost, offset, exponent, 0, exponent.length);
		offset += exponent.length;
		pair.setPublicKeyExponent(exponent);

		// The two offset++ calls consume bytes 4 and 5 and leave offset at 6, where the field data
		// starts.
		int length = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		if(length > 0){
			byte[] modelLength = new byte[length];
			System.arraycopy(resultOfHost, offset, modelLength, 0, modelLength.length);
			offset += modelLength.length;
			// The model length arrives as GBK text, so the bytes "2048" become the integer 2048;
			// non-digit text makes Integer.valueOf throw NumberFormatException.
			pair.setPublicKeyModelLength(Integer.valueOf(StringUtil.byteToGBK(modelLength)));
		}

		// The modulus is the last field, so offset is not advanced after it.
		length = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		if(length > 0){
			byte[] modelValue = new byte[length];
			System.arraycopy(resultOfHost, offset, modelValue, 0, length);
			pair.setPublicKey(modelValue);
		}

		return pair;
	}

	/**
	 * 私钥操作
	 * @param algorithmIdentifier 算法标识符
	 * @param operationCode 操作代码
	 * @param encryptPriKey 密钥数据
	 * @param sourceData 密文数据/明文数据
	 **/
	public OperationResult privateKeyOperation(byte algorithmIdentifier, byte operationCode, byte[] encryptPriKey, byte[] sourceData) throws SDKException {
		// The status is stored even when it is nonzero, and the data field is still parsed from
		// it.
		byte[] resultOfHost = SecureChannel.getInstance().sendDualTagged(algorithmIdentifier, operationCode, encryptPriKey, sourceData);
		OperationResult result = new OperationResult();
		if(resultOfHost == null || resultOfHost.length<=3){
			return result;
		}
		byte status = resultOfHost[0];
		result.setStatus(status);
		// The length comes from bytes 1 and 2 and the data starts at byte 3; arraycopy throws
		// IndexOutOfBoundsException if that length runs past the end of the reply.
		int length = LengthUtil.llvar2Len(resultOfHost[1], resultOfHost[2]);
		byte[] data = new byte[length];
		System.arraycopy(resultOfHost, 3, data, 0, length);
		result.setData(data);
		return result;
	}

	/**
	 * 证书存取数据
	 * @param accessMode 证书存取模式
	 * @param algorithmIdentifier 算法标识符
	 * @param certificate 证书
	 * @return 存取结果
	 * @throws SDKException
	 */
	public AccessResult certificateAccess(byte accessMode, byte[] algorithmIdentifier, byte[] certificate) throws SDKException {
		// Same reply layout and parsing as privateKeyOperation: status, two length bytes, then
		// data.
		byte[] resultOfHost = SecureChannel.getInstance().sendTaggedAlt(accessMode, algorithmIdentifier, certificate);

		AccessResult result = new AccessResult();
		if(resultOfHost == null || resultOfHost.length<=3){
			return result;
		}
		byte status = resultOfHost[0];
		result.setStatus(status);
		int length = LengthUtil.llvar2Len(resultOfHost[1], resultOfHost[2]);
		byte[] data = new byte[length];
		System.arraycopy(resultOfHost, 3, data, 0, length);
		result.setData(data);
		return result;
	}

	/**
	 * 查询模长
	 * @param algorithmIdentifier 算法标识符
	 * @return 私钥模长
	 * @throws SDKException
	 */
	public int getPrivateKeyModelLength(byte[] algorithmIdentifier) throws SDKException {
		// Returns the SecureChannel value as is; this method adds no status check.
		return SecureChannel.getInstance().queryStatusCode(algorithmIdentifier);
	}

	/**
	 * 获取RSA标准密钥
	 * @param algorithmIdentifier 算法标识符
	 * @return 私钥的crt参数
	 */
	public RSAPrivateCrtKeySpec getRsaPrivateCrtKey(byte[] algorithmIdentifier) throws SDKException{
		// Returns null for a short reply or a nonzero status. Otherwise the reply holds nine
		// length-prefixed fields in this order: d, QInv, n, e, P, Q, DP, DQ and cKey.
		byte[] resultOfHost = SecureChannel.getInstance().sendTaggedPayload(ALGORITHM_IDENTIFIER_RSA, algorithmIdentifier);

		if (resultOfHost == null || resultOfHost.length<=3){
			return null;
		}
		byte status = resultOfHost[0];
		if(status != 0 ){
			Log.d("SafetyCertification", "getStdRsaPrivateKey fail code:" + status);
			return null;
		}
		int offset = 1;

		// d
		int len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		// The extra leading 0x00 makes BigInteger read the bytes as a positive magnitude: 0x80
		// alone would be -128, while 00 80 is 128.
		byte[] d = new byte[len + 1];
		d[0] = 0x0;
		System.arraycopy(resultOfHost,offset, d,1, len);
		offset += len;
		
		// QInv
		len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		// Copied without a zero prefix; the key spec below takes its CRT coefficient from cKey,
		// not from this array.
		byte[] QInv = new byte[len];
		System.arraycopy(resultOfHost,offset, QInv,0, len);
		offset += len;
		
		// n
		len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		byte[] n = new byte[len + 1];
		n[0] = 0x0;
		System.arraycopy(resultOfHost,offset, n,1, len);
		offset += len;
		
		// e
		len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		byte[] e = new byte[len + 1];
		e[0] = 0x0;
		System.arraycopy(resultOfHost,offset, e,1, len);
		offset += len;
		
		// P
		len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		byte[] P = new byte[len + 1];
		P[0] = 0x0;
		System.arraycopy(resultOfHost,offset, P,1, len);
		offset += len;
		
		// Q
		len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		byte[] Q = new byte[len + 1];
		Q[0] = 0x0;
		System.arraycopy(resultOfHost,offset, Q,1, len);
		offset += len;
		
		// DP
		len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		byte[] DP = new byte[len + 1];
		DP[0] = 0x0;
		System.arraycopy(resultOfHost,offset, DP,1, len);
		offset += len;
		
		// DQ
		len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		byte[] DQ = new byte[len + 1];
		DQ[0] = 0x0;
		System.arraycopy(resultOfHost,offset, DQ,1, len);
		offset += len;

		// cKey
		len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		// Index 0 is not written and keeps Java's default 0, which has the same effect as the
		// explicit zeroing of the other fields.
		byte[] cKey = new byte[len + 1];
		System.arraycopy(resultOfHost,offset, cKey,1, len);
		// The constructor takes modulus, public exponent, private exponent, P, Q, DP, DQ and CRT
		// coefficient, so the parsed fields are reordered to match.
		RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(new BigInteger(n), new BigInteger(e), new BigInteger(d), new BigInteger(P), new BigInteger(Q),
				new BigInteger(DP), new BigInteger(DQ), new BigInteger(cKey));
		return keySpec;
	}

	/**
	 * 加载明文RSA标准密钥
	 * @param algorithmIdentifier 算法标识符
	 * @param rsaPrivateCrtKey key值
	 */
	public int loadRsaPrivateCrtKey(byte[] algorithmIdentifier, RSAPrivateCrtKeySpec rsaPrivateCrtKey) throws SDKException {
		// BigInteger.toByteArray is two's complement, so 255 gives 00 FF, which is trimmed to FF
		// below, while 127 gives 7F, which is sent unchanged.
		byte[] d = rsaPrivateCrtKey.getPrivateExponent().toByteArray();
		byte[] n = rsaPrivateCrtKey.getModulus().toByteArray();
		byte[] e = rsaPrivateCrtKey.getPublicExponent().toByteArray();
		byte[] P = rsaPrivateCrtKey.getPrimeP().toByteArray();
		byte[] Q = rsaPrivateCrtKey.getPrimeQ().toByteArray();
		byte[] DP = rsaPrivateCrtKey.getPrimeExponentP().toByteArray();
		byte[] DQ = rsaPrivateCrtKey.getPrimeExponentQ().toByteArray();
		// Fields go out as d, n, e, P, Q, DP, DQ and Qinv, which is not the order
		// getRsaPrivateCrtKey reads them back in.
		byte[] Qinv = rsaPrivateCrtKey.getCrtCoefficient().toByteArray();

		// toByteArray() 的结果可能带有符号位的前导0x00，需要去掉
		return SecureChannel.getInstance().sendMultiFieldCommand(ALGORITHM_IDENTIFIER_RSA,
				algorithmIdentifier,
				d[0] == 0 ? ByteUtil.subBytes(d, 1, d.length - 1) : ByteUtil.subBytes(d, 0, d.length),
				n[0] == 0 ? ByteUtil.subBytes(n, 1, n.length - 1) : ByteUtil.subBytes(n, 0, n.length),
				e[0] == 0 ? ByteUtil.subBytes(e, 1, e.length - 1) : ByteUtil.subBytes(e, 0, e.length),
				P[0] == 0 ? ByteUtil.subBytes(P, 1, P.length - 1) : ByteUtil.subBytes(P, 0, P.length),
				Q[0] == 0 ? ByteUtil.subBytes(Q, 1, Q.length - 1) : ByteUtil.subBytes(Q, 0, Q.length),
				DP[0] == 0 ? ByteUtil.subBytes(DP, 1, DP.length - 1) : ByteUtil.subBytes(DP, 0, DP.length),
				DQ[0] == 0 ? ByteUtil.subBytes(DQ, 1, DQ.length - 1) : ByteUtil.subBytes(DQ, 0, DQ.length),
				Qinv[0] == 0 ? ByteUtil.subBytes(Qinv, 1, Qinv.length - 1) : ByteUtil.subBytes(Qinv, 0, Qinv.length));
	}

	/**
	 * 获取AES密钥
	 * @param algorithmIdentifier 算法标识
	 * @param cryptogram 密文
	 */
	public byte[] getAESKey(byte algorithmIdentifier, byte cryptogram, byte[] symmetricKey) throws SDKException{
		// Returns null for a short reply or a nonzero status; otherwise the key bytes start at
		// offset 3, after the status and the two length bytes.
		byte[] resultOfHost = SecureChannel.getInstance().sendWithTwoTags(algorithmIdentifier, cryptogram, symmetricKey);
		byte[] aesKey = null;
		if (resultOfHost == null || resultOfHost.length<=3){
			return aesKey;
		}
		byte status = resultOfHost[0];
		if(status != 0 ){
			Log.d("SafetyCertification", "getAESKey fail code:" + status);
			return aesKey;
		}
		int offset = 1;

		// key
		int len = LengthUtil.llvar2Len(resultOfHost[offset++], resultOfHost[offset++]);
		aesKey = new byte[len];
		System.arraycopy(resultOfHost,offset, aesKey,0, len);


		return aesKey;
	}


	/**
	 * 用于保存会话密钥加密的公钥参数
	 * @param algorithmIdentifier 算法标识符
	 * @throws SDKException
	 */
	public int saveSessionPublicKey(byte algorithmIdentifier, byte[] version, byte[] publicBlockSize, byte[] publicBlock, byte[] pubBalckSize) throws SDKException{
		// Passes every argument through unchanged and returns SecureChannel's int result.
		return SecureChannel.getInstance().sendFourFieldCommand(algorithmIdentifier, version, publicBlockSize, publicBlock, pubBalckSize);
	}

	/**
	 * 协商会话密钥
	 * @param algorithmIdentifier 算法标识符
	 * @param version 密钥版本号
	 * @param symmetricAlgorithmIdentifier 加密算法
	 * @param encryptedKeyLen 加密密钥长
	 * @param encryptedKey 加密的密钥
	 * @return 获取会话密钥
	 */
	public SessionSymmtricInfo getSessionSymmetricKey(byte algorithmIdentifier, byte version, byte symmetricAlgorithmIdentifier, byte encryptedKeyLen, byte[] encryptedKey) throws SDKException {
		// Returns SecureChannel's result directly, with no status or length check in this class.
		return SecureChannel.getInstance().negotiateSessionKey(algorithmIdentifier, version, symmetricAlgorithmIdentifier, encryptedKeyLen, encryptedKey);	
	}
}
