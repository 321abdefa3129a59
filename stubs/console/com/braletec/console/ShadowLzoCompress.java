/*
 * Stand-in for the app's native LZO library (libLzoCompress.so, loaded by
 * com.braletec.cashier.Jni.LzoCompress; the binary is not in the sources): LZO1X through the
 * lzo-core package, as a Robolectric shadow of the JNI class.
 */
package com.braletec.console;

import com.braletec.cashier.Jni.LzoCompress;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoCompressor;
import org.anarres.lzo.LzoDecompressor;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

@Implements(LzoCompress.class)
public class ShadowLzoCompress {
    private static final int MAX_DATA = 64 * 1024;

    @Implementation
    protected static void __staticInitializer__() {
        // no native library to load
    }

    @Implementation
    protected static byte[] compress(byte[] data, int len) {
        LzoCompressor compressor = LzoLibrary.getInstance().newCompressor(LzoAlgorithm.LZO1X, null);
        byte[] out = new byte[len + compressor.getCompressionOverhead(len)];
        lzo_uintp outLen = new lzo_uintp(out.length);
        compressor.compress(data, 0, len, out, 0, outLen);
        return Arrays.copyOf(out, outLen.value);
    }

    @Implementation
    protected static byte[] decompress(byte[] data, int len) {
        LzoDecompressor decompressor = LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null);
        byte[] out = new byte[MAX_DATA];
        lzo_uintp outLen = new lzo_uintp(out.length);
        decompressor.decompress(data, 0, len, out, 0, outLen);
        return Arrays.copyOf(out, outLen.value);
    }
}
