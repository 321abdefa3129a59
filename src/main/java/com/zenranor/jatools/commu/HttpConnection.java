/*
 * Abstract HTTP transport built on Connection. The three synchronized sendAndRecvData overloads
 * choose post or get from the stored send type. They pass the URL and the payload, given as
 * name/value pairs, raw bytes or a string, to the matching abstract method that a subclass
 * supplies. Subclasses can collect a response stream into memory with
 * getResponseDataFromInputStream, or stream it to disk with writeFile. writeFile builds its target
 * from the fileDir and fileName fields and reports each chunk through the inherited recvingData,
 * so both fields must be set before it runs.
 */
package com.zenranor.jatools.commu;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.zenranor.jatools.exception.ConnectAbortException;
import com.zenranor.jatools.exception.ConnectFailException;
import com.zenranor.jatools.exception.ConnectTimeoutException;
import com.zenranor.jatools.exception.FileIOException;
import com.zenranor.jatools.exception.ReceiveFailException;
import com.zenranor.jatools.exception.ReceiveTimeoutException;
import com.zenranor.jatools.exception.SendFailException;
import com.zenranor.jatools.exception.SendTimeoutException;
import com.zenranor.jatools.file.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.MalformedChunkCodingException;
import org.apache.http.util.ByteArrayBuffer;

public abstract class HttpConnection extends Connection {
	
	private static final String TAG = "com.zenranor.jatools";
	
	/**
	 * Only this value selects get; POST and any other send type route to post.
	 */
	public static final int GET = 0;
	
	public static final int POST = 1;
	
	
	/**
	 * Synchronized on the instance, so concurrent calls through any overload are serialized. The
	 * byte array the subclass returns is handed back unchanged.
	 */
	public synchronized byte[] sendAndRecvData(String url, List<Pair<String, String>> data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		byte[] result = null;
		if(getSendType() != GET){
			result = post(url, data);
		}else{
			result = get(url, data);
		}
		return result;
	}
	
	/**
	 * Same routing as the list overload, for a raw byte payload.
	 */
	public synchronized byte[] sendAndRecvData(String url, byte[] data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		byte[] result = null;
		if(getSendType() != GET){
			result = post(url, data);
		}else{
			result = get(url, data);
		}
		return result;
	}
	
	/**
	 * Same routing again, for a string payload.
	 */
	public synchronized byte[] sendAndRecvData(String url, String data)
			throws ConnectFailException, ConnectTimeoutException,
			ReceiveTimeoutException, FileIOException, ReceiveFailException,
			SendFailException, SendTimeoutException, ConnectAbortException {
		byte[] result = null;
		if(getSendType() != GET){
			result = post(url, data);
		}else{
			result = get(url, data);
		}
		return result;
	}
	
	public abstract byte[] post(String url, List<Pair<String, String>> data) throws ConnectFailException, ConnectTimeoutException, ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;
	
	public abstract byte[] get(String url, List<Pair<String, String>> data) throws ConnectFailException, ConnectTimeoutException, ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;
	
	public abstract byte[] post(String url, byte[] data) throws ConnectFailException, ConnectTimeoutException, ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;
	
	public abstract byte[] get(String url, byte[] data) throws ConnectFailException, ConnectTimeoutException, ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;
	
	public abstract byte[] post(String url, String data) throws ConnectFailException, ConnectTimeoutException, ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;
	
	public abstract byte[] get(String url, String data) throws ConnectFailException, ConnectTimeoutException, ReceiveTimeoutException, FileIOException, ReceiveFailException, SendFailException, SendTimeoutException, ConnectAbortException;
	
	
	
	private String contentType;
	
	//get = 0, post = 1
	private int sendType;
	
	public String getFileDir() {
		return fileDir;
	}

	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Passed with fileName to FileUtils.createFile in writeFile; a download uses whatever values
	 * are set when it starts.
	 */
	private String fileDir;
	
	private String fileName;
	
	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public int getSendType() {
		return sendType;
	}

	public void setSendType(int sendType) {
		this.sendType = sendType;
	}

	/**
	 * The send type given here decides between get and post until setSendType changes it.
	 */
	public HttpConnection(Context context, int sendType) {
		super(context);
		this.sendType = sendType;
	}
	
	
	
	/**
	 * Reads the stream to its end in 1024-byte chunks and always closes it. A
	 * MalformedChunkCodingException is only printed, so the bytes read before it are returned as a
	 * normal result. Its catch must come before IOException, which it extends. Any other
	 * IOException becomes ReceiveTimeoutException.
	 */
	protected byte[] getResponseDataFromInputStream(InputStream t_InputStream) throws ReceiveTimeoutException
	{
		// The 512 is only an initial capacity; the buffer grows as chunks are appended.
		ByteArrayBuffer Bab = new ByteArrayBuffer(512);
		
		try {
			int readlen = -1;
			byte[] tmp = new byte[1024];

			readlen = t_InputStream.read(tmp);
			while (readlen != -1) {

				// Only readlen bytes of tmp are valid on this pass; appending the whole array
				// would add stale bytes left by earlier reads.
				Bab.append(tmp, 0, readlen);
				readlen = t_InputStream.read(tmp);
			}
		}catch(MalformedChunkCodingException e)
		{
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
			throw new ReceiveTimeoutException("数据接收超时");
		}finally {
			try {
				t_InputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		byte[] resbuf = Bab.toByteArray();
		// Decodes with the platform default charset only for the log line; the returned array is
		// not changed.
		Log.i(TAG, "接收报文："+new String(resbuf));
		return resbuf;
	}

	/**
	 * Streams the body into the file that FileUtils.createFile returns for fileDir and fileName,
	 * updating progress after each chunk. With a null inputStream it creates no file and returns
	 * null. Any IOException, including failure to open the output file, becomes FileIOException,
	 * and a non-null input stream is closed on every path.
	 */
	protected File writeFile(InputStream inputStream, long totalLength, Progress progress) throws FileIOException
	{
		File file = null;
		try {
			if (inputStream != null) {
				file = FileUtils.createFile(fileDir, fileName);
				
				int receivedLength = 0;
				progress.setTotal((int) totalLength);
				
				FileOutputStream writer = new FileOutputStream(file);
				try {
				byte[] tmp = new byte[1024];
				// 获取文件内容
				while (true) {
					int readlen = -1;
					readlen = inputStream.read(tmp);
					if (readlen == -1)
						break;
					writer.write(tmp, 0, readlen);
					// The count is cumulative: chunks of 1024 and 300 bytes set current to 1024
					// and then 1324, with one recvingData call per chunk.
					receivedLength += readlen;
					progress.setCurrent(receivedLength);
					recvingData(progress);
				}
				writer.flush();
				} finally {
					// Closing in finally releases the file handle even when a read or write
					// throws.
					writer.close();
				}
			}
			if (inputStream != null) {
				inputStream.close();
			}
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new FileIOException("保存文件失败");
		} catch (IOException e) {
			e.printStackTrace();
			throw new FileIOException("保存文件失败");
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return file;
	
	}
	
}
