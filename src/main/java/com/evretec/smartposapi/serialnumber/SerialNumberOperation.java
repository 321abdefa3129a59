package com.evretec.smartposapi.serialnumber;

import com.evretec.command.a_2;
import com.evretec.exception.SDKException;
import com.evretec.utils.StringUtil;

public class SerialNumberOperation extends a_2 {
    private static volatile SerialNumberOperation self = null;

    private SerialNumberOperation() {

    }

    public static SerialNumberOperation getInstance() {
        if (self == null) {
            synchronized (SerialNumberOperation.class) {
               if(self == null){
                   self = new SerialNumberOperation() ;
               }
            }
        }
        return self;
    }

    public static final byte ALGORITHM_IDENTIFIES_DES = (byte) 0x00;      //加密算法标识：DES
    public static final byte ALGORITHM_IDENTIFIES_SM4 = (byte) 0x01;       //加密算法标识：SM4

    public static final byte TERMINAL_MODEL_X990 = (byte) 0x01;       //终端型号：X990
    public static final byte TERMINAL_MODEL_I80 = (byte) 0x02;        //终端型号：I80
    public static final byte TERMINAL_MODEL_HI96 = (byte) 0x03;       //终端型号：HI96
    public static final byte TERMINAL_MODEL_P990 = (byte) 0x04;       //终端型号：P990

    /**
     * 查询SN
     *
     * @param mode 终端SN加密方式
     * @param mkSk 终端安全模式
     *
     * @return TerminalSerialNumberInfo，包含返回值、SN、终端型号和随机数
     * @exception SDKException
     */
    public TerminalSerialNumberInfo queryTerminalSn(byte mode, byte mkSk) throws SDKException {
        TerminalSerialNumberInfo terminalSerialNumberInfo = new TerminalSerialNumberInfo();
        byte[] recv;
        recv = com.evretec.command.i.a.a().a(mode, mkSk);
        if (recv != null && recv.length > 0) {
            int offset = 0;
            terminalSerialNumberInfo.setRet(recv[offset]);//返回值
            offset += 1;
            a_2.a buf_1 = getLLVARBuffer(recv, offset);
            offset = buf_1.a;
            a_2.a buf_2 = getLLVARBuffer(recv, offset);
            offset = buf_2.a;
            a_2.a buf_3 = getLLVARBuffer(recv, offset);

            terminalSerialNumberInfo.setSN(StringUtil.byteToGBK(buf_1.a_4));    //SN
            terminalSerialNumberInfo.setTerminalModel(StringUtil.byteToGBK(buf_2.a_4));  //终端型号

            terminalSerialNumberInfo.setRandom(buf_3.a_4);  //随机数
        }
        return terminalSerialNumberInfo;
    }

    /**
     * 外部认证
     *
     * @param mode  认证模式
     * @param mkSk  主密钥所在区域
     * @param randomSignedSn  签名数据 随机数与SN的签名数据
     *
     * @return 接口成功返回true，接口失败返回false
     * @exception SDKException
     */
    public boolean externalCertification(byte mode, byte mkSk, byte[] randomSignedSn) throws SDKException {
        return com.evretec.command.i.a.a().a(mode, mkSk, randomSignedSn);
    }

    /**
     * 分发SN加密密钥
     * 分发对应算法的加密密钥
     *
     * @param mkSkNum           主密钥区域及索引：高位半字节表示主密钥所在区域，低位半字节表示主密钥索引号
     * @param algorithmIdentify 加密算法标识符，见ALGORITHM_IDENTIFIES_DES、ALGORITHM_IDENTIFIES_SM4
     * @param encryptSnKey      加密后的SN密钥数据
     * @param encyrptKsn        加密后的KSN数据
     * @param pubmk             主密钥数据
     *
     * @return 接口成功返回true，接口失败返回false
     * @exception SDKException
     */
    public boolean loadEnctyptSnKey(byte mkSkNum, byte algorithmIdentify, byte[] encryptSnKey, byte[] encyrptKsn, byte[] pubmk) throws SDKException {
        return com.evretec.command.i.a.a().a(mkSkNum, algorithmIdentify, encryptSnKey, encyrptKsn, pubmk);
    }

    /**
     * 加载随机数和终端型号
     *
     * @param algorithmIdentify 加密算法标识，见ALGORITHM_IDENTIFIES_DES、ALGORITHM_IDENTIFIES_SM4
     * @param random            加密后随机数
     * @param terminalModel     加密后的终端型号
     *
     * @return 接口成功返回true，接口失败返回false
     * @exception SDKException
     */
    public boolean loadVnAndTerminalType(byte algorithmIdentify, byte[] random, byte[] terminalModel) throws SDKException {
        return com.evretec.command.i.a.a().a(algorithmIdentify, random, terminalModel);
    }

    /**
     * 终端问询SN（密文）
     *
     * @param encryptionAlgorithm 	加密算法
     * @param terminalModel	终端型号
     * @param timesTamp	时间戳
     *
     * @return 加密后的SN数据
     * @exception SDKException
     */
    public byte[] getEncryptedSn(byte encryptionAlgorithm, byte terminalModel, byte[] timesTamp) throws SDKException {
        return com.evretec.command.i.a.a().a_4(encryptionAlgorithm, terminalModel, timesTamp);
    }

    /**
     * 是否存在SN加密密钥
     *
     * @return 存在返回true，否则返回false
     * @exception SDKException
     */
    public boolean isEncryptKeyExist() throws SDKException {
        return com.evretec.command.i.a.a().a_5();
    }
}
