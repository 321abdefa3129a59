/*
 * Computes an 8-byte MAC. It XOR-folds the data in 8-byte blocks, then encrypts the folded block
 * with SecurityUtil.DES3 under lastkey.
 */
package com.braletec.cashier.utils;

import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.SecurityUtil;

public class MacUtil {

  public static byte[] callMacECB(byte[] senddata, byte[] lastkey) {
    byte[] result = new byte[8];
    // senddata needs at least 8 bytes, because its first block seeds the running XOR value.
    System.arraycopy(senddata, 0, result, 0, result.length);

    LoggerUtils.d("senddata:" + BytesUtils.bytesToHex(senddata));

    byte[] temp = null;
    for (int i = 8; i < senddata.length;) {
      temp = new byte[8];
      // A final partial block is zero-filled: with 20 bytes, bytes 16 to 19 are XORed along with
      // four trailing zeros.
      if (i + 8 > senddata.length && i < senddata.length) {
        System.arraycopy(senddata, i, temp, 0, senddata.length - i);
      } else {
        System.arraycopy(senddata, i, temp, 0, temp.length);
      }
      System.arraycopy(SecurityUtil.ByteXOR(result, temp), 0, result, 0, result.length);
      i += 8;
    }

    try {
      System.arraycopy(SecurityUtil.DES3(result, lastkey), 0, result, 0, result.length);
    } catch (Exception e) {
      e.printStackTrace();
      // An encryption failure surfaces as IllegalStateException instead of returning an
      // unencrypted result.
      throw new IllegalStateException("MAC calculation failed", e);
    }

    LoggerUtils.d("lrc des:" + BytesUtils.bytesToHex(result));

    return result;
  }
}
