/*
 * Stand-in for the terminal vendor's RandomAccessFileMd5 (com.evretec.smartposapi.systemupdate.util; no registry serves it).
 */
package com.evretec.smartposapi.systemupdate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class RandomAccessFileMd5 {

    /** the file's MD5 in lower-case hex, null when it cannot be read */
    public static String getFileMd5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                md.update(b, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte x : md.digest()) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
