package com.braletec.cashier.bean;

import com.braletec.cashier.Constants.AppConstant.TransType;

import java.io.Serializable;

/**
 * 冲正数据，以 json 存于参数 "reversalData"
 */
public class ReversalBean implements Serializable {
    private Long amount;
    private String authCode;
    private String batchNo;
    private String cardInputMode;
    private String codeOrderNo;
    private String codeRefundOrderNo;
    private String currentOperNo;
    private String date;
    private String expDate;
    private String field55;
    private String field61;
    private String internationOrg;
    private String invoice;
    private String pan;
    private String panSn;
    private int payType;
    private String posID;
    private Long preAmount;
    private String processCode;
    private Long realAmount;
    private String resCode;
    private String reserve1;
    private String reserve2;
    private String serverCode;
    private String sessionId;
    private String shopID;
    private Integer status;
    private String systemRefNum;
    private String time;
    private String traceNo;
    private String trackData2;
    private String trackData3;
    private TransType transType;

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getCardInputMode() {
        return cardInputMode;
    }

    public void setCardInputMode(String cardInputMode) {
        this.cardInputMode = cardInputMode;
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

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getField55() {
        return field55;
    }

    public void setField55(String field55) {
        this.field55 = field55;
    }

    public String getField61() {
        return field61;
    }

    public void setField61(String field61) {
        this.field61 = field61;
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

    public int getPayType() {
        return payType;
    }

    public void setPayType(int payType) {
        this.payType = payType;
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

    public String getShopID() {
        return shopID;
    }

    public void setShopID(String shopID) {
        this.shopID = shopID;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getSystemRefNum() {
        return systemRefNum;
    }

    public void setSystemRefNum(String systemRefNum) {
        this.systemRefNum = systemRefNum;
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

    public TransType getTransType() {
        return transType;
    }

    public void setTransType(TransType transType) {
        this.transType = transType;
    }
}
