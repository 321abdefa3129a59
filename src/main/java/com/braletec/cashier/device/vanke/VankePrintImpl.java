/*
 * Collects receipt text in a private SharedPreferences entry and hands it to another app by
 * broadcast. getInstance must run first: it sets up the preferences, empties the buffer and stores
 * the context and listener that the other methods share. Each addLineText call appends one padded
 * line to the stored string, and feedLine adds blank lines the same way. startPrint sends the
 * whole buffer as an intent extra, clears it, waits a fixed time and then reports the print as
 * finished. Cutting, images, QR codes and barcodes are accepted but produce nothing.
 */
package com.braletec.cashier.device.vanke;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.braletec.cashier.device.Printer;
import com.braletec.cashier.interfaces.PrintListener;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;

public class VankePrintImpl extends Printer {
    /**
     * These statics are shared by every caller, and getInstance overwrites context and listener
     * each time it runs, so the most recent caller's context sends the broadcast and its listener
     * receives onPrintFinish.
     */
    private static Context context = null;
    private static PrintListener listener = null;
    private static VankePrintImpl instance = null;
    public static String TAG = "VankePrinter";
    private static String PRINTRECORD = "PRINTRECORD";
    private static String PRINTDATA = "printData";
    /**
     * preferences is created once and then kept; editor is replaced in getInstance and startPrint,
     * and addLineText writes through whichever editor is current.
     */
    private static SharedPreferences preferences;
    private static SharedPreferences.Editor editor;

    /**
     * Any other method called before this one fails because preferences and editor are still null.
     * Each call empties the buffer, so text added before a second call is lost.
     */
    public static Printer getInstance(Context cxt, PrintListener listener1) {
        if(instance == null) {
            instance = new VankePrintImpl();
        }
        if (preferences == null) {
            preferences = cxt.getSharedPreferences(PRINTRECORD, Context.MODE_PRIVATE);
        }
        editor = preferences.edit();
        editor.putString(PRINTDATA, "");
        editor.apply();
        context = cxt;
        listener = listener1;
        return instance;
    }

    @Override
    public void cutPaper() {

    }

    @Override
    public void feedLine(int lines) {
        // Each blank line is a two-space string passed through addLineText, so feedLine(3) appends
        // three lines of "  ".
        for (int i = 0; i < lines; i++)
            addLineText(true, 1, 0, "  ");
    }

    @Override
    public void startPrint() {
        // The buffered text is read once here; anything added after this read goes into the next
        // receipt, since the buffer is cleared below.
        String printData = preferences.getString(PRINTDATA, "");
        LoggerUtils.d(TAG +": printData length "+printData.length());
        Intent intent = new Intent("pos_android.intent.action.my_broadcast");
        intent.addFlags(0x00000020);
        intent.putExtra("POSCMD", "PRINT");
        intent.putExtra("DATA", printData);
        intent.putExtra("RETURN_ACTION_NAME", "com.braletec.abcdemo.myReceiver");
        context.sendBroadcast(intent);
        // The buffer is cleared after the broadcast so the next receipt starts empty.
        editor = preferences.edit();
        editor.putString(PRINTDATA, "");
        editor.apply();
        // The finish callback fires after a fixed 2-second pause on the calling thread, not in
        // response to any reply. An interrupt during the pause is ignored.
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
        }
        listener.onPrintFinish();
    }

    @Override
    public void addLineText(boolean isBold, int textSize, int align, String content, Object... args) {
        // Each line is a read-append-write of the whole stored string, so the cost of a call grows
        // with the size of the receipt.
        String printData = preferences.getString(PRINTDATA, "");
        content = String.format(content, args);
        int length = StringUtils.length(content);
        int blank = 0;
        // A line is treated as 360 units wide with 12 units per length unit from
        // StringUtils.length, which gives 30 units of content per line.
        int contentLenght = length * 12;
        String blankStr = "";
        switch (align) {
            case 0:
                break;
            case 1:
                if (contentLenght <= 360) {
                    // Centring example: a length of 10 gives 120 units and (360-120)/2/12 = 10
                    // leading spaces. Content longer than 30 units gets no padding.
                    blank = (360 - contentLenght) / 2 / 12;
                    for (int i = 0; i < blank; i++) blankStr += " ";
                    content = blankStr + content;
                }
                break;
            case 2:
                if (contentLenght <= 360) {
                    // Right-alignment example: a length of 10 gives (360-120)/12 = 20 leading
                    // spaces.
                    blank = (360 - contentLenght) / 12;
                    for (int i = 0; i < blank; i++) blankStr += " ";
                    content = blankStr + content;
                }
                break;
            default:
                // An align value other than 0, 1 or 2 drops the text, but a newline is still
                // appended below.
                content = "";
                break;
        }
        editor.putString(PRINTDATA, printData + content + "\n");
        editor.apply();
    }


    @Override
    public void addImageFromAssets(Application application, final String name) {

    }

    @Override
    public void addImage(byte[] data, int width, int height, int align) {

    }

    @Override
    public void addQrCode(String content) {

    }

    @Override
    public void addBarCode(String content) {

    }

    /**
     * 0  : 打印机状态正常，设备未知状态
     * -4 : 打印模块错误
     * -3 : 检测不到字库
     * -2 : 缺纸
     * -1 : 打印机打印错误
     * -256: 设备未知状态(自检信息未退出)
     * -257：检测不到机芯
     */
    @Override
    public int checkPrinterStatus() {
        int Ret = 0;
        switch (Ret) {
            case -4:
                Ret = 247;
                break;
            case -3:
                Ret = 225;
                break;
            case -2:
                Ret = 243;
                break;
            case -1:
                Ret = 240;
                break;
            case 0:
                Ret = 0;
                break;
            case -256:
                Ret = 242;
                break;
            case -257:
                Ret = 251;
                break;
            default:
                Ret = -1;
        }
        return Ret;
    }
}
