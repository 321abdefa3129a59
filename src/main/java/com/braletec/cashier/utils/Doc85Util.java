/*
 * Reads longitude and latitude from the shared-parameter content resolver and normalizes them to
 * fixed 10-character strings. It falls back to zero defaults when a value is missing or the read
 * throws. The static fields keep the raw strings from the latest read.
 */
package com.braletec.cashier.utils;

import android.util.Log;

import com.abc.sharedparam.sdk.SharedParamContentResolver;
import com.braletec.cashier.MyApplication;

import java.util.HashMap;
import java.util.Map;

public class Doc85Util {

  private static String longitude;

  private static String latitude;

  /**
   * 纬度对应的key
   */
  public static final String LATITUDE_KEY = "00000002";

  /**
   * 经度对应的key
   */
  public static final String LONGITUDE_KEY = "00000001";

  /**
   * 获取经纬度信息
   */
  public static Map<String, String> getTude() {
    Map<String, String> result = new HashMap<String, String>();
    // The defaults also serve as templates: read values are copied over them, so positions left
    // uncovered keep their '0' characters.
    byte[] longitude = "0000000000".getBytes();
    byte[] latitude = "+000000000".getBytes();
    try {
      SharedParamContentResolver.getInstance().init(MyApplication.getInstance().getApplicationContext());
      Doc85Util.longitude = SharedParamContentResolver.getInstance().getValue(LONGITUDE_KEY);
      Doc85Util.latitude = SharedParamContentResolver.getInstance().getValue(LATITUDE_KEY);
      // If either value is missing or empty, both fall back to the defaults, and this path returns
      // before the log line below.
      if (Doc85Util.longitude == null || Doc85Util.longitude.length() == 0 || Doc85Util.latitude == null
          || Doc85Util.latitude.length() == 0) {
        result.put(LONGITUDE_KEY, new String(longitude));
        result.put(LATITUDE_KEY, new String(latitude));
        return result;
      }

      // Up to 10 longitude bytes overwrite the template from position 0, so "12345" becomes
      // "1234500000" and longer values are cut at 10.
      System.arraycopy(Doc85Util.longitude.getBytes(), 0, longitude, 0, Math.min(longitude.length, Doc85Util.longitude.length()));

      // 如果超过9个字符，则截取前面9个字符
      int len = Doc85Util.latitude.length() > 9 ? 9 : Doc85Util.latitude.length();

      // The latitude copy starts at position 1, keeping the leading '+', so "3123" becomes
      // "+312300000".
      System.arraycopy(Doc85Util.latitude.getBytes(), 0, latitude, 1, len);

      result.put(LONGITUDE_KEY, new String(longitude));
      result.put(LATITUDE_KEY, new String(latitude));
    } catch (Exception e) {
      e.printStackTrace();
      // The arrays are returned as they stand, so a failure after the longitude copy still returns
      // the copied longitude.
      result.put(LONGITUDE_KEY, new String(longitude));
      result.put(LATITUDE_KEY, new String(latitude));
    }
    Log.d("Doc85Util", "经度：" + result.get(LONGITUDE_KEY) + "，维度：" + result.get(LATITUDE_KEY));
    return result;
  }
}
