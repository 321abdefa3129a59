/*
 * Static file helpers. read loads a GBK text file as a list of its non-empty lines, and writeFile
 * appends a GBK string to a file. getSplitLine supplies a separator line, and mergeFiles joins
 * several files into one output through NIO channels. The methods share no state beyond the
 * BUFSIZE constant used for merge buffers. Errors are mostly printed rather than thrown, so
 * callers see empty results or false instead of exceptions.
 */
package com.evretec.smartposapi.systemupdate.util;

import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings({ "resource", "deprecation" })
public class FileUtilComm {
	private static final String TAG = "FileUtilComm";
	/** 8KB buffer */
	public static final int BUFSIZE = 8192;

	/**
	 *从 gbk 编码的文件读字符串，跳过空行
	 */
	public static ArrayList<String> read(String filePath,String fileName) throws Exception {
		// Lines are added as they are read; on any exception the stack trace is printed and the
		// lines read so far are returned, so a missing file yields an empty list rather than an
		// exception.
		ArrayList<String> result = new ArrayList<String>();
		FileInputStream fis = null;
		try {
			File file = new File(filePath + "/" + fileName);
			fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			BufferedReader br = new BufferedReader(new InputStreamReader(bis,
					"gbk"));
			String msgtmp;
			while ((msgtmp = br.readLine()) != null) {
				// Only zero-length lines are skipped; a line holding just spaces is kept.
				if (!"".equals(msgtmp))
					result.add(msgtmp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the FileInputStream releases the file handle; the buffered reader wrappers
			// around it hold no OS resource of their own.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ignore) {
				}
			}
		}
		return result;
	}
/**
 * 创建文件 并且以 gbk 编码追加写入字符串。目录不存在时只创建目录
 */
	public static void writeFile(String filePath,String fileName,String xmlString) {
		try {
			File file = new File(filePath);
			// When filePath is not an existing directory, only one level is created with mkdir and
			// nothing is written on this call, so the caller must call again for the text to be
			// stored; if filePath names an existing plain file, mkdir fails and nothing happens.
			if(!file.isDirectory()){
				file.mkdir();
			}else{
				File sfile = new File(filePath + "/" + fileName);
				if (!sfile.exists())
					sfile.createNewFile();
				// Opened in append mode, so repeated calls add to the end of the file rather than
				// replacing it.
				FileOutputStream fos = new FileOutputStream(sfile, true);
				try {
					fos.write(xmlString.getBytes("gbk"));
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getSplitLine(){
		// A dash rule ended by CRLF.
		return "--------------------------------------------------\r\n";
	}
	
	
    /**
     * 合并多文件
     * @param mergePathName 输出文件
     * @param fileName 各个文件
     * @return true：合并成功  false;合并失败
     */
    public static boolean mergeFiles(String mergePathName, String [] fileName) {

    	Log.d(TAG, "mergeFiles===   outFile :"+mergePathName +"  files:"+fileName );
    	// Both checks return false before any file is touched.
    	if (StringUtil.isEmpty(mergePathName)) {
    		Log.e(TAG, "outFile isEmpty:"+mergePathName );
			return false;
		}
    	if (fileName == null || fileName.length == 0) {
    		Log.e(TAG, "files isEmpty:"+mergePathName );
			return false;
		}
		File mergeFile = new File(mergePathName);  
        /** 创建目录以及文件 */  
		if (!mergeFile.getAbsoluteFile().getParentFile().exists() && !mergeFile.getAbsoluteFile().getParentFile().mkdirs()) {
			Log.e("LOG", "创建目录失败，目录：" + mergeFile.getParent());
			Log.e(TAG, "createNewFile error:"+mergeFile.getAbsolutePath() );
		}
        if (!mergeFile.exists()) {  
			try {
				mergeFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
        }  
        FileChannel outChannel = null;  
        Log.d(TAG, "Merge " + Arrays.toString(fileName)+ " into " + mergePathName);  
        try {  
            // Opened without append, so an existing output file is truncated and the merge always
            // starts from empty.
            outChannel = new FileOutputStream(mergePathName).getChannel();  
            for(String fileNa : fileName){  
                File fileName2 = new File(fileNa);
                // Input paths that do not exist are skipped silently; if none exist, the output
                // ends up empty and true is still returned.
                if(fileName2==null||!fileName2.exists()){
                	continue;
                }
                Charset charset = Charset.forName("utf-8");
                CharsetDecoder decoder = charset.newDecoder();
                CharsetEncoder encoder = charset.newEncoder();
                FileInputStream fileInput = new FileInputStream(fileNa);  
                try {
                FileChannel fc = fileInput.getChannel();  
                ByteBuffer bb = ByteBuffer.allocate(BUFSIZE);  
                // newbb is built by passing the freshly allocated bb through the UTF-8 decoder and
                // encoder, and it is the buffer each read fills; bb is only flipped and cleared
                // alongside it.
                ByteBuffer newbb = encoder.encode(decoder.decode(bb));
                while(fc.read(newbb) != -1){  
                	bb.flip();
                	// Flipping before the write sends out only the bytes just read, and the clears
                	// below let the next read refill from the start.
                	newbb.flip();
                    outChannel.write(newbb);
                    bb.clear();
                    newbb.clear();
                }  
                //换行
                outChannel.write(ByteBuffer.wrap("\n".getBytes()));
                // The finally block still closes fileInput if a read or write threw before this
                // line.
                fc.close();  
                } finally {
                    fileInput.close();
                }
            }  
            Log.d(TAG, "Merged!! ");  
        } catch (IOException ioe) {  
        	ioe.printStackTrace();
            // Any read or write error stops the remaining inputs and leaves the output partly
            // written.
            return false;
        } finally {  
            try {  
                if (outChannel != null) {  
                    outChannel.close();  
                }  
            } catch (IOException ignore) {}  
        }  
        return true;
    }  
}
