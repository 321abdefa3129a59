/*
 * Wraps the vendor LogicalCardDriver singleton to drive a 4442 memory card. getInstance powers the
 * K21 chip and initializes DeviceMaster once; after that, each method forwards to the driver and
 * maps its result or exception to a boolean or an integer code. No method tracks power or
 * verification state, so each call goes straight to the driver. Outputs come back through the
 * mutable BytesValue and IntValue holders. verify also refreshes the error counter by reading the
 * same area that changeKey writes.
 */
package com.sytadex.syncard;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.evretec.exception.SDKException;
import com.evretec.k21gpio.K21GpioController;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.card.logical.LogicalCardDriver;
import com.evretec.utils.HexUtil;

public class ISIM4442CardReaderManager {

    private static final String TAG = "SI4442CardReaderManager";

    private static ISIM4442CardReaderManager sle4442CardReaderInstance;

    /**
     * Synchronized so only one thread runs the first-call setup; the context is used only on that
     * first call and ignored afterward.
     */
    public static synchronized ISIM4442CardReaderManager getInstance(Context context) {
        Log.i(TAG, "getInstance()");
        if (sle4442CardReaderInstance == null) {
            Log.i(TAG, "K21GpioController().K21PowerOn()");
            new K21GpioController().K21PowerOn();
            Log.i(TAG, "DeviceMaster.getInstance().init()");
            DeviceMaster.getInstance().init(context);
            sle4442CardReaderInstance = new ISIM4442CardReaderManager();
        }
        return sle4442CardReaderInstance;
    }

    public boolean powerUp(int vcc, BytesValue atr) throws RemoteException {
        int result = -1;
        try {
            // Returns true only when the driver reports 0; an SDKException is printed and reported
            // as false rather than thrown.
            result = LogicalCardDriver.getInstance().powerUp();
            Log.i(TAG, "LogicalCardDriver powerUp()=" + result);
        } catch (SDKException e) {
            e.printStackTrace();
            return false;
        }

        return result == 0;
    }

    public boolean powerDown() throws RemoteException {
        int result = -1;
        try {
            // Passes the same leading byte 2 that read, write and certification use.
            result = LogicalCardDriver.getInstance().powerDown((byte) 2);
            Log.i(TAG, "LogicalCardDriver  powerDown()" + result );
        } catch (SDKException e) {
            e.printStackTrace();
            return false;
        }
        return result == 0;
    }

