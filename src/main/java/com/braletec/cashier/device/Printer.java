package com.braletec.cashier.device;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.braletec.cashier.Constants.AppConstant;

import java.io.IOException;
import java.io.InputStream;

public abstract class Printer {

	public String TAG = "Printer";

	/**
	 * 单行文本打印
	 *
	 * @param bold
	 *            是否粗体
	 * @param font
	 *            字体
	 * @param align
	 *            对齐方式
	 * @param text
	 *            文本，可以用占位符表示
	 * @param args
	 */
	public abstract void addLineText(boolean bold, int font, int align, String text, Object... args);

	/**
	 * 单行文本打印，粗体
	 *
	 * @param font
	 *            字体
	 * @param align
	 *            对齐方式
	 * @param text
	 * @param args
	 */
	public void addLineText(int font, int align, String text, Object... args) {
		addLineText(true, font, align, text, args);
	}

	/**
	 * 单行文本打印，粗体，字体1，居左
	 *
	 * @param text
	 * @param args
	 */
	public void addLineText(String text, Object... args) {
		addLineText(true, 1, 0, text, args);
	}

	/**
	 * 单行文本打印，字体1，居左
	 * @param bold
	 * @param text
	 * @param args
	 */
	public void addLineText(boolean bold, String text, Object... args) {
		addLineText(bold, 1, 0, text, args);
	}

	/**
	 * 添加条形码。
	 *
	 * @param content
	 */
	public abstract void addBarCode(String content);

	/**
	 * 添加二维码。
	 *
	 * @param content
	 */
	public abstract void addQrCode(String content);

	/**
	 * 走纸。
	 *
	 * @param height
	 */
	public abstract void feedLine(int height);

	/**
	 * 切纸。
	 */
	public abstract void cutPaper();

	/**
	 * 打印图片。
	 *
	 * @param data
	 * @param offsetvalue
	 *            向右偏移量
	 * @param width
	 * @param height
	 */
	public abstract void addImage(byte[] data, int offsetvalue, int width, int height);

	/**
	 * 从Asset目录读取图片。
	 *
	 * @param app
	 * @param filename
	 *            图片名称
	 */
	public abstract void addImageFromAssets(Application app, String filename);

	/**
	 * 预处理
	 */
	public void PrePrint() {}

	/**
	 * 开始打印
	 */
	public abstract void startPrint();

	/**
	 * 检查打印机状态
	 *
	 * @return 打印机状态
	 */
	public abstract int checkPrinterStatus();

	/**
	 * 根据错误码获取错误信息
	 * @param code
	 * @return
	 */
	public String getErrorInfo(int code) {
		String errorInfo;
		switch (code) {
			case AppConstant.PrinterStatus.ERROR_PAPERENDED:
				errorInfo = "缺纸，不能打印";
				break;
			case AppConstant.PrinterStatus.ERROR_HARDERR:
				errorInfo = "硬件错误";
				break;
			case AppConstant.PrinterStatus.ERROR_BUSY:
				errorInfo = "打印机忙";
				break;
			case AppConstant.PrinterStatus.ERROR_LOWVOL:
				errorInfo = "低压保护";
				break;
			case AppConstant.PrinterStatus.ERROR_MOTORERR:
				errorInfo = "打印机芯故障";
				break;
			case AppConstant.PrinterStatus.ERROR_OVERHEAT:
				errorInfo = "打印头过热";
				break;
			default:
				errorInfo = "打印异常，请检查";
		}
		return errorInfo;
	}

	/**
	 * 获取文件
	 *
	 * @param app
	 * @param name
	 * @return
	 */
	public byte[] getFromAssets(Application app, String name) {
		byte[] file = null;
		try {
			InputStream in = app.getAssets().open(name);
			file = new byte[in.available()];
			in.read(file);
			in.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	/**
	 * 从Asset目录读取位图
	 *
	 * @param app
	 * @param filename
	 * @return
	 */
	public Bitmap getBitmap(Application app, String filename) {
		Bitmap bm = null;
		try {
			InputStream in = app.getAssets().open(filename);
			bm = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
}
