/*
 * Holds one decode outcome: text, format, raw bytes and decoder type from the constructor, plus a
 * time that only setTime fills.
 */
package com.evretec.smartposapi.barcode;

public class DecodeResult {
	protected String text;
	protected String format;
	protected byte[] rawBytes;
	/**
	 * Not set by the constructor, so it stays null until setTime is called.
	 */
	protected String time;
	protected int decodeType;

	public DecodeResult(String text, byte[] rawBytes, String format, int decodeType) {
		this.text = text;
		this.rawBytes = rawBytes;
		this.format = format;
		this.decodeType = decodeType;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getText() {
		return text;
	}

	public byte[] getRawBytes() {
		return rawBytes;
	}

	public String getFormat() {
		return format;
	}

	public int getDecodeType() {
		return decodeType;
	}
}
