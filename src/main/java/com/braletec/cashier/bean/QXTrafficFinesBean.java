/*
 * Holds one fine-payment request: amount and order number as strings, and the payment method as an
 * Integer. There is no validation or formatting.
 */
package com.braletec.cashier.bean;

import java.io.Serializable;

public class QXTrafficFinesBean implements Serializable {
	
	private String payAmount;//缴费金额
	private String finesNo;//缴费单号
	/**
	 * A boxed Integer, so it is null until set, and unboxing it to int before then would throw.
	 */
	private Integer payType;//缴费方式
	
	public String getPayAmount() {
		return payAmount;
	}
	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}
	public String getFinesNo() {
		return finesNo;
	}
	public void setFinesNo(String finesNo) {
		this.finesNo = finesNo;
	}
	public Integer getPayType() {
		return payType;
	}
	public void setPayType(Integer payType) {
		this.payType = payType;
	}
	
}
