/*
 * Stand-in for the terminal vendor's FileOptUtil (com.evretec.smartposapi.systemupdate.util; no registry serves it): file and folder copies and deletes.
 */
package com.evretec.smartposapi.systemupdate.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOptUtil {

    public static boolean copyFile(File from, File to) {
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static void copyDir(String from, String to) {
        File[] files = new File(from).listFiles();
        new File(to).mkdirs();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                copyDir(f.getPath(), to + File.separator + f.getName());
            } else {
                copyFile(f, new File(to, f.getName()));
            }
        }
    }

    /** Deletes what dir holds, and dir itself when deleteSelf. */
    public static boolean deleteDirFile(File dir, boolean deleteSelf) {
        boolean ok = true;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                ok &= f.isDirectory() ? deleteDirFile(f, true) : f.delete();
            }
        }
        return deleteSelf ? dir.delete() && ok : ok;
    }

    public static boolean deleteDirFile(String dir, boolean deleteSelf) {
        return deleteDirFile(new File(dir), deleteSelf);
    }

    public static boolean deleteDir(File dir) {
        return deleteDirFile(dir, true);
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }
}
