package com.braletec.cashier.Jni;

//lzo 解压 压缩
public class LzoCompress {
    static {
        System.loadLibrary("LzoCompress");
    }

    /**
     * 压缩
     *
     * @param baData
     *            数据
     */
    public static native byte[] compress(byte[] baData, int nlen);

    /**
     * 解压
     *
     * @param baData
     *            数据
     */
    public static native byte[] decompress(byte[] baData, int nlen);
}
