/*
 * Converts a signature Bitmap to JBIG bytes. It writes the bitmap as a BMP file, passes that file
 * and a temporary intermediate file to the native Jbig converter, and reads the JBIG output back.
 * Both fixed paths under external storage are shared, so calls must not overlap.
 */
package com.evretec.smartposapi.jbig;

import android.graphics.Bitmap;
import android.os.Environment;

import com.evretec.utils.BitmapConvertor;
import com.evretec.utils.FileUtils;
import com.verifone.jni.jbig.Jbig;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class SignatureJbigConverter {

	private static SignatureJbigConverter instance;
	private static String bmpPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
			File.separator + "VerifoneSignature" + File.separator + "signature.bmp";
	private static String jbigPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
			File.separator + "VerifoneSignature" + File.separator + "signature.jbig";

	public static SignatureJbigConverter getInstance() {
		if (instance == null)
			instance = new SignatureJbigConverter();

		return instance;
	};
	
	public static byte[] toJbig(Bitmap bitmap) {
		byte[] jbigContent = null;
		File tempPbmFile = null;
		try {
			new BitmapConvertor().convertBitmap(bitmap, bmpPath);
			// The temp file gets a random suffix in the external storage root and is deleted in
			// finally on success or failure; the BMP and JBIG files stay on disk.
			tempPbmFile = File.createTempFile("PBM", "" + new Random().nextLong(), Environment.getExternalStorageDirectory());
			Jbig.convert(bmpPath, tempPbmFile.getPath(), jbigPath);
			jbigContent = FileUtils.readFile2Bytes(jbigPath);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (tempPbmFile != null)
				tempPbmFile.delete();
		}
		// Null when any step throws IOException; other exceptions propagate to the caller.
		return jbigContent;
	}
}
