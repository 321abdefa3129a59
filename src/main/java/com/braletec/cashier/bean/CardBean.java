/*
 * Carries the inputs and results of one card read. Going in are prompt text, amount, transaction
 * type, timeout and allowed card number lengths. Coming back are card number, PIN-pad ciphertext,
 * sequence number, track data, expiry date, fld55 and card type. Static constants give card-type
 * codes, track numbers and the length bounds that seed inputMinLen and inputMaxLen. Boxed flags
 * say which card interfaces are supported and record isCheckIcc, isIcCard and isFallBack.
 */
package com.braletec.cashier.bean;

import com.braletec.cashier.Constants.AppConstant;

import java.io.Serializable;

public class CardBean implements Serializable {
    //    输入最小长度
    public static final int INPUT_MIN_LEN = 0x0d;

    //最大长度
    public static final int INPUT_MAX_LEN = 0x13;

    //卡类型
    public static final int CARDTYPE_MAG = 0x01;
    /**
     * Card type codes run consecutively from CARDTYPE_MAG = 1 up to CARDTYPE_AT1604 = 6.
     */
    public static final int CARDTYPE_CPU = 0x02;
    public static final int CARDTYPE_M1 = 0x03;
    public static final int CARDTYPE_4428 = 0x04;
    public static final int CARDTYPE_4442 = 0x05;
    public static final int CARDTYPE_AT1604 = 0x06;


    //    2磁道
    public static final int MAIN_TRACK = 0x02;

    //1磁道
    public static final int TK1 = 1;
    //2磁道
    public static final int TK2 = 2;
    //3磁道
    public static final int TK3 = 3;

    private String title;
    private String content;
    //主账号
    private String pan;
    //密码键盘密文
    private String mod;
    //卡序列号
    private String seqNo;
    //    最小卡号输入长度
    private Integer inputMinLen = INPUT_MIN_LEN;
    //卡类型
    private Integer cardType;
    //卡号输入长度
    private Integer inputMaxLen = INPUT_MAX_LEN;
    /**
     * inputMode, cardType, amount and transType have no default and stay null until set, so a
     * caller that unboxes the numeric ones first gets a NullPointerException.
     */
    private Integer inputMode;
    //卡的超时等待时间
    private Integer timeOut = 60;
    //金额
    private Long amount;
    //交易类型
    private AppConstant.TransType transType;
    //1 2 3磁道信息
    private String tk1;
    /**
     * MAIN_TRACK has the same value, 2, as TK2.
     */
    private String tk2;
    private String tk3;
    //有效期
    private String ExpDate;

    private String fld55;
    //    是否支持磁条卡
    private Boolean isSupportMag = true;
    //    是否支持IC卡
    private Boolean isSupportIc = true;
    //    是否支持射频卡
    private Boolean isSupportRF = true;

    /**
     * isCheckIcc starts true while isIcCard and isFallBack start false; the magnetic, IC and RF
     * support flags all start true.
     */
    private Boolean isCheckIcc = true;

    private Boolean isIcCard = false;

    private Boolean isFallBack = false;

    public AppConstant.TransType getTransType() {
        return transType;
    }

    public void setTransType( AppConstant.TransType transType ) {
        this.transType = transType;
    }

    public Integer getInputMode() {
        return inputMode;
    }

    public void setInputMode( Integer inputMode ) {
        this.inputMode = inputMode;
    }

    /**
     * Starts at INPUT_MIN_LEN, 0x0d = 13, while the maximum starts at INPUT_MAX_LEN, 0x13 = 19.
     * Neither setter checks that the minimum stays at or below the maximum.
     */
    public Integer getInputMinLen() {
        return inputMinLen;
    }

    public void setInputMinLen( Integer inputMinLen ) {
        this.inputMinLen = inputMinLen;
    }

    public Integer getInputMaxLen() {
        return inputMaxLen;
    }

    public void setInputMaxLen( Integer inputMaxLen ) {
        this.inputMaxLen = inputMaxLen;
    }

    /**
     * Starts at 60 unless a caller changes it.
     */
    public Integer getTimeOut() {
        return timeOut;
    }

    public void setTimeOut( Integer timeOut ) {
        this.timeOut = timeOut;
    }

    public Long getAmount() {
        return amount;
    }

    public void setAmount( Long amount ) {
        this.amount = amount;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent( String content ) {
        this.content = content;
    }

    public String getTk1() {
        return tk1;
    }

    public void setTk1( String tk1 ) {
        this.tk1 = tk1;
    }

    public String getTk2() {
        return tk2;
    }

    public void setTk2( String tk2 ) {
        this.tk2 = tk2;
    }

    public String getTk3() {
        return tk3;
    }

    public void setTk3( String tk3 ) {
        this.tk3 = tk3;
    }

    public String getExpDate() {
        return ExpDate;
    }

    /**
     * The backing field is named ExpDate with a capital letter, so it is assigned without this.
     */
    public void setExpDate( String expDate ) {
        ExpDate = expDate;
    }

    public String getPan() {
        return pan;
    }

    public void setPan( String pan ) {
        this.pan = pan;
    }

    public String getMod() {
        return mod;
    }

    public void setMod( String mod ) {
        this.mod = mod;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public void setSeqNo( String seqNo ) {
        this.seqNo = seqNo;
    }

    public String getFld55() {
        return fld55;
    }

    public void setFld55( String fld55 ) {
        this.fld55 = fld55;
    }

    /**
     * All flags are boxed, so a null passed to a setter is stored and returned as is.
     */
    public Boolean getSupportMag() {
        return isSupportMag;
    }

    public void setSupportMag( Boolean supportMag ) {
        isSupportMag = supportMag;
    }

    public Boolean getSupportIc() {
        return isSupportIc;
    }

    public void setSupportIc( Boolean supportIc ) {
        isSupportIc = supportIc;
    }

    public Boolean getSupportRF() {
        return isSupportRF;
    }

    public void setSupportRF( Boolean supportRF ) {
        isSupportRF = supportRF;
    }

    public Boolean getCheckIcc() {
        return isCheckIcc;
    }

    public void setCheckIcc( Boolean checkIcc ) {
        isCheckIcc = checkIcc;
    }

    public Boolean getIcCard() {
        return isIcCard;
    }

    public void setIcCard( Boolean icCard ) {
        isIcCard = icCard;
    }

    public Boolean getFallBack() {
        return isFallBack;
    }

    public void setFallBack( Boolean fallBack ) {
        isFallBack = fallBack;
    }

    /**
     * No default and no check against the CARDTYPE_ codes; any Integer, including null, is kept.
     */
    public Integer getCardType() {
        return cardType;
    }

    public void setCardType( Integer cardType ) {
        this.cardType = cardType;
    }
}
