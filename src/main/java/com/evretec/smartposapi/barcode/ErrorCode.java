/*
 * Integer result codes given to activation listeners. Zero means success, and each failure has its
 * own negative value.
 */
package com.evretec.smartposapi.barcode;

public class ErrorCode {
	public final static int SUCCESS = 0;
	/**
	 * Shares the value 0 with SUCCESS, so the two cannot be told apart.
	 */
	public final static int ACTIVITY_SUCCESS = 0;
	public final static int ACTIVITY_FAILED = -1;//激活
	public final static int LICENSE_EXPIRED = -2;
	public final static int LICENSE_INVALID = -3;

	public final static int LICENSE_FILE_NOT_EXIST = -4;//License文件不存在
	public final static int LOCAL_ACTIVITY_EXCEPITON = -5;//本地激活出错（异常）
	public final static int LOCAL_ACTIVITY_LICENSE_DATA_NULL = -6;//激活数据（License）为空（包含输入参数和读取文件）
	public final static int LICENSE_FILE_WRITE_FAILED = -7;//File写入失败
	public final static int DECODE_MODLE_NOT_SUPPORT = -8;//解码模块不支持
	public final static int VERIFY_FAILED = -9;//认证失败
}
