/*
 * Carries one print job: whether it is a reprint, the PubBean with request and response data, a
 * print type, a print count and a JSON string. All fields have plain accessors with no checks or
 * defaults beyond Java's own.
 */
package com.braletec.cashier.bean;

import android.annotation.SuppressLint;

import java.io.Serializable;

/**
 * 打印数据
 * 
 */
@SuppressLint("DefaultLocale")
public class PrinterBean implements Serializable {

	private boolean isReprint; // 打印类型 true:重打印 false:原单打印
	private PubBean pubBean; // 请求和响应数据
	private int printType;
	private int printNum;

	private String jsonData;

	public int getPrintType() {
		return printType;
	}

	public void setPrintType(int printType) {
		this.printType = printType;
	}

	public int getPrintNum() {
		return printNum;
	}

	public void setPrintNum(int printNum) {
		this.printNum = printNum;
	}

	/**
	 * Returns the stored flag unchanged; false unless setReprint was called with true.
	 */
	public boolean isReprint() {
		if(this.isReprint){
			return true;
		}
		return false;
	}

	public void setReprint(boolean isReprint) {
		this.isReprint = isReprint;
	}

	public PubBean getPubBean() {
		return pubBean;
	}

	public void setPubBean(PubBean pubBean) {
		this.pubBean = pubBean;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}
}