    /**
     * 是否可以操作卡
     */
    public boolean exist() throws RemoteException {
        Log.i(TAG, "exist() executed");
        byte result;
        try {
            result = LogicalCardDriver.getInstance().searchCard();
            Log.i(TAG, "LogicalCardDriver searchCard()=" + result);
            // Any search result other than 2 is treated as a card that is not a 4442 and reported
            // as false, as is an SDKException.
            if ( result != 2 ) {
               Log.i(TAG, "Invalid card" + " - " + "Not 4442" );
               return false;
            }
        } catch (SDKException e) {
            Log.e(TAG, "Icc.Icc_Ready exception=" + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns 0 after storing the bytes in data, -1 when the driver returns null, and -2 on any
     * exception, including a null data holder, since setData runs inside the try.
     */
    public int read(int address, int len, BytesValue data) throws RemoteException {
        Log.i(TAG, "read() executed");
        try {
            byte[] result = LogicalCardDriver.getInstance().read((byte) 2, (byte) 1, address, len);
            if (result == null) {
                return -1;
            }
            Log.i(TAG, "read() data:" + HexUtil.toString(result));
            data.setData(result);
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        return 0;
    }

    public int write(int address, byte[] data) throws RemoteException {
        Log.i(TAG, "write() executed, address=" + address);
        // Null or empty buffers are rejected with -3 before the driver is called.
        if (data == null || data.length <= 0) {
            Log.i(TAG, "Invalid data buffer");
            return -3;
        }
        Log.i(TAG, "write() data:" + HexUtil.toString(data));

        boolean result;
        try {
            result = LogicalCardDriver.getInstance().write((byte) 2, (byte) 1, address, data);
            Log.i(TAG, "LogicalCardDriver write()" + result + "");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "写数据失败");
            return -2;
        }

        // 0 when the driver reports success, -1 when it reports false; exceptions were already
        // mapped to -2.
        return result ? 0 : -1;
    }

    public int verify(byte[] password, IntValue counter) throws RemoteException {
        Log.i(TAG, "verify() executed");
        // Passwords shorter than three bytes return -1 without touching the card.
        if (password == null || password.length < 3) {
            Log.i(TAG, "Invalid password[]");
            return -1;
        }
        boolean resultCert;
        try {
            resultCert = LogicalCardDriver.getInstance().certification((byte) 2, (byte) 1, password);
            Log.i(TAG, "LogicalCardDriver certification()=" + resultCert +"");
            // The counter is refreshed whether certification passed or failed, and the return code
            // of readErrorCount is ignored, so counter keeps its old value if that read fails.
            readErrorCount(counter);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "认证失败");
            return -3;
        }
        // 0 means verified, -2 means rejected, and -3 means an exception from either driver call.
        return resultCert ? 0 : -2;
    }

    public int changeKey(byte[] key) throws RemoteException {
        Log.i(TAG, "changeKey() executed");
        if (key == null || key.length < 3) {
            Log.i(TAG, "Invalid password[]");
            return -1;
        }
        // Builds a four-byte record of 0x07 followed by the first three key bytes; key bytes past
        // index 2 are dropped, so {0x11,0x22,0x33,0x44} gives {0x07,0x11,0x22,0x33}.
        byte data[] = new byte[4];
        data[0] = 0x07;
        System.arraycopy(key, 0, data, 1, 3);
        boolean resultChgKey;
        try {
            // Writes at address 0 of the area that readErrorCount reads with the same (2, 3)
            // arguments.
            resultChgKey = LogicalCardDriver.getInstance().write((byte) 2, (byte) 3, 0, data);
            Log.i(TAG, "LogicalCardDriver write()=" + resultChgKey + "");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "写数据失败");
            return -3;
        }

        return resultChgKey ? 0 : -2;
    }

    public int readErrorCount(IntValue counter) throws RemoteException {
        try {
            // Reads four bytes, but only the first one is used.
            byte[] ret = LogicalCardDriver.getInstance().read((byte) 2, (byte) 3, 0, 4);
            if (ret == null) {
                Log.i(TAG, "Invalid result");
                return -1;
            }
            // The null case has already returned, so this branch only separates out an empty
            // array, which yields -2.
            if (ret != null && ret.length > 0) {
                Log.i(TAG, "read() data:" + HexUtil.toString(ret));
                int errorCounter = 0;
                // Counts how many of the three low bits of the first byte are set, so 0x05 gives 2
                // and 0x07 gives 3; higher bits are ignored.
                if ((ret[0] & 0x01) == 1) {
                    errorCounter++;
                }
                if ((ret[0] & 0x02) == 2) {
                    errorCounter++;
                }
                if ((ret[0] & 0x04) == 4) {
                    errorCounter++;
                }
                counter.setData(errorCounter);
            } else {
                Log.i(TAG, "Invalid result length");
                return -2;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
        return 0;
    }

    /**
     * This method and the next two always return -1 without calling the driver.
     */
    public int readStatus(int type, IntValue status) throws RemoteException {
        Log.i(TAG, "readStatus() - 暂不支持此功能");
        return -1;
    }

    public int checkData(int address, byte data) throws RemoteException {
        Log.i(TAG, "checkData() - 暂不支持此功能");
        return -1;
    }

    public int lockCard() throws RemoteException {
        Log.i(TAG, "lockCard() - 暂不支持此功能");
        return -1;
    }

}
