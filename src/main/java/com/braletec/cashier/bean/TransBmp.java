/*
 * Holds one cashier transaction as fixed-size byte fields and converts it to and from a flat
 * 5000-byte buffer in which every field has a fixed offset. PackTransBmp copies each set field
 * into its slot and adds two little-endian 4-byte counters. It then compresses the first 2344
 * bytes with LzoCompress, prefixes "ZIP", and records the result length in dataLen. UnPackBmp does
 * the reverse for a reply: it decompresses when the data starts with "ZIP", reads a subset of the
 * fields back by the same offsets, and copies the decoded values into a PubBean. Packing and
 * unpacking stay compatible only while both methods use identical offsets.
 */
package com.braletec.cashier.bean;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Jni.LzoCompress;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;

/**
 * All fields are public, and both methods read and overwrite the same arrays, so an instance
 * carries state from one call to the next.
 */
public class TransBmp {
	/**
	 * For most fields the array length is also the width of its slot in the packed buffer. Slot
	 * offsets are running sums of these lengths after the 2-byte header: TransType_2 at 2,
	 * IssuerId at 2+2=4, TraceNo at 4+3=7, MisTraceNo at 7+7=14.
	 */
	public byte[] TransType_2 = new byte[2]; // 8583位图类型 -- 交易码
	public byte[] IssuerId = new byte[3]; // 发卡行代码
	public byte[] TraceNo = new byte[7]; // pos流水号
	public byte[] MisTraceNo = new byte[21]; // 卡券返回的商品id或会员卡的主卡卡号
	public byte[] VoucherNo = new byte[7]; // POS票据号
	public byte[] BatchNo = new byte[7]; // 批次号
	public byte[] Pan = new byte[21]; // 银行卡号
	public byte[] Track2 = new byte[38]; // 2磁道数据
	public byte[] Track3 = new byte[105]; // 3磁道数据
	public byte[] EntryMode = new byte[5]; // 交易模式
	public byte[] ExpiryDate = new byte[5]; // 银行卡有效期
	public byte[] MrchId = new byte[16]; // 商户号
	public byte[] TermId = new byte[9]; // 终端号
	public byte[] TransDate = new byte[9]; // 交易日期
	public byte[] TransTime = new byte[7]; // 交易时间
	public byte[] Rrn = new byte[13]; // 系统参考号
	public byte[] RespCode = new byte[3]; // 应答码
	public byte[] Result = new byte[51]; // 自定义结果
	public byte[] AuthNo = new byte[7]; // 授权码
	public byte[] OrigTransType = new byte[2]; // 原交易类型
	public byte[] CardName = new byte[41]; // 发卡行名称
	public byte[] TransName = new byte[41]; // 交易名称
	public byte[] VoidFlag = new byte[2]; // 交易撤销标志
	public byte[] PIN = new byte[17]; // PIN
	public byte[] Balance = new byte[30]; // 余额查询明文
	public byte[] AuthCompFlag = new byte[2]; // 预授权完成标志
	public byte[] OpId = new byte[17]; // 签名用户ID
	public byte[] CashierId = new byte[21]; // 收银员号或银卡通出行证
	public byte[] szCountNo = new byte[17]; // 交易代码
	public byte[] szEmvFlag = new byte[2]; // EMV标志
	public byte[] szCardSeqNo = new byte[4]; // 卡序列号
	public byte[] szTC = new byte[21]; // Emv交易凭证
	public byte[] szTVR = new byte[21]; // Emv交易结果报告
	public byte[] szAID = new byte[21]; // EMV应用标识
	public byte[] szATC = new byte[5]; // Emv应用交易计数器
	public byte[] szTSI = new byte[5]; // Emv交易状态信息
	public byte[] szAppLabel = new byte[21]; // Emv应用标签
	public byte[] szPinpadType = new byte[3]; // 密码键盘类型
	public byte[] szPinOffFlag = new byte[2]; // 脱机PIN验证标志
	public byte[] szPinRespCode = new byte[3]; // 脱机PIN验证响应码
	public byte[] szIssDefData = new byte[65]; // 发卡行自定义数据
	public byte[] szPkCount = new byte[6]; // 公钥个数
	public byte[] szAidCount = new byte[6]; // Aid个数
	public byte[] szAmount = new byte[14]; // 交易金额
	public byte[] SaleFQ = new byte[3]; //销售消费者选择的分期期数
	public byte[] SaleFQId = new byte[9]; //销售消费者选择分期的方案id
	public byte[] CVD2 = new byte[4];
	public byte[] Points = new byte[13]; //积分
	public byte[] JFBalance = new byte[40]; //积分余额
	public byte[] szEncryptData = new byte[129]; //加密数据
	public byte[] szRawData = new byte[513]; //自定义63域明文格式
	/**
	 * Holds the number of meaningful bytes in szRawData. It travels separately from the data as a
	 * 4-byte little-endian value at offset 1446, and only this many bytes of szRawData are logged
	 * when packing.
	 */
	public int szRawDataLen = 0; //自定义63域长度
	public byte[] AbcKEK = new byte[49]; //KEK双倍密文
	public byte[] AbcPinKey = new byte[49]; //Pinkey双倍密文
	public byte[] AbcMacKey = new byte[49]; //Mackey双倍密文
	public byte[] FirstAmount = new byte[14]; //初始金额，首期总额
	public byte[] FeeAmount = new byte[11]; //每期手续费
	public byte[] DisAmount = new byte[14]; //电子券兑现总额
	public byte[] IssScript = new byte[43]; //发卡行脚本
	public byte[] DccFlag = new byte[2];	//外卡多币种交易
	public byte[] DccRate = new byte[14];//汇率
	public byte[] DccAmount = new byte[14];//外卡等值金额
	public byte[] DccCurrency = new byte[4];//外卡交易币种
	public byte[] CardType = new byte[3];  //借贷记标识
	public byte[] MrchName = new byte[41]; //商户名称
	public byte[] RspCouponsId = new byte[9]; //内卡自动兑券id
	public byte[] RspCouponsAmt = new byte[13]; //内卡兑券金额
	public byte[] RspCouponsDate = new byte[3]; //内卡倍数
	public byte[] RspCouponsPer = new byte[6]; //内卡兑券比例
	public byte[] RspCouponsInfo = new byte[41]; //内卡兑券附加信息
	public byte[] CouponsId = new byte[13]; //兑券id
	public byte[] CouponsAmt = new byte[13]; //内卡兑券金额
	public byte[] EventId = new byte[18]; //自动兑券id
	public byte[] RuleNo = new byte[7]; //规则编号
	public byte[] RuleName = new byte[61]; //规则名称
	public byte[] CouponsName = new byte[91]; //自动兑券名称
	public byte[] SafeInfo = new byte[256]; //安全信息
	public byte[] szHISDateTime = new byte[15]; //交易日期时间
	public byte[] szBankNo = new byte[3]; //对帐行号
	public byte[] szHISNo = new byte[11]; //HIS流水号
	public byte[] szChnlNo = new byte[3]; //渠道标识
	public byte[] szHisCard = new byte[21]; //HIS卡号

