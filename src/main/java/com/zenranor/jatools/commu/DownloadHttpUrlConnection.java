/*
 * Saves an HttpURLConnection response body to a file instead of returning it. The override is
 * called by the inherited getHttpData and postHttpData in place of the in-memory reader. writeFile
 * checks for a 200 status, signals the receive phase, and passes the stream and a length to the
 * inherited writeFile(InputStream, int, Progress). The file's absolute path, as bytes, becomes the
 * result of get/post. A non-200 status reaches the caller as ReceiveFailException rather than the
 * null the parent returns.
 */
package com.zenranor.jatools.commu;

import android.content.Context;

import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ConnectTimeoutException;
import com.zenranor.jatools.exception.FileIOException;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;
import com.zenranor.jatools.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class DownloadHttpUrlConnection extends CustomHttpUrlConnection {

	public DownloadHttpUrlConnection(Context ctx,int connType) {
		super(ctx,connType);
	}

	@Override
	protected byte[] getResponseData(String url, HttpURLConnection httpConn,
			InputStream httpInputStream) throws FileIOException,
			ConnectTimeoutException, ConnectFailException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ReceiveTimeoutException {
		String path = writeFile(url, httpConn, httpInputStream);
		// writeFile returns null only for a non-200 status; an empty string (no file written)
		// still passes as an empty array.
		if (path == null) {
			throw new ReceiveFailException("数据接收失败");
		}
		return path.getBytes();
	}

	private String writeFile(String url, HttpURLConnection httpConn,
			InputStream httpInputStream) throws FileIOException,
			ConnectTimeoutException, ConnectFailException,
			ReceiveFailException, SendFailException, SendTimeoutException,
			ReceiveTimeoutException {

		int respStatus = 200;

		try {
			respStatus = httpConn.getResponseCode();
		} catch (IOException e) {
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收失败");
		}

		File file = null;

		if (respStatus == HttpURLConnection.HTTP_OK) {

			try {
				Progress progrss = new Progress();

				recvingData(progrss);

				InputStream is = httpConn.getInputStream();

				int contentLen = httpConn.getContentLength();
				
				// -1 means the server sent no Content-Length, for example a chunked reply.
				// available() is then used instead, which counts only bytes readable without
				// blocking and may be far smaller than the body.
				if(contentLen == -1){
					contentLen = is.available();
				}
					
				if (is != null) {
					file = writeFile(is, contentLen, progrss);
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Any I/O failure while opening the stream or writing the file is reported as
				// ConnectTimeoutException.
				throw new ConnectTimeoutException("数据接收超时");
			}
		} else {
			// 错误处理事件。。。
			StatusCode.getErrorMessage(respStatus);
			return null;
		}

		return file != null?file.getAbsolutePath():"";
	}

}
