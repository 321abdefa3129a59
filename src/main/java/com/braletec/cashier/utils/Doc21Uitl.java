/*
 * Builds the strings sent as message fields 58 and 63 from the device serial, the model, the app
 * version, the location from Doc85Util.getTude and, in one variant, pinpad TUSN data for a card
 * number. Both getField58Info variants assemble tag-length-value blocks: one tag byte, one length
 * byte, then the value bytes. The blocks are joined in tag order, each passed through
 * Utils.bcd2Asc. getSecManagerInfo instead joins fixed-width space-padded fields encoded with
 * Utils.byte2HexStr. Location and version are fetched again on each call.
 */
package com.braletec.cashier.utils;

import android.util.Log;

import com.braletec.cashier.MyApplication;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.zenranor.jatools.utils.Utils;
import com.zacloud.deviceservice.aidl.TusnData;

import java.util.Map;

public class Doc21Uitl {

  /**
   * 纬度对应的key
   */
  public static final String LATITUDE_KEY = "00000002";

  /**
   * 经度对应的key
   */
  public static final String LONGITUDE_KEY = "00000001";

  /**
   * 获取58域信息（十六进制）
   */
  public static String getSecManagerInfo() {

    // If the device lookup throws, the empty serial is kept and the padded field carries no
    // serial.
    String sn = new String();
    try {
      sn = DeviceHelper.getDeviceInfo().getSerialNo();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The serial field is fixed at 50 characters.
    byte[] mr = Utils.addPadding(sn, false, ' ', 50).getBytes();

    Log.i("Doc21Uitl", "sn:" + new String(mr));

    // SMFID
    String sm = new String();
    // These GBK bytes are turned into hex text first, and that hex text, not the raw bytes, is
    // padded to 60 characters.
    byte[] temp = Utils.gbk2Byte("惠尔丰");
    Log.i("Doc21Uitl", "temp:" + Utils.byte2HexStr(temp));
    byte[] smf = Utils.addPadding(Utils.byte2HexStr(temp), false, ' ', 60).getBytes();

    Log.i("Doc21Uitl", "smf:" + new String(smf));

    // 终端类型
    String posType = new String();
    try {
      posType = DeviceHelper.getDeviceInfo().getModel();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // The model field is fixed at 20 characters.
    byte[] type = Utils.addPadding(posType, false, ' ', 20).getBytes();

    Log.i("Doc21Uitl", "postype:" + new String(type));
    // 版本号，补齐到8位后取后8位
    String sdVersion = MyApplication.getInstance().getVersion();
    String paddedVersion = Utils.addPadding(sdVersion, false, ' ', 8);
    // Keeping the last 8 characters caps the field at 8, so a longer version loses its leading
    // characters.
    byte[] version = paddedVersion.substring(paddedVersion.length() - 8).getBytes();
    Log.i("Doc21Uitl", "appVersion:" + new String(version));

    // The four fields are hex-encoded separately and joined in the fixed order serial, SMF, type,
    // version.
    String sField58Hex = Utils.byte2HexStr(mr) + Utils.byte2HexStr(smf) + Utils.byte2HexStr(type)
        + Utils.byte2HexStr(version);
    Log.i("Doc21Uitl", "sField58Hex:" + sField58Hex);
    return sField58Hex;
  }

  /**
   * 获取58域信息
   *
   * @param sPan
   */
  public static String getField58Info(String sPan) {

    // The 10-byte copies below rely on getTude giving 10-character longitude and latitude strings.
    Map<String, String> mLocation = Doc85Util.getTude();

    // Each block is 2 header bytes plus its value: 12 = 2 + 10 for a coordinate, 7 = 2 + 5 for
    // "P9613", and 4 = 2 + 2 for "04".
    byte[] au8Tude = new byte[12];
    byte[] au8Latitude = new byte[12];
    byte[] au8DType = new byte[7];
    byte[] au8DCode = new byte[4];

    // If the pinpad call below throws, au8TUSN, au8Mac and possibly au8Pan keep these zero-filled
    // sizes and are still encoded.
    byte[] au8TUSN = new byte[20];
    byte[] au8Pan = new byte[8];
    byte[] au8Mac = new byte[10];
    byte[] au8SwVer = new byte[10];
    // （m）
    au8Tude[0] = 0x01;
    au8Tude[1] = 0x0a;
    System.arraycopy(mLocation.get(LONGITUDE_KEY).getBytes(), 0, au8Tude, 2, 10);

    // （n）
    au8Latitude[0] = 0x02;
    au8Latitude[1] = 0x0a;
    System.arraycopy(mLocation.get(LATITUDE_KEY).getBytes(), 0, au8Latitude, 2, 10);

    // （p）
    au8DType[0] = 0x03;
    // Tag 0x03 and length 0x05, then the five bytes of "P9613", give the 7-byte block 03 05 'P'
    // '9' '6' '1' '3'.
    au8DType[1] = 0x05;
    System.arraycopy("P9613".getBytes(), 0, au8DType, 2, 5);

    // （q）
    au8DCode[0] = 0x04;
    au8DCode[1] = 0x02;
    System.arraycopy("04".getBytes(), 0, au8DCode, 2, 2);
    // （e）
    Log.i("Doc21Uitl", "sPan:***");
    // sPan must hold at least 6 characters, or substring throws outside the try. Its last 6
    // characters feed both the TUSN request and tag 0x06.
    String szPan = sPan.substring(sPan.length() - 6);
    byte[] php = szPan.getBytes();

    TusnData tusnData;
    try {
      tusnData = DeviceHelper.getPinpad().getTUSN(0, php);
      String sn = tusnData.getTusn();
      Log.i("Doc21Uitl", "sn:" + sn);
      au8TUSN = new byte[sn.length() + 2];
      au8TUSN[0] = 0x05;
      // The length byte keeps only the low 8 bits, so a 20-character TUSN gives 0x14.
      au8TUSN[1] = (byte) (sn.length() & 0xff);
      System.arraycopy(sn.getBytes(), 0, au8TUSN, 2, sn.length());
      // （s）
      au8Pan[0] = 0x06;
      au8Pan[1] = 0x06;
      System.arraycopy(szPan.getBytes(), 0, au8Pan, 2, 6);
      String mac = tusnData.getMac();

      Log.i("Doc21Uitl", "mac:" + mac);
      au8Mac = new byte[mac.length() + 2];
      au8Mac[0] = 0x07;
      au8Mac[1] = (byte) (mac.length() & 0xff);
      System.arraycopy(mac.getBytes(), 0, au8Mac, 2, mac.length());

    } catch (Exception e) {
      e.printStackTrace();
    }

    // （u）
    String sdVersion = MyApplication.getInstance().getVersion();
    // This variant keeps the first 8 characters of the padded version, whereas getField58Info()
    // keeps the last 8.
    sdVersion = Utils.addPadding(sdVersion, false, ' ', 8).substring(0, 8);
    au8SwVer[0] = 0x08;
    au8SwVer[1] = 0x08;
    System.arraycopy(sdVersion.getBytes(), 0, au8SwVer, 2, 8);

    // 转成ASC编码
    String sField58 = Utils.bcd2Asc(au8Tude) + Utils.bcd2Asc(au8Latitude) + Utils.bcd2Asc(au8DType)
        + Utils.bcd2Asc(au8DCode) + Utils.bcd2Asc(au8TUSN) + Utils.bcd2Asc(au8Pan) + Utils.bcd2Asc(au8Mac)
        + Utils.bcd2Asc(au8SwVer);
    Log.i("Doc21Uitl", "sField58:" + sField58);
    return sField58;
  }

  /**
   * 获取58域信息
   */
  public static String getField58Info() {

    // Builds the same blocks as the card variant minus tags 0x05 to 0x07, so it needs no card
    // number or pinpad call.
    Map<String, String> mLocation = Doc85Util.getTude();

    byte[] au8Tude = new byte[12];
    byte[] au8Latitude = new byte[12];
    byte[] au8DType = new byte[7];
    byte[] au8DCode = new byte[4];

    byte[] au8SwVer = new byte[10];
    // （m）
    au8Tude[0] = 0x01;
    au8Tude[1] = 0x0a;
    System.arraycopy(mLocation.get(LONGITUDE_KEY).getBytes(), 0, au8Tude, 2, 10);

    // （n）
    au8Latitude[0] = 0x02;
    au8Latitude[1] = 0x0a;
    System.arraycopy(mLocation.get(LATITUDE_KEY).getBytes(), 0, au8Latitude, 2, 10);

    // （p）
    au8DType[0] = 0x03;
    au8DType[1] = 0x05;
    System.arraycopy("P9613".getBytes(), 0, au8DType, 2, 5);

    // （q）
    au8DCode[0] = 0x04;
    au8DCode[1] = 0x02;
    System.arraycopy("04".getBytes(), 0, au8DCode, 2, 2);

    // （u）
    String sdVersion = MyApplication.getInstance().getVersion();

    sdVersion = Utils.addPadding(sdVersion, false, ' ', 8);
    // As in getSecManagerInfo, the last 8 characters are kept.
    sdVersion = sdVersion.substring(sdVersion.length() - 8);
    au8SwVer[0] = 0x08;
    au8SwVer[1] = 0x08;
    System.arraycopy(sdVersion.getBytes(), 0, au8SwVer, 2, 8);

    // 转成ASC编码
    String field58 = Utils.bcd2Asc(au8Tude) + Utils.bcd2Asc(au8Latitude) + Utils.bcd2Asc(au8DType)
        + Utils.bcd2Asc(au8DCode) + Utils.bcd2Asc(au8SwVer);
    Log.i("Doc21Uitl", "sField58:" + field58);
    return field58;
  }

  /**
   * 获取63域信息
   */
  public static String getField63Info() {
    Map<String, String> mLocation = Doc85Util.getTude();

    String longitude = mLocation.get(LONGITUDE_KEY);

    String latitude = mLocation.get(LATITUDE_KEY);

    // A missing longitude or latitude yields null rather than a partial field.
    if (longitude == null || latitude == null) {
      return null;
    }

    // %10s left-pads each value with spaces to 10 characters and never truncates, so two
    // 10-character values give a 20-character string.
    return String.format("%10s", longitude) + String.format("%10s", latitude);
  }

}