	public byte[] CouponsQRInfo = new byte[256]; //券二维码
	
	/**
	 * Written by PackTransBmp and read back by UnPackBmp as 4 little-endian bytes at offset 730.
	 */
	public int TransCount;
	/**
	 * After PackTransBmp this is the count of valid bytes in the returned array: the compressed
	 * length plus the 3-byte prefix, or 0 when compression failed.
	 */
	public int dataLen;
	
	/**
	 * Builds the request buffer from the current field values and returns it compressed and
	 * prefixed with "ZIP". It returns null when compression throws, and it sets dataLen as a side
	 * effect, so callers read dataLen together with the returned array.
	 */
	public byte[] PackTransBmp()
	{
		LoggerUtils.d("PackTransBmp start");
		// 每个字段在缓冲区中的位置固定，未设置的字段保持为0
		byte[] iso8583buf = new byte[5000];
		// The two leading bytes are the ASCII characters '0' and '1'. The field slots start right
		// after them at offset 2, which is why the first slot offset is 2.
		iso8583buf[0] = 0x30;
		iso8583buf[1] = 0x31;
		
		// A field is packed only when its first byte is nonzero. A value that begins with a zero
		// byte therefore counts as unset, and its slot stays zero.
		if(TransType_2[0] != 0){
			System.arraycopy(TransType_2, 0, iso8583buf, 2, 2);
			String temp = new String(TransType_2).trim();
			LoggerUtils.d("[TransType]="+temp);
		}
		
		if(IssuerId[0] != 0){
			System.arraycopy(IssuerId, 0, iso8583buf, 4, 3);
			String temp = new String(IssuerId).trim();
			LoggerUtils.d("[IssuerId]="+temp);
		}
		
		if(TraceNo[0] != 0){
			System.arraycopy(TraceNo, 0, iso8583buf, 7, 7);
			String temp = new String(TraceNo).trim();
			LoggerUtils.d("[TraceNo]="+temp);
		}
		
		if(MisTraceNo[0] != 0){
			System.arraycopy(MisTraceNo, 0, iso8583buf, 14, new String(MisTraceNo).length());
			String temp = new String(MisTraceNo).trim();
			LoggerUtils.d("[MisTraceNo]="+temp);
		}
		
		if(VoucherNo[0] != 0){
			System.arraycopy(VoucherNo, 0, iso8583buf, 35, 7);
			String temp = new String(VoucherNo).trim();
			LoggerUtils.d("[VoucherNo]="+temp);
		}
		
		if(BatchNo[0] != 0){
			System.arraycopy(BatchNo, 0, iso8583buf, 42, 7);
			String temp = new String(BatchNo).trim();
			LoggerUtils.d("[BatchNo]="+temp);
		}
		
		// Card number, track data, PIN, CVD2 and the three key fields are logged as *** instead of
		// their contents.
		if(Pan[0] != 0){
			System.arraycopy(Pan, 0, iso8583buf, 49, 21);
			String temp = new String(Pan).trim();
			LoggerUtils.d("[Pan]=***");
		}
		
		if(Track2[0] != 0){
			System.arraycopy(Track2, 0, iso8583buf, 70, 38);
			LoggerUtils.d("[Track2]=***");
		}
		
		if(Track3[0] != 0){
			System.arraycopy(Track3, 0, iso8583buf, 108, 105);
			LoggerUtils.d("[Track3]=***");
		}
		
		if(EntryMode[0] != 0){
			System.arraycopy(EntryMode, 0, iso8583buf, 213, 5);
			String temp = new String(EntryMode).trim();
			LoggerUtils.d("[EntryMode]="+temp);
		}
		
		
		if(ExpiryDate[0] != 0){
			System.arraycopy(ExpiryDate, 0, iso8583buf, 218, 5);
			String temp = new String(ExpiryDate).trim();
			LoggerUtils.d("[ExpiryDate]="+temp);
		}
		
		if(MrchId[0] != 0){
			System.arraycopy(MrchId, 0, iso8583buf, 223, 16);
			String temp = new String(MrchId).trim();
			LoggerUtils.d("[MrchId]="+temp);
		}
		
		if(TermId[0] != 0){
			System.arraycopy(TermId, 0, iso8583buf, 239, 9);
			String temp = new String(TermId).trim();
			LoggerUtils.d("[TermId]="+temp);
		}
		
		if(TransDate[0] != 0){
			System.arraycopy(TransDate, 0, iso8583buf, 248, 9);
			String temp = new String(TransDate).trim();
			LoggerUtils.d("[TransDate]="+temp);
		}
		
		if(TransTime[0] != 0){
			System.arraycopy(TransTime, 0, iso8583buf, 257, 7);
			String temp = new String(TransTime).trim();
			LoggerUtils.d("[TransTime]="+temp);
		}
		
		if(Rrn[0] != 0){
			System.arraycopy(Rrn, 0, iso8583buf, 264, 13);
			String temp = new String(Rrn).trim();
			LoggerUtils.d("[Rrn]="+temp);
		}
		
		if(RespCode[0] != 0){
			System.arraycopy(RespCode, 0, iso8583buf, 277, 3);
			String temp = new String(RespCode).trim();
			LoggerUtils.d("[RespCode]="+temp);
		}
		
		if(Result[0] != 0){
			System.arraycopy(Result, 0, iso8583buf, 280, 51);
			String temp = new String(Result).trim();
			LoggerUtils.d("[Result]="+temp);
		}
		
		if(AuthNo[0] != 0){
			System.arraycopy(AuthNo, 0, iso8583buf, 331, 7);
			String temp = new String(AuthNo).trim();
			LoggerUtils.d("[AuthNo]="+temp);
		}
		
		if(OrigTransType[0] != 0){
			System.arraycopy(OrigTransType, 0, iso8583buf, 338, 2);
			String temp = new String(OrigTransType).trim();
			LoggerUtils.d("[OrigTransType]="+temp);
		}
		
		if(CardName[0] != 0){
			System.arraycopy(CardName, 0, iso8583buf, 340, 41);
			String temp = new String(CardName).trim();
			LoggerUtils.d("[CardName]="+temp);
		}
		
		if(TransName[0] != 0){
			System.arraycopy(TransName, 0, iso8583buf, 381, 41);
			String temp = new String(TransName).trim();
			LoggerUtils.d("[TransName]="+temp);
		}
		
		if(VoidFlag[0] != 0){
			System.arraycopy(VoidFlag, 0, iso8583buf, 422, 2);
			String temp = new String(VoidFlag).trim();
			LoggerUtils.d("[VoidFlag]="+temp);
		}
		
		if(PIN[0] != 0){
			System.arraycopy(PIN, 0, iso8583buf, 424, 17);
			LoggerUtils.d("[PIN]=***");

		}
		
		if(Balance[0] != 0){
			System.arraycopy(Balance, 0, iso8583buf, 441, 30);
			
			String temp = new String(Balance).trim();
			LoggerUtils.d("[Balance]="+temp);
		}
		
		if(AuthCompFlag[0] != 0){
			System.arraycopy(AuthCompFlag, 0, iso8583buf, 471, 2);
			
			String temp = new String(AuthCompFlag).trim();
			LoggerUtils.d("[AuthCompFlag]="+temp);
		}
		
		if(OpId[0] != 0){
			System.arraycopy(OpId, 0, iso8583buf, 473, 17);
			String temp = new String(OpId).trim();
			LoggerUtils.d("[OpId]="+temp);
		}
		
		if(CashierId[0] != 0){
			System.arraycopy(CashierId, 0, iso8583buf, 490, 21);
			
			String temp = new String(CashierId).trim();
			LoggerUtils.d("[CashierId]="+temp);
		}
		
		if(szCountNo[0] != 0){
			System.arraycopy(szCountNo, 0, iso8583buf, 511, new String(szCountNo).length());
		
			String temp = new String(szCountNo).trim();
			LoggerUtils.d("[szCountNo]="+temp);
		}
		
		// The EMV fields fill the contiguous range 528..627, each slot again being as wide as its
		// array.
		if(szEmvFlag[0] != 0){
			System.arraycopy(szEmvFlag, 0, iso8583buf, 528, 2);
			
			String temp = new String(szEmvFlag).trim();
			LoggerUtils.d("[szEmvFlag]="+temp);;
		}
		
		if(szCardSeqNo[0] != 0){
			System.arraycopy(szCardSeqNo, 0, iso8583buf, 530, 4);
			
			String temp = new String(szCardSeqNo).trim();
			LoggerUtils.d("[szCardSeqNo]="+temp);
		}
		
		if(szTC[0] != 0){
			System.arraycopy(szTC, 0, iso8583buf, 534, 21);
			
			String temp = new String(szTC).trim();
			LoggerUtils.d("[szTC]="+temp);
		}
		
		if(szTVR[0] != 0){
			System.arraycopy(szTVR, 0, iso8583buf, 555, 21);
			
			String temp = new String(szTVR).trim();
			LoggerUtils.d("[szTVR]="+temp);
		}
		
		if(szAID[0] != 0){
			System.arraycopy(szAID, 0, iso8583buf, 576, 21);
			
			String temp = new String(szAID).trim();
			LoggerUtils.d("[szAID]="+temp);
		}
		
		if(szATC[0] != 0){
			System.arraycopy(szATC, 0, iso8583buf, 597, 5);
			
			String temp = new String(szATC).trim();
			LoggerUtils.d("[szATC]="+temp);
		}
		
		if(szTSI[0] != 0){
			System.arraycopy(szTSI, 0, iso8583buf, 602, 5);
			
			String temp = new String(szTSI).trim();
			LoggerUtils.d("[szTSI]="+temp);
		}
		
		if(szAppLabel[0] != 0){
			System.arraycopy(szAppLabel, 0, iso8583buf, 607, 21);
			
			String temp = new String(szAppLabel).trim();
			LoggerUtils.d("[szAppLabel]="+temp);
		}
		
		if(szPinpadType[0] != 0){
			System.arraycopy(szPinpadType, 0, iso8583buf, 628, new String(szPinpadType).length());
		
			String temp = new String(szPinpadType).trim();
			LoggerUtils.d("[szPinpadType]="+temp);
		}
		
		if(szPinOffFlag[0] != 0){
			System.arraycopy(szPinOffFlag, 0, iso8583buf, 631, 2);
		
			String temp = new String(szPinOffFlag).trim();
			LoggerUtils.d("[szPinOffFlag]="+temp);
		}
		
		if(szPinRespCode[0] != 0){
			System.arraycopy(szPinRespCode, 0, iso8583buf, 633, 3);
			
			String temp = new String(szPinRespCode).trim();
			LoggerUtils.d("[szPinRespCode]="+temp);
		}
		if(szIssDefData[0] != 0){
			System.arraycopy(szIssDefData, 0, iso8583buf, 636, 65);
			
			String temp = new String(szIssDefData).trim();
			LoggerUtils.d("[szIssDefData]="+temp);
		}
		
		if(szPkCount[0] != 0){
			System.arraycopy(szPkCount, 0, iso8583buf, 701, 6);
			
			String temp = new String(szPkCount).trim();
			LoggerUtils.d("[szPkCount]="+temp);
		}
		
		if(szAidCount[0] != 0){
			System.arraycopy(szAidCount, 0, iso8583buf, 707, 6);
			
			String temp = new String(szAidCount).trim();
			LoggerUtils.d("[szAidCount]="+temp);
		}
		
		if(szAmount[0] != 0){
			System.arraycopy(szAmount, 0, iso8583buf, 713, 14);
			
			String temp = new String(szAmount).trim();
			LoggerUtils.d("[szAmount]="+temp);
		}
		// Offset 727 is the end of the szAmount slot (713+14). Three zero bytes fill 727..729
		// before the transaction counter.
		int len = 727;
		iso8583buf[len++] = 0;
		iso8583buf[len++] = 0;
		iso8583buf[len++] = 0;
		
		LoggerUtils.d("TransCount:"+TransCount);
		// 交易笔数按小端序写入4字节
		byte[] transcount = new byte[4];
		// Splits TransCount into four bytes, least significant first. For example, 300 gives
		// [0]=300%256=44, [1]=300%65536/256=1, [2]=0 and [3]=0, so the bytes are 2C 01 00 00.
		transcount[3] = (byte) ((TransCount) / 16777216 );
		transcount[2] = (byte) ((TransCount) % 16777216 / 65536);
		transcount[1] = (byte) ((TransCount) % 65536 / 256);
		transcount[0] = (byte) ((TransCount) % 256);
		LoggerUtils.d("[transcount]=" + BytesUtils.bytesToHex(transcount));

		// After the three increments len is 730, so the counter occupies 730..733 and SaleFQ
		// starts right after it at 734.
		System.arraycopy(transcount, 0, iso8583buf, len, 4);
		
		if(SaleFQ[0] != 0){
			System.arraycopy(SaleFQ, 0, iso8583buf, 734, 3);
			
			String temp = new String(SaleFQ).trim();
			LoggerUtils.d("[SaleFQ]="+temp);
		}
		
		if(SaleFQId[0] != 0){

			System.arraycopy(SaleFQId, 0, iso8583buf, 737, 9);
			
			String temp = new String(SaleFQId).trim();
			LoggerUtils.d("[SaleFQId]="+temp);
		}
		
		if(CVD2[0] != 0){
			System.arraycopy(CVD2, 0, iso8583buf, 746, 4);
			
			LoggerUtils.d("[CVD2]=***");
		}
		
		if(Points[0] != 0){
			System.arraycopy(Points, 0, iso8583buf, 750, 13);
			
			String temp = new String(Points).trim();
			LoggerUtils.d("[Points]="+temp);
		}
		
		if(JFBalance[0] != 0){
			System.arraycopy(JFBalance, 0, iso8583buf, 763, 40);
			
			String temp = new String(JFBalance).trim();
			LoggerUtils.d("[JFBalance]="+temp);
		}
		
		if(szEncryptData[0] != 0){
			System.arraycopy(szEncryptData, 0, iso8583buf, 803, 129);
			
			String temp = new String(szEncryptData).trim();
			LoggerUtils.d("[szEncryptData]="+temp);
		}
		if(szRawData[0] != 0){
			// The whole 513-byte array is copied, whatever szRawDataLen says, and fills 932..1444.
			// The length itself is written separately below.
			System.arraycopy(szRawData, 0, iso8583buf, 932, 513);
			
			LoggerUtils.d("[szRawData]="+BytesUtils.bytesToHex(szRawData,szRawDataLen));
			LoggerUtils.d("[szRawDataLen]="+szRawDataLen);
		}
		// One zero byte sits at 1445. The raw-data length takes 1446..1449 in little-endian order,
		// so 513 becomes 01 02 00 00 (513 = 2*256 + 1), and AbcKEK starts at 1450.
		len = 1445;
		iso8583buf[len++] = 0;
		LoggerUtils.d("szRawDataLen:"+szRawDataLen);
		byte[] rawlen = new byte[4];
		rawlen[3] = (byte) ((szRawDataLen) / 16777216 );
		rawlen[2] = (byte) ((szRawDataLen) % 16777216 / 65536);
		rawlen[1] = (byte) ((szRawDataLen) % 65536 / 256);
		rawlen[0] = (byte) ((szRawDataLen) % 256);
		LoggerUtils.d("[RawDataLen]=" + BytesUtils.bytesToHex(rawlen));
		System.arraycopy(rawlen, 0, iso8583buf, len, 4);
		if(AbcKEK[0] != 0){
			System.arraycopy(AbcKEK, 0, iso8583buf, 1450, 49);
			
			LoggerUtils.d("[AbcKEK]=***");
		}
		
		System.arraycopy("3.3.3.3".getBytes(), 0, AbcPinKey, 0, "3.3.3.3".getBytes().length);
		if(AbcPinKey[0] != 0){
			System.arraycopy(AbcPinKey, 0, iso8583buf, 1499, 49);
			
			LoggerUtils.d("[AbcPinKey]=***");
		}
		
		if(AbcMacKey[0] != 0){
			System.arraycopy(AbcMacKey, 0, iso8583buf, 1548, 49);
			
			LoggerUtils.d("[AbcMacKey]=***");
		}
		
		// From here the slots continue without gaps up to szHisCard, which ends at 2341, so every
		// following offset is the previous offset plus the previous field's array length.
		if(FirstAmount[0] != 0){
			System.arraycopy(FirstAmount, 0, iso8583buf, 1597, 14);
			String temp = new String(FirstAmount).trim();
			LoggerUtils.d("[FirstAmount]="+temp);
		}
		
		if(FeeAmount[0] != 0){
			System.arraycopy(FeeAmount, 0, iso8583buf, 1611, 11);
			String temp = new String(FeeAmount).trim();
			LoggerUtils.d("[FeeAmount]="+temp);
		}
		
		if(DisAmount[0] != 0){
			System.arraycopy(DisAmount, 0, iso8583buf, 1622, 14);
			String temp = new String(DisAmount).trim();
			LoggerUtils.d("[DisAmount]="+temp);
		}
		
		if(IssScript[0] != 0){
			System.arraycopy(IssScript, 0, iso8583buf, 1636, 43);
			String temp = new String(IssScript).trim();
			LoggerUtils.d("[IssScript]="+temp);
		}
		
		if(DccFlag[0] != 0){
			System.arraycopy(DccFlag, 0, iso8583buf, 1679, 2);
			String temp = new String(DccFlag).trim();
			LoggerUtils.d("[DccFlag]="+temp);
		}
		
		if(DccRate[0] != 0){
			System.arraycopy(DccRate, 0, iso8583buf, 1681, 14);
			String temp = new String(DccRate).trim();
			LoggerUtils.d("[DccRate]="+temp);
		}
		
		if(DccAmount[0] != 0){
			System.arraycopy(DccAmount, 0, iso8583buf, 1695, 14);
			String temp = new String(DccAmount).trim();
			LoggerUtils.d("[DccAmount]="+temp);
		}
		
		if(DccCurrency[0] != 0){
			System.arraycopy(DccCurrency, 0, iso8583buf, 1709, 4);
			String temp = new String(DccCurrency).trim();
			LoggerUtils.d("[DccCurrency]="+temp);
		}
		
		if(CardType[0] != 0){
			System.arraycopy(CardType, 0, iso8583buf, 1713, 3);
			String temp = new String(CardType).trim();
			LoggerUtils.d("[CardType]="+temp);
		}
		
		if(MrchName[0] != 0){
			System.arraycopy(MrchName, 0, iso8583buf, 1716, 41);
			String temp = new String(MrchName).trim();
			LoggerUtils.d("[MrchName]="+temp);
		}
		
		if(RspCouponsId[0] != 0){
			System.arraycopy(RspCouponsId, 0, iso8583buf, 1757, 9);
			String temp = new String(RspCouponsId).trim();
			LoggerUtils.d("[RspCouponsId]="+temp);
		}
		
		if(RspCouponsAmt[0] != 0){
			System.arraycopy(RspCouponsAmt, 0, iso8583buf, 1766, 13);
			String temp = new String(RspCouponsAmt).trim();
			LoggerUtils.d("[RspCouponsAmt]="+temp);
		}

		if(RspCouponsDate[0] != 0){
			System.arraycopy(RspCouponsDate, 0, iso8583buf, 1779, 3);
			String temp = new String(RspCouponsDate).trim();
			LoggerUtils.d("[RspCouponsDate]="+temp);
		}

		if(RspCouponsPer[0] != 0){
			System.arraycopy(RspCouponsPer, 0, iso8583buf, 1782, 6);
			String temp = new String(RspCouponsPer).trim();
			LoggerUtils.d("[RspCouponsPer]="+temp);
		}

		if(RspCouponsInfo[0] != 0){
			System.arraycopy(RspCouponsInfo, 0, iso8583buf, 1788, 41);
			String temp = new String(RspCouponsInfo).trim();
			LoggerUtils.d("[RspCouponsInfo]="+temp);
		}

		if(CouponsId[0] != 0){
			System.arraycopy(CouponsId, 0, iso8583buf, 1829, 13);
			String temp = new String(CouponsId).trim();
			LoggerUtils.d("[CouponsId]="+temp);
		}

		if(CouponsAmt[0] != 0){
			System.arraycopy(CouponsAmt, 0, iso8583buf, 1842, 13);
			String temp = new String(CouponsAmt).trim();
			LoggerUtils.d("[CouponsAmt]="+temp);
		}

		if(EventId[0] != 0){
			System.arraycopy(EventId, 0, iso8583buf, 1855, 18);
			String temp = new String(EventId).trim();
			LoggerUtils.d("[EventId]="+temp);
		}

		if(RuleNo[0] != 0){
			System.arraycopy(RuleNo, 0, iso8583buf, 1873, 7);
			String temp = new String(RuleNo).trim();
			LoggerUtils.d("[RuleNo]="+temp);
		}

		if(RuleName[0] != 0){
			System.arraycopy(RuleName, 0, iso8583buf, 1880, 61);
			String temp = new String(RuleName).trim();
			LoggerUtils.d("[RuleName]="+temp);
		}

		if(CouponsName[0] != 0){
			System.arraycopy(CouponsName, 0, iso8583buf, 1941, 91);
			String temp = new String(CouponsName).trim();
			LoggerUtils.d("[CouponsName]="+temp);
		}

		// SafeInfo is the widest slot, at 256 bytes, and ends at 2288, where the HIS fields begin.
		if(SafeInfo[0] != 0){
			System.arraycopy(SafeInfo, 0, iso8583buf, 2032, 256);
			String temp = new String(SafeInfo).trim();
			LoggerUtils.d("[SafeInfo]="+temp);
		}

		if(szHISDateTime[0] != 0){
			System.arraycopy(szHISDateTime, 0, iso8583buf, 2288, 15);
			String temp = new String(szHISDateTime).trim();
			LoggerUtils.d("[szHISDateTime]="+temp);
		}

		if(szBankNo[0] != 0){
			System.arraycopy(szBankNo, 0, iso8583buf, 2303, 3);
			String temp = new String(szBankNo).trim();
			LoggerUtils.d("[szBankNo]="+temp);
		}

		if(szHISNo[0] != 0){
			System.arraycopy(szHISNo, 0, iso8583buf, 2306, 11);
			String temp = new String(szHISNo).trim();
			LoggerUtils.d("[szHISNo]="+temp);
		}

		if(szChnlNo[0] != 0){
			System.arraycopy(szChnlNo, 0, iso8583buf, 2317, 3);
			String temp = new String(szChnlNo).trim();
			LoggerUtils.d("[szChnlNo]="+temp);
		}

		if(szHisCard[0] != 0){
			System.arraycopy(szHisCard, 0, iso8583buf, 2320, 21);
			String temp = new String(szHisCard).trim();
			LoggerUtils.d("[szHisCard]="+temp);
		}

		// Three trailing zero bytes fill 2341..2343, so dataLen becomes 2344. Only these first
		// 2344 bytes of the 5000-byte buffer are compressed; the rest is never sent.
		len = 2341;
		iso8583buf[len++] = 0;
		iso8583buf[len++] = 0;
		iso8583buf[len++] = 0;
		dataLen = len;
		LoggerUtils.d("PackTransBmp end");

		// 压缩后的数据以"ZIP"开头
		byte[] ziptob = null;
		try {
			LoggerUtils.d("压缩前："+BytesUtils.bytesToHex(iso8583buf,dataLen));
			byte[] unZipData = LzoCompress.compress(iso8583buf, dataLen);
			// The length grows by 3 for the "ZIP" prefix. For example, 600 compressed bytes give a
			// dataLen of 603 and a 603-byte result.
			dataLen = unZipData.length + 3;
			byte[] combinedData = new byte[dataLen];
			System.arraycopy("ZIP".getBytes(), 0, combinedData,0,3);
			System.arraycopy(unZipData, 0, combinedData,3,unZipData.length);
			ziptob = combinedData;
			LoggerUtils.d("压缩后："+BytesUtils.bytesToHex(ziptob));
		} catch (Exception e1) {
			e1.printStackTrace();
			dataLen = 0;
		}
		return ziptob;
	}
	
	
	
