/*
 * Describes a text-input prompt: the text to show, the content entered, whether empty input and
 * cancel are allowed, automatic scan and return behaviour, the character set name, and the length
 * bounds. Each constructor applies the same defaults: no auto scan, no auto return, "gb2312", and
 * 0 for both lengths. They differ only in title, tips, empty-allowed and cancel-allowed. Apart
 * from these defaults, all fields are plain getters and setters.
 */
package com.braletec.cashier.bean;

import java.io.Serializable;

/**
 * 文本消息信息
 * 
 */
public class TextMsgBean implements Serializable {

	private String title; // 标题
	private String tips; // 提示信息
	private String content; // 内容
	private boolean isCanBeNull; // 是否允许为空
	private boolean isSupportCancel; // 是否支持Cancel键取消
	/**
	 * Off by default in every constructor; only setAutoScan turns it on.
	 */
	private boolean isAutoScan; // 是否支持自动扫一扫
	private boolean isAutoReturn; // 扫码没扫到自动返回
	/**
	 * Stored as a plain name string; nothing here checks that it names a real character set.
	 */
	private String characterSet; // 输入法模式
	/**
	 * Both bounds start at 0 in every constructor, and no check here keeps the minimum at or below
	 * the maximum.
	 */
	private int maxLenth; // 最大位数
	private int minLenth; // 最小位数

	/**
	 * Content is not set by any constructor, so it stays null until setContent is called.
	 */
	public TextMsgBean() {
		title = "";
		tips = "";
		isCanBeNull = false;
		isSupportCancel = true;
		isAutoScan = false;// 默认不自动扫一扫
		isAutoReturn = false;
		characterSet = "gb2312";
		maxLenth = 0;
		minLenth = 0;
	}

	/**
	 * Title and tips are stored as given, so null stays null, unlike the empty strings set by the
	 * no-argument form.
	 */
	public TextMsgBean(String title, String tips, boolean isCanBeNull) {
		this.title = title;
		this.tips = tips;
		this.isCanBeNull = isCanBeNull;
		isSupportCancel = true;
		isAutoScan = false;// 默认不自动扫一扫
		isAutoReturn = false;
		characterSet = "gb2312";
		maxLenth = 0;
		minLenth = 0;
	}

	/**
	 * The only constructor that lets the caller turn cancel off.
	 */
	public TextMsgBean(String title, String tips, boolean isCanBeNull, boolean isSupportCancel) {
		this.title = title;
		this.tips = tips;
		this.isCanBeNull = isCanBeNull;
		this.isSupportCancel = isSupportCancel;
		isAutoScan = false;// 默认不自动扫一扫
		isAutoReturn = false;
		characterSet = "gb2312";
		maxLenth = 0;
		minLenth = 0;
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

	public boolean isAutoScan() {
		return isAutoScan;
	}

	public void setAutoScan(boolean autoScan) {
		isAutoScan = autoScan;
	}

	public boolean isAutoReturn() {
		return isAutoReturn;
	}

	public void setAutoReturn(boolean autoReturn) {
		isAutoReturn = autoReturn;
	}

	public String getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	public int getMaxLenth() {
		return maxLenth;
	}

	public void setMaxLenth(int maxLenth) {
		this.maxLenth = maxLenth;
	}

	public int getMinLenth() {
		return minLenth;
	}

	public void setMinLenth(int minLenth) {
		this.minLenth = minLenth;
	}
}
