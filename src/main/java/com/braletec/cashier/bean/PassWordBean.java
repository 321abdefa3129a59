/*
 * Holds the state of one password or PIN entry prompt: the text to show (title, tips, content),
 * the PIN entered and its length, the card number, the amount, and flags for online PIN, no PIN,
 * empty input and cancel support. The three constructors differ only in how many of title, tips,
 * empty-allowed and cancel-allowed the caller supplies. Cancel stays enabled unless the
 * four-argument form turns it off, and every constructor sets the check value to 0. The bean has
 * plain getters and setters with no validation, so callers own any checks on PIN length or format.
 */
package com.braletec.cashier.bean;

import com.braletec.cashier.Constants.AppConstant;

import java.io.Serializable;

/**
 * 密码信息
 * 
 */
public class PassWordBean implements Serializable {

	/**
	 * Password kind codes 1 to 3; no field in this class holds them, so the caller decides where a
	 * kind is stored.
	 */
	public static final int PASSWORD_TYPE_SAFE = 1; // 密码类型，安全密码
	public static final int PASSWORD_TYPE_DIRECTOR = 2; // 密码类型，主管密码
    public static final int PASSWORD_TYPE_SYSTEM = 3; // 密码类型，系统管理密码
	
	private AppConstant.TransType transType; // 交易类型
	private String title; // 标题
	private String tips; // 提示信息
	private String content; // 内容
	private String pin; // 密码
	private int pinLen; // 密码长度
	private String pan; // 卡号
	private String amount; // 交易金额
	private String mod; // PIN模式，联机脱机
	private boolean isOnline; // 是否联机PIN
	private boolean isNonePin; // 是否免密
	private boolean isCanBeNull; // 是否允许为空
	private boolean isSupportCancel; // 是否支持Cancel键取消
	/**
	 * An int despite its is- prefix; every constructor sets it to 0 and only setCheckPassWord
	 * changes it.
	 */
	private int isCheckPassWord;

	/**
	 * Title and tips start as empty strings, not null; content, pin, pan, amount, mod and
	 * transType stay null and pinLen stays 0.
	 */
	public PassWordBean() {
		title = "";
		tips = "";
		isCanBeNull = false;
		isSupportCancel = true;
		this.isCheckPassWord = 0;
	}

	/**
	 * Title and tips are stored as given, so passing null leaves them null, unlike the no-argument
	 * form.
	 */
	public PassWordBean(String title, String tips, boolean isCanBeNull) {
		this.title = title;
		this.tips = tips;
		this.isCanBeNull = isCanBeNull;
		isSupportCancel = true;
		this.isCheckPassWord = 0;
	}

	/**
	 * The only constructor that lets the caller turn cancel off; the other two always set it to
	 * true.
	 */
	public PassWordBean(String title, String tips, boolean isCanBeNull, boolean isSupportCancel) {
		this.title = title;
		this.tips = tips;
		this.isCanBeNull = isCanBeNull;
		this.isSupportCancel = isSupportCancel;
		this.isCheckPassWord = 0;
	}

	public AppConstant.TransType getTransType() {
		return transType;
	}

	public void setTransType(AppConstant.TransType transType) {
		this.transType = transType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public int getPinLen() {
		return pinLen;
	}

	public void setPinLen(int pinLen) {
		this.pinLen = pinLen;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getMod() {
		return mod;
	}

	public void setMod(String mod) {
		this.mod = mod;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isNonePin() {
		return isNonePin;
	}

	public void setNonePin(boolean isNonePin) {
		this.isNonePin = isNonePin;
	}

	public boolean isCanBeNull() {
		return isCanBeNull;
	}

	public void setCanBeNull(boolean isCanBeNull) {
		this.isCanBeNull = isCanBeNull;
	}

	public boolean isSupportCancel() {
		return isSupportCancel;
	}

	public void setSupportCancel(boolean isSupportCancel) {
		this.isSupportCancel = isSupportCancel;
	}

	/**
	 * These accessor names drop the is- prefix that the field carries.
	 */
	public void setCheckPassWord(int isCheckPassWord) {
        this.isCheckPassWord = isCheckPassWord;
    }

    public int getCheckPassWord() {
        return isCheckPassWord;
    }
}
