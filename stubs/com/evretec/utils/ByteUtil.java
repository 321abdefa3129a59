/*
 * Stand-in for the terminal vendor's ByteUtil (com.evretec.utils; no registry serves it), with the
 * members the bundled vendor sources call.
 */
package com.evretec.utils;

public class ByteUtil {

    /** the int as 4 bytes, big-endian */
    public static byte[] intToHexBytes(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** src followed by pad up to len bytes */
    public static byte[] padRight(byte[] src, int len, byte pad) {
        byte[] out = new byte[len];
        java.util.Arrays.fill(out, pad);
        System.arraycopy(src, 0, out, 0, Math.min(src.length, len));
        return out;
    }

    public static byte[] subBytes(byte[] src, int start, int len) {
        byte[] out = new byte[len];
        System.arraycopy(src, start, out, 0, len);
        return out;
    }
}