	/**
	 * 交易封装相应参数
	 * @param resData 接口返回数据
	 * @param dataLen 接口返回数据长度
	 * @param pub 接口返回相应参数
	 */
	public void UnPackBmp(byte[] resData,int dataLen,PubBean pub)
	{
		LoggerUtils.d("UnPackBmp start");
		// The parameter dataLen shadows the field of the same name, so this method never changes
		// the field dataLen.
		int len = 0;
		byte[] iso8583buf = new byte[5000];
		// The same two header bytes are put back and the reply is copied in from offset 2. Byte 0
		// of the reply therefore lands in the TransType_2 slot, and the offsets below match those
		// used by PackTransBmp.
		iso8583buf[0] = 0x30;
		iso8583buf[1] = 0x31;
		len += 2;
		byte[] unzipdata = null;
		//解压缩
		String zipString = new String(resData);
		if(zipString.startsWith("ZIP")){
			// Counts the compressed bytes after the prefix. For example, a 1000-byte array with
			// dataLen 603 gives 600. If dataLen is below 3 the count is negative, the array
			// allocation throws, and the catch below ends the method.
			int ziplen = Math.min(dataLen, resData.length) - 3;
			try {
				byte[] zipdata = new byte[ziplen];
				System.arraycopy(resData, 3, zipdata, 0, ziplen);
				LoggerUtils.d("解压前："+BytesUtils.bytesToHex(zipdata,ziplen));
				unzipdata = LzoCompress.decompress(zipdata, ziplen);
				LoggerUtils.d("解压后："+BytesUtils.bytesToHex(unzipdata));

				// At most 4998 decompressed bytes fit after the header; anything beyond that is
				// dropped.
				System.arraycopy(unzipdata, 0, iso8583buf, len, Math.min(unzipdata.length, iso8583buf.length - len));

			} catch (Exception e1) {
				// When decompression fails, the method returns before any field or the PubBean is
				// touched.
				e1.printStackTrace();
				return;
			}
		}else {
			// Uncompressed replies are copied as is, bounded by dataLen, the array length and the
			// free buffer space. A zero or negative bound copies nothing, so every field reads as
			// empty.
			int copyLen = Math.min(Math.min(dataLen, resData.length), iso8583buf.length - len);
			if(copyLen > 0){
				System.arraycopy(resData, 0, iso8583buf, len, copyLen);
			}
		}

		//解析数据，每个字段从固定位置开始读取，遇0结束
		
		int i;
		// Each loop stops at the first zero byte or at the field length, whichever comes first. A
		// full-width value thus has no terminator in the array, and bytes the loop does not reach
		// keep the field's previous contents.
		for(i = 0;i<2;i++)
		{
			if( iso8583buf[len] == 0)
			 break;
			TransType_2[i] =  iso8583buf[len++];
		}
		String temp = new String(TransType_2).trim();
		LoggerUtils.d("[TransType]="+temp);
		

		// len is reset to each slot's fixed offset, so a short value in one field never shifts
		// where the next field is read.
		len = 4;
		for(i = 0;i<3;i++)
		{
			if( iso8583buf[len] == 0 )
			  break;
			IssuerId[i] =  iso8583buf[len++];	
		}
		temp = new String(IssuerId).trim();
		LoggerUtils.d("[IssuerId]="+temp);
		
		len = 7;
		for(i = 0;i<7;i++)
		{
			if( iso8583buf[len] == 0 )
			  break;
			TraceNo[i] =  iso8583buf[len++];
		}
		temp = new String(TraceNo).trim();
		LoggerUtils.d("[TraceNo]="+temp);
		
		len = 14;
		for(i = 0;i<21;i++)
		{
			if( iso8583buf[len] == 0 )
			  break;
			MisTraceNo[i] =  iso8583buf[len++];	
		}
		temp = new String(MisTraceNo).trim();
		LoggerUtils.d("[MisTraceNo]="+temp);
		
		len = 35;
		for(i = 0;i<7;i++)	
		{
			if( iso8583buf[len] == 0 )
			  break;
			VoucherNo[i] =  iso8583buf[len++];	
		}
		temp = new String(VoucherNo).trim();
		LoggerUtils.d("[VoucherNo]="+temp);

		len = 42;
		for(i= 0;i<7;i++)
		 {
			if( iso8583buf[len] == 0 )
			  break;
			 BatchNo[i] =  iso8583buf[len++];
		 }
		temp = new String(BatchNo).trim();
		LoggerUtils.d("[BatchNo]="+temp);
		
		len = 49;
		for(i= 0;i<21;i++)
		 {
			if( iso8583buf[len] == 0 )
			  break;
			 Pan[i] =  iso8583buf[len++];
		 }
		
		temp = new String(Pan).trim();
		LoggerUtils.d("[Pan]=***");

		// Only some slots are read back. The track and entry-mode slots 70..217 are passed over,
		// and reading resumes at ExpiryDate at 218.
		len = 218;
		for(i= 0;i<5;i++)
		{
		 if( iso8583buf[len] == 0 )
		  break;
		 ExpiryDate[i] =  iso8583buf[len++];
		}
		temp = new String(ExpiryDate).trim();
		LoggerUtils.d("[ExpiryDate]="+temp);
		
		len = 223;
		for(i= 0;i<16;i++)
		 {
			if( iso8583buf[len] == 0 )
			  break;
			 MrchId[i] =  iso8583buf[len++];
		 }
		temp = new String(MrchId).trim();
		LoggerUtils.d("[MrchId]="+temp);
		
		len = 239;
		for(i= 0;i<9;i++)
		 {
			if( iso8583buf[len] == 0 )
			  break;
			 TermId[i] =  iso8583buf[len++];
		 }
		temp = new String(TermId).trim();
		LoggerUtils.d("[TermId]="+temp);
		
		len = 248;
		for(i= 0;i<9;i++)
		{
			if( iso8583buf[len] == 0 )
			  break;
			 TransDate[i] =  iso8583buf[len++];
		}
		temp = new String(TransDate).trim();
		LoggerUtils.d("[TransDate]="+temp);
		
		len = 257;
		for(i= 0;i<7;i++)
		{
			if( iso8583buf[len] == 0 )
			  break;
			 TransTime[i] =  iso8583buf[len++];
		}
		temp = new String(TransTime).trim();
		LoggerUtils.d("[TransTime]="+temp);

		len = 264;
		for(i= 0;i<13;i++)
		{
			if( iso8583buf[len] == 0 )
			  break;
			 Rrn[i] =  iso8583buf[len++];
		}
		temp = new String(Rrn).trim();
		LoggerUtils.d("[Rrn]="+temp);


		len = 277;
		for(i= 0;i<3;i++)
		{
			if( iso8583buf[len] == 0 )
			  break;
			 RespCode[i] =  iso8583buf[len++];
		}
		temp = new String(RespCode).trim();
		LoggerUtils.d("[RespCode]="+temp);


		len = 280;
		for(i= 0;i<51;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 Result[i] =  iso8583buf[len++];
		 }
		// Result is decoded as GBK for the log only, and any decoding exception is ignored.
		try {
			temp = new String(Result,"GBK").trim();
			LoggerUtils.d("[Result]="+temp);
		} catch (Exception e) {

		}

		
		len = 331;
		for(i= 0;i<7;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 AuthNo[i] =  iso8583buf[len++];
		 }
		temp = new String(AuthNo).trim();
		LoggerUtils.d("[AuthNo]="+temp);
		
		len = 338;
		for(i= 0;i<2;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 OrigTransType[i] =  iso8583buf[len++];
		 }
		temp = new String(OrigTransType).trim();
		LoggerUtils.d("[OrigTransType]="+temp);

		len = 340;
		for(i= 0;i<41;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 CardName[i] =  iso8583buf[len++];
		 }
		try {
			temp = new String(CardName,"GBK").trim();
			LoggerUtils.d("[CardName]="+temp);
		} catch (Exception e) {

		}

		
		len = 381;
		for(i= 0;i<41;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 TransName[i] =  iso8583buf[len++];
		 }
		try {
			temp = new String(TransName,"GBK").trim();
			LoggerUtils.d("[TransName]="+temp);
		} catch (Exception e) {

		}

		// The slots from 422 up to 440 are passed over, and Balance is read from 441.
		len = 441;
		for(i= 0;i<30;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 Balance[i] =  iso8583buf[len++];
		 }
		temp = new String(Balance).trim();
		LoggerUtils.d("[Balance]="+temp);
		
		// The slots from 471 to 700, including the EMV fields, are not read here; reading
		// continues with the public-key count at 701.
		len = 701;
		for(i= 0;i<6;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 szPkCount[i] =  iso8583buf[len++];
		 }
		temp = new String(szPkCount).trim();
		LoggerUtils.d("[szPkCount]="+temp);
		
		len = 707;
		for(i= 0;i<6;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 szAidCount[i] =  iso8583buf[len++];
		 }
		temp = new String(szAidCount).trim();
		LoggerUtils.d("[szAidCount]="+temp);
		
		len = 713;
		for(i= 0;i<14;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 szAmount[i] =  iso8583buf[len++];
		 }
		temp = new String(szAmount).trim();
		LoggerUtils.d("[szAmount]="+temp);
		
		len = 730;
		byte[] transcount = new byte[4];
		System.arraycopy(iso8583buf,len, transcount, 0, 4);
		LoggerUtils.d("[TransCount]="+BytesUtils.bytesToHex(transcount));

		// Rebuilds the counter least significant byte first, so bytes 2C 01 00 00 give 44 + 1*256
		// = 300. A top byte of 0x80 or more exceeds the int range and wraps to a negative count.
		TransCount = (transcount[0]&0xFF) + (transcount[1]&0xFF) * 256 + (transcount[2]&0xFF) * 256
				 * 256 + (transcount[3]&0xFF) * 256 * 256 * 256;

		LoggerUtils.d("[TransCount]="+TransCount);
		len = 932;
		// szRawData is replaced by a fixed 513-byte copy of its slot rather than a zero-terminated
		// read, so its old contents never survive.
		System.arraycopy(iso8583buf,len, szRawData, 0, 513);
		try {
			LoggerUtils.d("[szRawData]="+new String(szRawData,"GBK").trim());
			// 'L'类交易的商户名称在63域第60字节起
			if(TransType_2[0]=='L'){
				// Copies at most 40 bytes from szRawData[60..99] and stops at a zero byte. Only
				// 'L' replies set the shop name. An exception anywhere in this block skips the
				// shop name without any log entry.
				for(i=0; i<40; i++){
					if(szRawData[i+60] == 0)
						break;
					MrchName[i] = szRawData[i+60];
				}
				pub.setShopName( new String(MrchName,"GBK").trim() );
				LoggerUtils.d("[MrchName]="+new String(MrchName,"GBK").trim());
			}
		} catch (Exception e) {

		}

		len=1446;
		byte[] rawlen = new byte[4];
		System.arraycopy(iso8583buf,len, rawlen, 0, 4);
		LoggerUtils.d("[rawLen]="+BytesUtils.bytesToHex(rawlen));
		// The raw-data length is decoded the same way as TransCount, so bytes 01 02 00 00 give 1 +
		// 2*256 = 513.
		szRawDataLen = (rawlen[0]&0xFF) + (rawlen[1]&0xFF) * 256 + (rawlen[2]&0xFF) * 256
				* 256 + (rawlen[3]&0xFF) * 256 * 256 * 256;
		LoggerUtils.d("[szRawDataLen]="+szRawDataLen);

			
		len=1450;
		for(i= 0;i<49;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 AbcKEK[i] =  iso8583buf[len++];
		 }
		LoggerUtils.d("[AbcKEK]=***");
		
		len=1499;
		for(i= 0;i<49;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 AbcPinKey[i] =  iso8583buf[len++];
		 }
		LoggerUtils.d("[AbcPinKey]=***");
		
		len=1548;
		for(i= 0;i<49;i++)
		 {
		 if( iso8583buf[len] == 0 )
		  break;
		 AbcMacKey[i] =  iso8583buf[len++];
		 }
		LoggerUtils.d("[AbcMacKey]=***");


		len=1713;
		// CardType is copied as a fixed 3 bytes, not stopped at the first zero byte like the
		// fields above.
		System.arraycopy(iso8583buf,len, CardType, 0, 3);
		temp = new String(CardType).trim();
		LoggerUtils.d("[CardType]="+temp);


		// Strings built here use the platform default charset. Result and CardName are the
		// exceptions and are decoded as GBK below.
		pub.setPan(new String(Pan).trim());
		pub.setShopID(new String(MrchId).trim());
		pub.setPosID(new String(TermId).trim());
		pub.setSystemRefNum(new String(Rrn).trim());
		pub.setAuthCode(new String(AuthNo).trim());
		pub.setBatchNo(new String(BatchNo).trim());
		pub.setDate(new String(TransDate).trim());
		pub.setTime(new String(TransTime).trim());
		pub.setCardType(new String(CardType).trim());

		String field44 = null;
		try {
			// If GBK is unsupported, field44 stays null and the issuer code is not set, while the
			// calls after this block still run.
			field44 = new String(Result, "GBK").trim();
			pub.setIssuerCode(new String(CardName,"GBK").trim());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		pub.setField44(field44);
		pub.setResCode(new String(RespCode).trim());
		pub.setBalance(new String(Balance).trim());
		// The amount string is read as yuan and converted to cents. For example, "12.34" gives
		// 1234, and longValue drops any fraction below a cent, so "1.005" gives 100. An empty
		// amount leaves the PubBean's amount unset, and a non-numeric one throws
		// NumberFormatException out of this method.
		String samount = new String(szAmount).trim();
		if(samount!=null && samount.length()>0){
			pub.setAmount(new BigDecimal(samount).multiply(new BigDecimal(100)).longValue());
		}

		// '8'/'D'类交易按原交易类型设置交易类型
		String transType = new String(TransType_2).trim();
		if(transType.length()>0&&(transType.charAt(0)=='8'||transType.charAt(0)=='D')){
			String orgtransid = new String(OrigTransType).trim();
			if(orgtransid!=null&&orgtransid.length()>0){
				// The first character of OrigTransType is compared as an ASCII code: '0', '5',
				// '4', '1', '2', 'P', 'W' and 'J' each select a transaction type and also set the
				// bank-card pay type. Any other character leaves both values in the PubBean as
				// they were. Replies whose own type does not start with '8' or 'D' skip this
				// mapping entirely.
				switch(orgtransid.charAt(0)){
					case 0x30:
						pub.setTransType(AppConstant.TransType.SALE);
						pub.setPayType(AppConstant.PAYTYPE_BANKCARD);
						break;
					case 0x35:
						pub.setTransType(AppConstant.TransType.VOID);
						pub.setPayType(AppConstant.PAYTYPE_BANKCARD);
						break;
					case 0x34:
						pub.setTransType(AppConstant.TransType.REFUND);
						pub.setPayType(AppConstant.PAYTYPE_BANKCARD);
						break;
					case 0x31:
						pub.setTransType(AppConstant.TransType.PREAUTH);
						pub.setPayType(AppConstant.PAYTYPE_BANKCARD);
						break;
					case 0x32:
						pub.setTransType(AppConstant.TransType.PREAUTHVOID);
						pub.setPayType(AppConstant.PAYTYPE_BANKCARD);
						break;
					case 0x50:
						pub.setTransType(AppConstant.TransType.PREAUTHCOMPLETE);
						pub.setPayType(AppConstant.PAYTYPE_BANKCARD);
						break;
					case 0x57:
						pub.setTransType(AppConstant.TransType.INSTALMENT);
						pub.setPayType(AppConstant.PAYTYPE_BANKCARD);
						break;
					case 0x4A:
						pub.setTransType(AppConstant.TransType.BONUSSALE);
						pub.setPayType(AppConstant.PAYTYPE_BANKCARD);
						break;
				}
			}
		}

		LoggerUtils.d("unpackbmp end");
		
	}

}
