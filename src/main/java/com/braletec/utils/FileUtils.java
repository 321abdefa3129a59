package com.braletec.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 文件工具类
 */
public class FileUtils {

    public static File createFile(String dir, String name) {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        File file = new File(folder, name);
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            LoggerUtils.e("createFile " + e.getMessage());
        }
        return file;
    }

    /**
     * 从 offset 处写入并截断文件
     */
    public static boolean write(int offset, byte[] data, String path) {
        try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
            raf.setLength(offset);
            raf.seek(offset);
            raf.write(data);
            return true;
        } catch (IOException e) {
            LoggerUtils.e("write " + e.getMessage());
            return false;
        }
    }

    public static void deleteFile(File file, boolean deleteSelf) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child, true);
            }
        }
        if (deleteSelf) {
            file.delete();
        }
    }

    public static long getFileTotalSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileTotalSize(child);
        }
        return size;
    }
}
