/*
 * Saves an HTTP response body to a file instead of returning it, building on CustomHttpClient.
 * getResponseData delegates to the private writeFile, which rejects non-200 statuses and signals
 * the receive phase. It then passes the entity stream and its declared length to the inherited
 * writeFile(InputStream, long, Progress). The resulting file's absolute path, encoded as bytes, is
 * what the caller gets back.
 */
package com.zenranor.jatools.commu;

import android.content.Context;

import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.FileIOException;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;
import com.zenranor.jatools.exception.StatusCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class DownloadHttpClient extends CustomHttpClient {

	public DownloadHttpClient(Context ctx,int connType) {
		super(ctx,connType);
	}

	@Override
	protected byte[] getResponseData(String url, HttpResponse httpResponse)
			throws ConnectFailException, FileIOException,
			ReceiveFailException, ReceiveTimeoutException, SendFailException,
			SendTimeoutException {	
		return writeFile(url, httpResponse).getBytes();
	}
	
	private String writeFile(String url, HttpResponse httpResponse)
			throws ConnectFailException, FileIOException,
			ReceiveFailException, ReceiveTimeoutException, SendFailException,
			SendTimeoutException {
		// Any status other than 200 throws ReceiveFailException, so the file helper is reached
		// only for successful responses.
		int respStatus = httpResponse.getStatusLine().getStatusCode();

		// A non-200 status stops the download; the body is not written.
		if (respStatus != HttpStatus.SC_OK) {
			// 错误处理事件。。。
			StatusCode.getErrorMessage(respStatus);
			throw new ReceiveFailException("数据接收失败");
		}

		File file = null;

		Progress progrss = new Progress();

		recvingData(progrss);

		InputStream is = null;

		try {
			is = httpResponse.getEntity().getContent();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			throw new ReceiveFailException("数据接收失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收超时");
		}

		if (is != null) {
			
				// The entity reports a negative content length when the size is unknown, and that
				// value is passed on unchanged.
				file = writeFile(is, httpResponse.getEntity()
						.getContentLength(), progrss);
		}

		// An empty string stands for no file, so getResponseData returns an empty array instead of
		// failing.
		return file != null?file.getAbsolutePath():"";
	}
}
