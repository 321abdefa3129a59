/*
 * Stand-in for the terminal vendor's FileUtils (com.evretec.utils; no registry serves it), with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    public static boolean isFileExists(String path) {
        return path != null && new File(path).exists();
    }

    /** the file's bytes, null when it cannot be read */
    public static byte[] readFile2Bytes(String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static String readFile2String(String path, String charset) {
        byte[] b = readFile2Bytes(path);
        try {
            return b == null ? null : new String(b, charset);
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    /** Writes the stream to path (appending when append), making the parent folders. */
    public static boolean writeFileFromIS(String path, InputStream in, boolean append) {
        File f = new File(path);
        if (f.getParentFile() != null) {
            f.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(f, append)) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
