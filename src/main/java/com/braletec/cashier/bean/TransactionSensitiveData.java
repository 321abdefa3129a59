/*
 * Collects hex text to be protected, pads it with F to whole 8-byte blocks, and sends each block
 * separately to the pin pad's calcMAC under the master key index from the parameters. It returns
 * the 2-byte bitmap in hex followed by the block results in hex. All data fields are static, so
 * constructing any instance resets the state that every instance shares. Calls therefore go:
 * constructor, then setBitMap0 and addSensitiveData, then calcEncryptedData.
 */
package com.braletec.cashier.bean;

import android.util.Log;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.zenranor.jatools.utils.Utils;

/**
 * 交易敏感数据保存类。对于64位的块数据，计算MAC
 *
 */
public class TransactionSensitiveData {
    private static String TAG= "TransactionSensitiveData";
    /**
     *  位图
     */
    private static byte[] bitMap;
    /**
     * Static, so text appended through one instance is seen by all of them until the next
     * constructor call clears it.
     */
    private static String originalData;
    private static String encryptedData;

    private static char[] HEX_VOCABLE = { '0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    /**
     * Resets the shared static bitmap and data, which discards any data another instance was
     * building.
     */
    public TransactionSensitiveData() {
        bitMap = new byte[2];
        bitMap[0] = 0;
        bitMap[1] = 0;
        originalData = "";
        encryptedData = "";
    }

    /**
     * 对位图第一个字节按位异或。
     * @param value  位值
     */
    public void setBitMap0( byte value ) {
        // XOR toggles bits, so passing the same value twice clears them again.
        bitMap[0] ^= value;
    }

    /**
     * 添加需要MAC的敏感数据
     * @param sensitiveData  敏感数据。
     */
    public void addSensitiveData( String sensitiveData ) {
        // Appended as-is; calcEncryptedData decodes it as hex, so its length counts hex
        // characters, not bytes.
        originalData += sensitiveData;
    }

    /**
     * 拼接好的数据长度。
     * @return  返回数据长度
     */
    public int getSensitiveDataLength() {
        return originalData.length();
    }

    /**
     * 计算MAC，并将位图和MD组合返回。
     * @return 组合数据：位图 和 MD
     */
    public String calcEncryptedData( ) {

        int originalLength= originalData.length();
        Log.d(TAG,"originalLength = "+ originalLength);
        byte []hexData;
        int hexLen;

        // 进行数据对齐
        if( (originalLength%16) != 0 ) {
            // Rounds up to a multiple of 16 hex characters (8 bytes); e.g. 20 characters become 32
            // and hexLen becomes 16. Appending 16 F's then cutting to 32 always covers the at most
            // 15 missing characters.
            int paddedLen= ((originalLength/16+1)*16);
            hexLen= paddedLen/2;
            Log.d(TAG,"paddedLen = "+ paddedLen + ", hexLen = "+hexLen);
            String paddedData= originalData + "FFFFFFFFFFFFFFFF";
            paddedData= paddedData.substring(0, paddedLen);
            hexData= BytesUtils.hexStringToBytes(  paddedData  );
        }
        else {
            hexLen= originalLength/2;
            hexData= BytesUtils.hexStringToBytes( originalData.toString()  );
        }
        if(hexData==null){
            Log.d("hexData","nullllllll");
        }

        byte[]tempHex8= new byte[8];
        byte[]encryptedHexData= new byte[hexLen];
        // Each 8-byte block goes to calcMAC on its own and its output lands at the same offset.
        // When the data is empty, hexLen is 0, the loop is skipped and only the bitmap hex is
        // returned.
        for( int i=0; i<hexLen/8; i++) {
            try {
                System.arraycopy( hexData, i*8, tempHex8, 0, 8 );
                System.arraycopy(DeviceHelper.getPinpad().calcMAC(ParamsUtil.getInt(AppParam.System.mkeyIndex), tempHex8), 0, encryptedHexData, i*8, 8);
            } catch (Exception e) {
                e.printStackTrace();
                // A failure on any block aborts the whole call, naming the block index.
                throw new IllegalStateException("calcMAC failed for block " + i, e);
            }

        }

        Log.d( TAG, "bitmap = "+ Utils.byte2HexStr(bitMap) );
        Log.d( TAG, "encryptedHexData = "+ Utils.byte2HexStr(encryptedHexData) );

        // The result is 4 hex characters of bitmap followed by 2 times hexLen hex characters of
        // block output.
        return Utils.byte2HexStr(bitMap) +
                Utils.byte2HexStr(encryptedHexData);
    }


    /**
     * Encodes each byte as two uppercase hex characters, high nibble first.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte item : bytes) {
            builder.append(HEX_VOCABLE[(item >> 4) & 0xf]);
            builder.append(HEX_VOCABLE[item & 0xf]);
        }
        return builder.toString();
    }


    /**
     * Returns null for null or empty input; each pair of characters becomes one byte, so a
     * trailing odd character is dropped.
     */
    private byte[] hexStringToBytes(String hexString) {
        if (hexString == null || "".equals(hexString)) {
            return null;
        }
        hexString = hexString.toUpperCase();
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            byte b0= toByte( hexChars[pos+1] );
            byte b1= (byte) (toByte( hexChars[pos] ) << 4);
            d[i] = (byte) (b1 | b0);
        }
        return d;
    }

    /**
     * Gives 0 to 15 for the characters 0-9 and A-F, and for any other character returns that
     * character's code cast to byte.
     */
    public static byte toByte(char c) {
        byte b = (byte) "0123456789ABCDEF".indexOf(c);
        if( b < 0 ){
            return (byte) c;
        }
        return b;
    }

}
