/*
 * Typed key-value store over the application's SharedPreferences, holding every value as a string:
 * booleans as "1" or "0", numbers as decimal text. All writes go through one shared editor and
 * commit synchronously. The synchronized methods share the class lock.
 */
package com.braletec.cashier.utils;

import android.content.SharedPreferences;

import com.braletec.cashier.MyApplication;

public class ParamsUtil {
  /**
   * Both are read once when the class loads, so MyApplication.sp must be set before ParamsUtil is
   * first used.
   */
  private static SharedPreferences sp = MyApplication.sp;
  private static SharedPreferences.Editor edit = MyApplication.sp.edit();

  public static String getString(String key) {
    return getString(key, "");
  }

  /**
   * Unlike the typed getters, this has no null or empty key check.
   */
  public static synchronized String getString(String key, String defaultValue) {
    return sp.getString(key, defaultValue);
  }

  public static synchronized boolean setString(String key, String value) {
    edit.putString(key, value);
    // commit writes before returning and reports success as a boolean.
    return edit.commit();
  }

  public static boolean getBoolean(String key) {
    return getBoolean(key, false);
  }

  public static synchronized boolean getBoolean(String key, boolean defaultValue) {
    try {
      if (key == null || "".equals(key)) {
        return defaultValue;
      }
      // A missing key reads as "", which matches neither flag, so the default is returned, as it
      // is for any other stored text.
      String temp = getString(key);
      if ("1".equals(temp)) {
        return true;
      } else if ("0".equals(temp)) {
        return false;
      }
      return defaultValue;
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static synchronized boolean setBoolean(String key, boolean value) {
    try {
      if (key == null || "".equals(key)) {
        return false;
      }
      return setString(key, value ? "1" : "0");
    } catch (Exception e) {
      return false;
    }
  }

  public static int getInt(String key) {
    return getInt(key, -1);
  }

  public static synchronized int getInt(String key, int defaultValue) {
    try {
      if (key == null || "".equals(key)) {
        return defaultValue;
      }
      // Missing or non-integer text makes valueOf throw, so the default comes back; for
      // getInt(key) that is -1.
      return Integer.valueOf(getString(key));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static synchronized boolean setInt(String key, int value) {
    try {
      if (key == null || "".equals(key)) {
        return false;
      }
      // Storing decimal text lets getInt read back exactly what setInt wrote.
      return setString(key, String.valueOf(value));
    } catch (Exception e) {
      return false;
    }
  }

  public static long getLong(String key) {
    return getLong(key, -1L);
  }

  public static synchronized long getLong(String key, long defaultValue) {
    try {
      if (key == null || "".equals(key)) {
        return defaultValue;
      }
      return Long.valueOf(getString(key));
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static synchronized boolean setLong(String key, long value) {
    try {
      if (key == null || "".equals(key)) {
        return false;
      }
      return setString(key, String.valueOf(value));
    } catch (Exception e) {
      return false;
    }
  }

  public static synchronized boolean remove(String key) {
    // Removal commits through the same shared editor as the setters.
    edit.remove(key);
    return edit.commit();
  }

}
