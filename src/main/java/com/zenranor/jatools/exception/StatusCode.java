/*
 * Converts a numeric status code into an exception and never returns normally, because every
 * branch and the default throw. The 1xx, 2xx and 3xx codes listed give ReceiveFailException with
 * no code in its message. Most 4xx codes give SendFailException, 408 gives SendTimeoutException
 * and 406 gives ReceiveFailException. Among 5xx, 502 gives ReceiveTimeoutException and the rest
 * give ReceiveFailException.
 */
package com.zenranor.jatools.exception;

public class StatusCode {
	public static String getErrorMessage(int code) throws ReceiveFailException, SendFailException,
			SendTimeoutException, ReceiveTimeoutException {
		// Every message from 400 upward, and from the default, starts with this prefix, for
		// example "错误码404 ".
		String errMsg = "错误码" + code + " ";
		switch (code) {
		case 100:
		case 101:
		case 102:
			throw new ReceiveFailException("数据接收失败");
		case 201:
		case 202:
		case 203:
		case 204:
		case 205:
		case 206:
		case 207:
			throw new ReceiveFailException("数据接收失败");
		case 300:
		case 301:
		case 302:
		case 303:
		case 304:
		case 305:
		case 306:
		case 307:
			throw new ReceiveFailException("数据接收失败");
		case 400:
			throw new SendFailException(errMsg + "客户端请求有语法错误不能被服务器所理解");

		case 401:
			throw new SendFailException(errMsg + "请求未经授权");

		case 402:
			throw new SendFailException(errMsg + "数据发送失败");

		case 403:
			throw new SendFailException(errMsg + "服务器收到请求但是拒绝提供服务");

		case 404:
			throw new SendFailException(errMsg + "请求资源不存在");

		case 405:
			throw new SendFailException(errMsg + "请求方法不能被执行");

		case 406:
			throw new ReceiveFailException(errMsg + "数据接收失败");

		case 407:
			throw new SendFailException(errMsg + "请求未经授权");

		case 408:
			throw new SendTimeoutException(errMsg + "数据发送超时");

		case 409:
		case 410:
		case 411:
		case 412:
		case 413:
		case 414:
		case 415:
		case 416:
		case 417:
			throw new SendFailException(errMsg + "数据发送失败");

		case 421:
		case 422:
		case 423:
		case 424:
		case 425:
		case 429:
			throw new SendFailException(errMsg + "数据发送失败");

		case 426:
			throw new SendFailException(errMsg + "客户端应当切换到TLS/1.0");

		case 500:
			throw new ReceiveFailException(errMsg + "服务器发生不可预期的错误");

		case 501:
			throw new ReceiveFailException(errMsg + "数据接收失败");

		case 502:
			throw new ReceiveTimeoutException(errMsg + "数据接收超时");

		case 503:
			throw new ReceiveFailException(errMsg + "服务器当前不能处理客户端的请求");

		// Unlisted codes, including 418 to 420, 427, 428 and anything above 503, are reported as a
		// receive failure.
		default:
			throw new ReceiveFailException(errMsg + "数据接收失败");
		}

	}
}
