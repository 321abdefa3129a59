package com.braletec.cashier.mvc.model;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 冲正流水，只保留一条
 */
@Table(name = "T_REVERSE_WATER", onCreated = "")
public class ReverseWater {

    @Column(name = "ID", isId = true, autoGen = true, property = "NOT NULL")
    private Integer id;

    @Column(name = "TRANS_TYPE")
    private Integer transType;

    @Column(name = "PAY_TYPE")
    private Integer payType;

    @Column(name = "AMOUNT")
    private Long amount;

    @Column(name = "SESSION_ID")
    private String sessionId;

    @Column(name = "PAN")
    private String pan;

    @Column(name = "PROC_CODE")
    private String procCode;

    @Column(name = "TRACE")
    private String trace;

    @Column(name = "EXP_DATE")
    private String expDate;

    @Column(name = "INPUT_MODE")
    private String inputMode;

    @Column(name = "CARD_SERIAL_NO")
    private String cardSerialNo;

    @Column(name = "SERVER_CODE")
    private String serverCode;

    @Column(name = "OLD_AUTH_CODE")
    private String oldAuthCode;

    @Column(name = "RESPONSE")
    private String response;

    @Column(name = "CURRENCY_CODE")
    private String currencyCode;

    @Column(name = "FIELD55")
    private String field55;

    @Column(name = "FIELD57")
    private String field57;

    @Column(name = "FIELD61")
    private String field61;

    @Column(name = "FIELD62")
    private String field62;

    @Column(name = "BMP_TRACE")
    private String bmpTrace;

    @Column(name = "ORDER_NO")
    private String orderNo;

    @Column(name = "ADDITION")
    private String addition;

    public Integer getTransType() {
        return transType;
    }

    public void setTransType(Integer transType) {
        this.transType = transType;
    }

    public Integer getPayType() {
        return payType;
    }

    public void setPayType(Integer payType) {
        this.payType = payType;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount(Long amount) {
        this.amount = amount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getProcCode() {
        return procCode;
    }

    public void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public String getTrace() {
        return trace;
    }

    public void setTrace(String trace) {
        this.trace = trace;
    }

    public String getExpDate() {
        return expDate;
    }

    public void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public String getInputMode() {
        return inputMode;
    }

    public void setInputMode(String inputMode) {
        this.inputMode = inputMode;
    }

    public String getCardSerialNo() {
        return cardSerialNo;
    }

    public void setCardSerialNo(String cardSerialNo) {
        this.cardSerialNo = cardSerialNo;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public String getOldAuthCode() {
        return oldAuthCode;
    }

    public void setOldAuthCode(String oldAuthCode) {
        this.oldAuthCode = oldAuthCode;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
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

    public String getBmpTrace() {
        return bmpTrace;
    }

    public void setBmpTrace(String bmpTrace) {
        this.bmpTrace = bmpTrace;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getAddition() {
        return addition;
    }

    public void setAddition(String addition) {
        this.addition = addition;
    }
}
