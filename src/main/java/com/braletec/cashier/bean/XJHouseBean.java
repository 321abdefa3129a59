/*
 * Holds one housing payment request: amount, order number and capital account, all as strings with
 * no validation or formatting.
 */
package com.braletec.cashier.bean;

import java.io.Serializable;

public class XJHouseBean implements Serializable {

	private String payAmount;//缴费金额
	private String houseOrderNo;//缴费单号
	private String capitalAcc;
	
	public String getPayAmount() {
		return payAmount;
	}
	public void setPayAmount(String payAmount) {
		this.payAmount = payAmount;
	}
	public String getHouseOrderNo() {
		return houseOrderNo;
	}
	public void setHouseOrderNo(String houseOrderNo) {
		this.houseOrderNo = houseOrderNo;
	}
	public String getCapitalAcc() {
		return capitalAcc;
	}
	public void setCapitalAcc(String capitalAcc) {
		this.capitalAcc = capitalAcc;
	}

}
