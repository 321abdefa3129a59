package com.braletec.cashier.bean;

import com.braletec.cashier.Constants.AppConstant.TransType;
import com.braletec.utils.StringUtils;

import java.io.Serializable;

/**
 * 交易公共数据，在各交易界面之间传递 ("PUBBEAN")
 */
public class PubBean implements Serializable {
    private String aid;
    private String atc;
    private String acqCenterCode;
    private Long amount;
    private String appLabel;
    private String appName;
    private String authCode;
    private String balance;
    private String batchNo;
    private String bmpTraceNo;
    private String cardInputMode;
    private String cardType;
    private String codeOrderNo;
    private String codeRefundOrderNo;
    private String codeStr;
    private String countNo;
    private String currencyCode;
    private String currentOperNo;
    private String date;
    private String elecInvoiceStr;
    private String encField60;
    private String expDate;
    private String field44;
    private String field48;
    private String field55;
    private String field57;
    private String field61;
    private String field62;
    private String field63;
    private String internationOrg;
    private String invoice;
    private String issuerCode;
    private String messageID;
    private Long oldAmount;
    private String oldAuthCode;
    private String oldDate;
    private String oldInvoice;
    private String oldRefnum;
    private String oldTrace;
    private String orderNo;
    private String pan;
    private String panSn;
    private String payCode;
    private Integer payType;
    private String pinBlock;
    private String posID;
    private Long preAmount;
    private String processCode;
    private Long realAmount;
    private String resCode;
    private String reserve1;
    private String reserve2;
    private String serverCode;
    private String sessionId;
    private String settleDate;
    private String shopID;
    private String shopName;
    private Integer status;
    private String subAppId;
    private String subOpenId;
    private String systemRefNum;
    private String tc;
    private String tsi;
    private String tvr;
    private String time;
    private String traceNo;
    private String trackData2;
    private String trackData3;
    private String transName;
    private TransType transType;
    private String userId;
    private boolean icCard;
    private String trackData1;

    public String getAID() {
        return aid;
    }

    public void setAID(String aid) {
        this.aid = aid;
    }

    public String getATC() {
        return atc;
    }

    public void setATC(String atc) {
        this.atc = atc;
    }

    public String getAcqCenterCode() {
        return acqCenterCode;
    }

