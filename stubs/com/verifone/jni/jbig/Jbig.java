/*
 * Stand-in for the terminal vendor's Jbig (com.verifone.jni.jbig; no registry serves it): the JNI JBIG encoder. The encoder is native vendor code that is
 * not here, so nothing is encoded and no JBIG file is written.
 */
package com.verifone.jni.jbig;

public class Jbig {

    public static void convert(String bmpPath, String pbmPath, String jbigPath) {
    }
}
