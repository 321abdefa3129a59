/*
 * Holds the settings and payload for one host exchange. Field initializers read protocol flags,
 * timeout, host address, port and URL from stored parameters each time a bean is built, so later
 * parameter changes reach only new beans. Payloads are kept as hex strings without the two-byte
 * length prefix. getSendDataWith2Len adds that prefix before sending, and the byte-array
 * setRecvData overloads strip it from what comes back. The failure reason, reversal flag, reversal
 * record and pay channel travel with the same object.
 */
package com.braletec.cashier.bean;

import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;

import java.io.Serializable;

public class  CommBean implements Serializable {
    private String title = "联机通讯";
    /**
     * isHttp is read from the key "isHttps".
     */
    private boolean isHttp = ParamsUtil.getBoolean("isHttps");
    private boolean isSsl = ParamsUtil.getBoolean("isSsl");
    /**
     * Timeout falls back to 30 when the parameter is absent, while hostPort is read without an
     * explicit default.
     */
    private int timeOut = ParamsUtil.getInt( "timeOut", 30 );
    private String ip = ParamsUtil.getString("hostIp");
    private int port = ParamsUtil.getInt("hostPort");
    private String url = ParamsUtil.getString("brurl", "https://payhost.example/gateway");
    private boolean mode = false;
    private String missage;
    private String missage1;
    //不包含2字节长度的 8583报文
    private String sendData;
    //不包含2字节长度的 8583报文
    private String recvData;
    private boolean isAdd2Len = true;
    public static final String PAYCHANNEL_SPEL = "spel";
    public static final String PAYCHANNEL_BANGKCARD = "card";
    public static final String PAYCHANNEL_WECHAT = "wx";
    public static final String PAYCHANNEL_ALIPAY = "ali";
    public static final String PAYCHANNEL_UNIONPAY = "up";
    public static final String PAYCHANNEL_BMPC = "bmpc";
    /**
     * Starts as PAYCHANNEL_SPEL; setPayChannel accepts any string, not only the listed constants.
     */
    private String payChannel = PAYCHANNEL_SPEL;
    private CommunicationFailReason reason;
    private boolean isSaveReversal = false;
    private ReversalBean reversalBean;

    /**
     * Names the stage at which an exchange failed; reason stays null until set.
     */
    public enum CommunicationFailReason {
        CONNECT_FAIL, //连接失败
        SEND_FAIL, //发送失败
        RECEIVE_FAIL //接收失败
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMissage() {
        return missage;
    }

    public void setMissage(String missage) {
        this.missage = missage;
    }

    public String getMissage1() {
        return missage1;
    }

    public void setMissage1(String missage1) {
        this.missage1 = missage1;
    }

    public String getSendData() {
        return sendData;
    }

    /**
     * Decodes the hex payload and prefixes its byte length, high byte first: hex "0102A0" is three
     * bytes and becomes 00 03 01 02 A0. The two bytes hold lengths up to 65535.
     */
    public byte[] getSendDataWith2Len() {
        //报文前加2字节长度
        byte[] msg = BytesUtils.hexStringToBytes( getSendData() );
        int msgLen = msg.length;
        byte[] msgWith2Len = new byte[2 + msgLen];
        msgWith2Len[0] = ( byte ) ( msgLen / 256 );
        msgWith2Len[1] = ( byte ) ( msgLen % 256 );
        System.arraycopy( msg, 0, msgWith2Len, 2, msgLen );
        return msgWith2Len;
    }

    public void setSendData(String sendData) {
        this.sendData = sendData;
    }

    public void setSendData(byte[] sendData) {
        this.sendData = BytesUtils.bytesToHex(sendData);
    }

    public String getRecvData() {
        return recvData;
    }

    public void setRecvData(String recvData) {
        this.recvData = recvData;
    }

    /**
     * The default offset of 2 drops the two-byte length prefix from a received frame.
     */
    public void setRecvData(byte[] recvData) {
        setRecvData(recvData, 2);
    }

    /**
     * Null input, or input shorter than offSet, leaves recvData as an empty string. Otherwise the
     * bytes after offSet are stored as hex, so 00 03 AA BB CC with offset 2 keeps AA BB CC.
     */
    public void setRecvData(byte[] recvData, int offSet) {
        if (recvData == null) {
            this.recvData = "";
            return;
        }

        if (recvData.length < offSet) {
            this.recvData = "";
            return;
        }

        byte[] result = new byte[recvData.length - offSet];
        System.arraycopy(recvData, offSet, result, 0, recvData.length - offSet);
        this.recvData = BytesUtils.bytesToHex(result);
    }

    public boolean isHttp() {
        return isHttp;
    }

    public void setHttp(boolean http) {
        isHttp = http;
    }

    public boolean isSsl() {
        return isSsl;
    }

    public void setSsl(boolean ssl) {
        isSsl = ssl;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOut) {
        this.timeOut = timeOut;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isMode() {
        return mode;
    }

    public void setMode(boolean mode) {
        this.mode = mode;
    }

    public boolean isAdd2Len() {
        return isAdd2Len;
    }

    public void setAdd2Len(boolean add2Len) {
        isAdd2Len = add2Len;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public void setPayChannel( String payChannel ) {
        this.payChannel = payChannel;
    }

    public CommBean.CommunicationFailReason getReason() {
        return reason;
    }

    public void setReason( CommBean.CommunicationFailReason reason ) {
        this.reason = reason;
    }

    public boolean isSaveReversal() {
        return isSaveReversal;
    }

    public void setSaveReversal( boolean saveReversal ) {
        isSaveReversal = saveReversal;
    }

    public ReversalBean getReversalBean() {
        return reversalBean;
    }

    public void setReversalBean( ReversalBean reversalBean ) {
        this.reversalBean = reversalBean;
    }
}