    public void setAcqCenterCode(String acqCenterCode) {
        this.acqCenterCode = acqCenterCode;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    /**
     * @param amount 以分为单位的 12 位金额串
     */
    public void setAmount(String amount) {
        this.amount = StringUtils.isEmpty(amount) ? null : Long.valueOf(amount.trim());
    }

    /**
     * @return 12 位补零的金额串，无金额时为 null
     */
    public String getAmountField() {
        return amount == null ? null : String.format("%012d", amount);
    }

    public String getAppLabel() {
        return appLabel;
    }

    public void setAppLabel(String appLabel) {
        this.appLabel = appLabel;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getBmpTraceNo() {
        return bmpTraceNo;
    }

    public void setBmpTraceNo(String bmpTraceNo) {
        this.bmpTraceNo = bmpTraceNo;
    }

    public String getCardInputMode() {
        return cardInputMode;
    }

    public void setCardInputMode(String cardInputMode) {
        this.cardInputMode = cardInputMode;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCodeOrderNo() {
        return codeOrderNo;
    }

    public void setCodeOrderNo(String codeOrderNo) {
        this.codeOrderNo = codeOrderNo;
    }

    public String getCodeRefundOrderNo() {
        return codeRefundOrderNo;
    }

    public void setCodeRefundOrderNo(String codeRefundOrderNo) {
        this.codeRefundOrderNo = codeRefundOrderNo;
    }

    public String getCodeStr() {
        return codeStr;
    }

    public void setCodeStr(String codeStr) {
        this.codeStr = codeStr;
    }

    public String getCountNo() {
        return countNo;
    }

    public void setCountNo(String countNo) {
        this.countNo = countNo;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrentOperNo() {
        return currentOperNo;
    }

    public void setCurrentOperNo(String currentOperNo) {
        this.currentOperNo = currentOperNo;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getElecInvoiceStr() {
        return elecInvoiceStr;
    }

    public void setElecInvoiceStr(String elecInvoiceStr) {
        this.elecInvoiceStr = elecInvoiceStr;
    }

    public String getEncField60() {
        return encField60;
    }

    public void setEncField60(String encField60) {
        this.encField60 = encField60;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getField44() {
        return field44;
    }

    public void setField44(String field44) {
        this.field44 = field44;
    }

    public String getField48() {
        return field48;
    }

    public void setField48(String field48) {
        this.field48 = field48;
    }

    public String getField55() {
        return field55;
    }

    public void setField55(String field55) {
        this.field55 = field55;
    }

    public String getField57() {
        return field57;
    }

    public void setField57(String field57) {
        this.field57 = field57;
    }

    public String getField61() {
        return field61;
    }

    public void setField61(String field61) {
        this.field61 = field61;
    }

    public String getField62() {
        return field62;
    }

    public void setField62(String field62) {
        this.field62 = field62;
    }

    public String getField63() {
        return field63;
    }

    public void setField63(String field63) {
        this.field63 = field63;
    }

    public String getInternationOrg() {
        return internationOrg;
    }

    public void setInternationOrg(String internationOrg) {
        this.internationOrg = internationOrg;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getIssuerCode() {
        return issuerCode;
    }

    public void setIssuerCode(String issuerCode) {
        this.issuerCode = issuerCode;
    }

    public String getMessageID() {
        return messageID;
    }

    public void setMessageID(String messageID) {
        this.messageID = messageID;
    }

    public Long getOldAmount() {
        return oldAmount;
    }

    public void setOldAmount(Long oldAmount) {
        this.oldAmount = oldAmount;
    }

    /**
     * @return 12 位补零的金额串，无金额时为 null
     */
    public String getOldAmountField() {
        return oldAmount == null ? null : String.format("%012d", oldAmount);
    }

    public String getOldAuthCode() {
        return oldAuthCode;
    }

    public void setOldAuthCode(String oldAuthCode) {
        this.oldAuthCode = oldAuthCode;
    }

    public String getOldDate() {
        return oldDate;
    }

    public void setOldDate(String oldDate) {
        this.oldDate = oldDate;
    }

    public String getOldInvoice() {
        return oldInvoice;
    }

    public void setOldInvoice(String oldInvoice) {
        this.oldInvoice = oldInvoice;
    }

    public String getOldRefnum() {
        return oldRefnum;
    }

    public void setOldRefnum(String oldRefnum) {
        this.oldRefnum = oldRefnum;
    }

    public String getOldTrace() {
        return oldTrace;
    }

    public void setOldTrace(String oldTrace) {
        this.oldTrace = oldTrace;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getPanSn() {
        return panSn;
    }

    public void setPanSn(String panSn) {
        this.panSn = panSn;
    }

    public String getPayCode() {
        return payCode;
    }

    public void setPayCode(String payCode) {
        this.payCode = payCode;
    }

    public Integer getPayType() {
        return payType;
    }

    public void setPayType(Integer payType) {
        this.payType = payType;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    public String getPosID() {
        return posID;
    }

    public void setPosID(String posID) {
        this.posID = posID;
    }

    public Long getPreAmount() {
        return preAmount;
    }

    public void setPreAmount(Long preAmount) {
        this.preAmount = preAmount;
    }

    /**
     * @return 12 位补零的金额串，无金额时为 null
     */
    public String getPreAmountField() {
        return preAmount == null ? null : String.format("%012d", preAmount);
    }

    public String getProcessCode() {
        return processCode;
    }

    public void setProcessCode(String processCode) {
        this.processCode = processCode;
    }

    public Long getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(Long realAmount) {
        this.realAmount = realAmount;
    }

    /**
     * @return 12 位补零的金额串，无金额时为 null
     */
    public String getRealAmountField() {
        return realAmount == null ? null : String.format("%012d", realAmount);
    }

    public String getResCode() {
        return resCode;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public String getReserve1() {
        return reserve1;
    }

    public void setReserve1(String reserve1) {
        this.reserve1 = reserve1;
    }

    public String getReserve2() {
        return reserve2;
    }

    public void setReserve2(String reserve2) {
        this.reserve2 = reserve2;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSettleDate() {
        return settleDate;
    }

    public void setSettleDate(String settleDate) {
        this.settleDate = settleDate;
    }

    public String getShopID() {
        return shopID;
    }

    public void setShopID(String shopID) {
        this.shopID = shopID;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getSubAppId() {
        return subAppId;
    }

    public void setSubAppId(String subAppId) {
        this.subAppId = subAppId;
    }

    public String getSubOpenId() {
        return subOpenId;
    }

    public void setSubOpenId(String subOpenId) {
        this.subOpenId = subOpenId;
    }

    public String getSystemRefNum() {
        return systemRefNum;
    }

    public void setSystemRefNum(String systemRefNum) {
        this.systemRefNum = systemRefNum;
    }

    public String getTC() {
        return tc;
    }

    public void setTC(String tc) {
        this.tc = tc;
    }

    public String getTSI() {
        return tsi;
    }

    public void setTSI(String tsi) {
        this.tsi = tsi;
    }

    public String getTVR() {
        return tvr;
    }

    public void setTVR(String tvr) {
        this.tvr = tvr;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public String getTrackData2() {
        return trackData2;
    }

    public void setTrackData2(String trackData2) {
        this.trackData2 = trackData2;
    }

    public String getTrackData3() {
        return trackData3;
    }

    public void setTrackData3(String trackData3) {
        this.trackData3 = trackData3;
    }

    public String getTransName() {
        return transName;
    }

    public void setTransName(String transName) {
        this.transName = transName;
    }

    public TransType getTransType() {
        return transType;
    }

    public void setTransType(TransType transType) {
        this.transType = transType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isIcCard() {
        return icCard;
    }

    public void setIcCard(Boolean icCard) {
        this.icCard = icCard;
    }

    public void setTrackData1(String trackData1) {
        this.trackData1 = trackData1;
    }
}
