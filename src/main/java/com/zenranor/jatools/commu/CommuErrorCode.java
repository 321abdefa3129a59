/*
 * Maps numeric communication error codes to typed exceptions, and maps message text back to small
 * category numbers. getErrorMessage never returns: every code, unknown ones included, ends in a
 * thrown send or receive failure or timeout. getErrorCode classifies text by searching it for
 * fixed phrases, so the phrases in the thrown messages decide which category they map back to.
 */
package com.zenranor.jatools.commu;

import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;

/**
 * @see com.zenranor.jatools.exception
 */
public class CommuErrorCode {
	/**
	 * 根据错误码抛出对应的异常，此方法总是抛出异常
	 * @throws SendFailException
	 * @throws SendTimeoutException
	 * @throws ReceiveFailException
	 * @throws ReceiveTimeoutException
	 */
	public static String getErrorMessage(int errorCode) throws SendFailException, SendTimeoutException,ReceiveFailException, ReceiveTimeoutException{
		// Gives a prefix such as "错误码404 ", which every branch below uses except the first group.
		String errorMessage = "错误码" + errorCode + " ";
		switch (errorCode) {
		case 100:
		case 101:
		case 102:
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
		case 300:
		case 301:
		case 302:
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
			// This group's message has no code prefix, but getErrorCode still maps it to 8 through
			// the phrase 数据接收失败.
			throw new ReceiveFailException("数据接收失败");
		case 400:
			throw new SendFailException(errorMessage + "客户端请求有语法错误不能被服务器所理解");
		case 401:
			throw new SendFailException(errorMessage + "数据发送失败,请求未经授权");
		case 402:
			throw new SendFailException(errorMessage + "数据发送失败");
		case 403:
			throw new SendFailException(errorMessage + "数据发送失败,服务器收到请求但是拒绝提供服务");
		case 404:
			throw new SendFailException(errorMessage + "数据发送失败,请求资源不存在");
		case 405:
			throw new SendFailException(errorMessage + "数据发送失败,请求方法不能被执行");
		case 406:
			throw new ReceiveFailException(errorMessage + "数据接收失败");
		case 407:
			throw new SendFailException(errorMessage + "数据发送失败,请求未经授权");
		case 408:
			throw new SendTimeoutException(errorMessage + "数据发送超时");
		case 409:
		case 410:
		case 411:
		case 412:
		case 413:
		case 414:
		case 415:
		case 416:
		case 417:
		case 421:
		case 422:
		case 423:
		case 424:
		case 425:
		case 429:
			throw new SendFailException(errorMessage + "数据发送失败");
		case 426:
			throw new SendFailException(errorMessage + "数据发送失败,客户端应当切换到TLS/1.0");
		case 500:
			throw new ReceiveFailException(errorMessage + "数据接收失败,服务器发生不可预期的错误");
		case 501:
			throw new ReceiveFailException(errorMessage + "数据接收失败");
		case 502:
			throw new ReceiveTimeoutException(errorMessage + "数据接收超时");
		case 503:
			throw new ReceiveFailException(errorMessage + "数据接收失败,服务器当前不能处理客户端的请求");
		// Any code not listed, negatives included, becomes a receive failure.
		default:
			throw new ReceiveFailException(errorMessage + "数据接收失败");
		}
	}
	/**
	 * Phrases are tested in order and the first match wins; null or unmatched text gives 101. For
	 * example, "错误码408 数据发送超时" contains none of the earlier phrases and returns 6.
	 */
	public static int getErrorCode(String msg){
		if(msg != null){
			if(msg.contains("用户取消"))
				return 1;
			else if(msg.contains("网络不可用"))
				return 2;
			else if(msg.contains("服务器连接失败"))
				return 3;
			else if(msg.contains("服务器连接超时"))
				return 4;
			else if (msg.contains("数据发送失败"))
				return 5;
			else if (msg.contains("数据发送超时"))
				return 6;
			else if (msg.contains("数据接收超时"))
				return 7;
			else if (msg.contains("数据接收失败"))
				return 8;
			else if (msg.contains("保存文件失败"))
				return 9;
			else
				return 101;
		}
		return 101;
	}
}
