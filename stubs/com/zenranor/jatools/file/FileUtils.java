/*
 * Stand-in for the vendor's jatools FileUtils (no registry serves it), with the member
 * HttpConnection calls.
 */
package com.zenranor.jatools.file;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /** Makes dir (and its parents) and a new empty file name in it. */
    public static File createFile(String dir, String name) throws IOException {
        File d = new File(dir);
        d.mkdirs();
        File f = new File(d, name);
        f.delete();
        f.createNewFile();
        return f;
    }
}
