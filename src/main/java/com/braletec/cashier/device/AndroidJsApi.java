/*
 * Lets JavaScript in a WebView read a card, test a server connection, compute a MAC, read the
 * serial number, scan a barcode and print a receipt. Each callable method takes a callBackId and
 * reports back by loading javascript:handleSuccess(...) into the same WebView, always through
 * webView.post. The connect, MAC and print paths prefix failures with "01". Card, scan and
 * serial-number failures instead call handleSuccess() with no arguments. Printing turns the page's
 * JSON into a PrinterBean and replays it item by item on a worker thread into a Printer.
 */
package com.braletec.cashier.device;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.bean.PrinterBean;
import com.braletec.cashier.device.abcpos.AbcPrinterImpl;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.interfaces.PrintListener;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.zxing.listener.ScanerCallBack;
import com.braletec.utils.LoggerUtils;
import com.zacloud.deviceservice.aidl.CheckCardListener;
import com.zenranor.jatools.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AndroidJsApi {
    private WebView webView;
    private Activity activity;

    public AndroidJsApi(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // 转义后放入 JavaScript 单引号字符串
    private static String escapeJs(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    // 把结果交给页面的 handleSuccess（无结果时不带参数）
    private void answer(final String callBackId, final String value) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (value != null)
                    webView.loadUrl("javascript:handleSuccess('" + callBackId + "','" + escapeJs(value) + "')");
                else
                    webView.loadUrl("javascript:handleSuccess()");
            }
        });
    }

    // 刷卡（磁条卡，30秒超时），返回卡号
    @JavascriptInterface
    public void getCardNo(final String callBackId) {
        LoggerUtils.d("getCardNo");
        // Only the magnetic stripe reader is enabled, so IC and contactless cards are not accepted
        // by this check.
        Bundle bundle = new Bundle();
        bundle.putBoolean("supportMagCard", true);
        bundle.putBoolean("supportICCard", false);
        bundle.putBoolean("supportRFCard", false);
        try {
            // A swipe answers with the PAN from the track bundle. Timeout, a reader error and
            // exceptions from starting the check answer null. The power-up and activation
            // callbacks send no answer.
            DeviceHelper.getPBOC().checkCard(bundle, 30, new CheckCardListener.Stub() {
                @Override
                public void onCardSwiped(Bundle track) throws RemoteException {
                    answer(callBackId, track.getString("PAN"));
                }

                @Override
                public void onCardPowerUp() throws RemoteException {
                }

                @Override
                public void onCardActivate() throws RemoteException {
                }

                @Override
                public void onTimeout() throws RemoteException {
                    answer(callBackId, null);
                }

                @Override
                public void onError(int error, String message) throws RemoteException {
                    answer(callBackId, null);
                }
            });
        } catch (RemoteException | DeviceSecurityException e) {
            e.printStackTrace();
            answer(callBackId, null);
        }
    }

    // 连接服务器 host（"地址:端口"），返回 "00" 成功，"01"+原因 失败
    @JavascriptInterface
    public void connectServer(final String host, final String callBackId) {
        LoggerUtils.d("connectServer:" + host);
        // Runs on its own thread because connect can block for up to 10000 ms. The socket is
        // closed right after a successful connect, so this only tests reachability.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = new Socket()) {
                    // Splits at the last colon: "a:b:9000" gives host "a:b" and port 9000. With no
                    // colon, lastIndexOf returns -1 and substring throws. That case, a non-numeric
                    // port and a refused or timed-out connection all answer "01" plus the
                    // exception message.
                    int colon = host.lastIndexOf(':');
                    socket.connect(new InetSocketAddress(host.substring(0, colon),
                            Integer.parseInt(host.substring(colon + 1))), 10000);
                    answer(callBackId, "00");
                } catch (Exception e) {
                    answer(callBackId, "01" + e.getMessage());
                }
            }
        }).start();
    }

    // 用MAC密钥计算数据的MAC（8字节异或后加密），返回十六进制，失败返回 "01"+原因
    @JavascriptInterface
    public void calMAC(String data, final String callBackId) {
        LoggerUtils.d("calMAC:" + data);
        // Folds the input into one 8-byte block by XORing byte i into mac[i & 7], that is i mod 8.
        // For 10 bytes, mac[0] holds byte 0 XOR byte 8, mac[1] holds byte 1 XOR byte 9, and the
        // other six hold single bytes. getBytes uses the platform default charset.
        byte[] mac = new byte[8];
        byte[] source = data.getBytes();
        for (int i = 0; i < source.length; i++) {
            mac[i & 0x7] ^= source[i];
        }
        String value;
        try {
            // The key slot comes from the mkeyIndex parameter. A null result is reported as "01"
            // plus the pinpad's last error. All of this runs on the calling thread before answer
            // posts the value.
            byte[] result = DeviceHelper.getPinpad().calcMAC(ParamsUtil.getInt(AppParam.System.mkeyIndex), mac);
            value = result != null ? Utils.bcd2Asc(result) : "01" + DeviceHelper.getPinpad().getLastError();
        } catch (RemoteException | DeviceSecurityException e) {
            value = "01" + e.getMessage();
        }
        answer(callBackId, value);
    }

    @JavascriptInterface
    public void getSerialNo(final String callBackId) {
        LoggerUtils.d("getSerialNo");
        // Either exception leaves serialNoTmp null, which sends handleSuccess() with no arguments.
        // The serial number is inserted without escapeJs.
        String serialNoTmp = null;
        try {
            serialNoTmp = DeviceHelper.getDeviceInfo().getSerialNo();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
        }
        final String serialNoTmp1 = serialNoTmp;
        webView.post(new Runnable() {
            @Override
            public void run() {
                if(serialNoTmp1 != null)
                    webView.loadUrl("javascript:handleSuccess('" + callBackId + "','" + serialNoTmp1 + "')");
                else
                    webView.loadUrl("javascript:handleSuccess()");
            }
        });
    }

    @JavascriptInterface
    public void getScanner(final String callBackId) {
        LoggerUtils.d("getScanner");
        // Creates a new CameraScanner with its default character set on each call. A result is
        // escaped and sent with the callBackId. Timeout, cancel and a null result call
        // handleSuccess() without it.
        CameraScanner scanner = new CameraScanner();
        scanner.startScan(activity, new ScanerCallBack() {

            @Override
            public void onTimeout() {
                LoggerUtils.d("scanner timeout");
                webView.post(new Runnable() {

                    @Override
                    public void run() {
                        webView.loadUrl("javascript:handleSuccess()");
                    }
                });
            }

            @Override
            public void onResult(final String res) {
                LoggerUtils.d("scanner onSuccess: " + res);
                webView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (res != null)
                            webView.loadUrl("javascript:handleSuccess('" + callBackId + "','" + escapeJs(res) + "')");
                        else
                            webView.loadUrl("javascript:handleSuccess()");
                    }
                });
            }

            @Override
            public void onCancel() {
                LoggerUtils.d("scanner onCancel :");
                webView.post(new Runnable() {

                    @Override
                    public void run() {
                        webView.loadUrl("javascript:handleSuccess()");
                    }
                });
            }
        });
    }

    @JavascriptInterface
    public void print(String data, final String callBackId) {
        LoggerUtils.d("print:" + data);
        PrinterBean bean = new PrinterBean();
        // These defaults hold when the page sends no printNum; printJsonData does not read the
        // print type.
        bean.setPrintNum(1);
        bean.setPrintType(9);
        try {
            // A JSON object supplies printNum and printData, the latter a JSON array string of
            // items. Anything else throws here and is printed as text instead, including a bare
            // JSON array.
            JSONObject object = new JSONObject(data);
            if (object.has("printNum"))
                bean.setPrintNum(object.getInt("printNum"));
            if (object.has("printData"))
                bean.setJsonData(object.getString("printData"));
        } catch (JSONException e) {
            // 非 JSON 数据按单行文本打印
            try {
                // Wraps the raw string as one text item (type 0, font 1, align 0) so it prints as
                // a single line, once.
                JSONArray array = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("type",0);
                object.put("font",1);
                object.put("align",0);
                object.put("value",data);
                array.put(object);
                LoggerUtils.d("printData:" + array.toString());
                bean.setPrintNum(1);
                bean.setJsonData(array.toString());
            } catch (JSONException je) {
                je.printStackTrace();
                LoggerUtils.d("printData:" + je.getMessage());
            }
        }
        // Completion answers "00printfinish"; an error answers "01" plus the escaped error text.
        printJsonData(bean, new PrintListener() {
            @Override
            public void onPrintFinish() {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl("javascript:handleSuccess('" + callBackId + "','00printfinish')");
                    }
                });
            }

            @Override
            public void onPrintError(int errorCode, final String errorInfo) {
                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        String s1 = "01" + errorInfo;
                        webView.loadUrl("javascript:handleSuccess('" + callBackId + "','" + escapeJs(s1) + "')");
                    }
                });
            }

        });
    }

    public void printJsonData(final PrinterBean printerBean, final PrintListener listener) {
        // Only firmPosType 0, 1 or 2 can print. Any other value reports error -1 at once on the
        // calling thread, before a printer is obtained.
        if (ParamsUtil.getInt(AppParam.System.firmPosType) != 0 && ParamsUtil.getInt(AppParam.System.firmPosType) != 1 && ParamsUtil.getInt(AppParam.System.firmPosType) != 2) {
            listener.onPrintError(-1, "unsupported device type");
            return;
        }
        // The listener is passed to the printer instance, which is then filled on a worker thread
        // so JSON parsing and image file reads stay off the calling thread.
        final Printer printer = AbcPrinterImpl.getInstance(listener);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int printNum = printerBean.getPrintNum();
                    // 打印次数
                    for (int i = 0; i < printNum; i++) {
                        JSONArray jsonArray = new JSONArray(printerBean.getJsonData());
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(j);
                            // Items with no type, or with a type other than 0 to 3, are skipped
                            // without error.
                            if (jsonObject.has("type")) {
                                switch (jsonObject.getInt("type")) {
                                    case 0:// 文本
                                        // An out-of-range font or align falls back to 1 or 0. Text
                                        // goes through the addLineText overload that prints bold,
                                        // with value as the text and no format arguments.
                                        int font = 1;
                                        if (jsonObject.has("font")) {
                                            font = jsonObject.getInt("font");
                                            if (font < 0 || font > 2)
                                                font = 1;
                                        }
                                        int align = 0;
                                        if (jsonObject.has("align")) {
                                            align = jsonObject.getInt("align");
                                            if (align < 0 || align > 2)
                                                align = 0;
                                        }
                                        if (jsonObject.has("value")) {
                                            String value = jsonObject.getString("value");
                                            printer.addLineText(font, align, value);
                                        }
                                        break;
                                    case 1:// 条形码
                                        if (jsonObject.has("value")) {
                                            String value = jsonObject.getString("value");
                                            printer.addBarCode(value);
                                        }
                                        break;
                                    case 2:// 二维码
                                        if (jsonObject.has("value")) {
                                            String value = jsonObject.getString("value");
                                            printer.addQrCode(value);
                                        }
                                        break;
                                    case 3:// 图片
                                        // An offset outside 0 to 384 becomes 0, a width outside 0
                                        // to 384 becomes 384, and a height of 0 or less becomes
                                        // 100. For example, width 500 and height -1 print at 384
                                        // by 100.
                                        int offPrinterBmpWidth = 0;
                                        if (jsonObject.has("offset")) {
                                            offPrinterBmpWidth = jsonObject.getInt("offset");
                                            if (offPrinterBmpWidth < 0
                                                    || offPrinterBmpWidth > 384)
                                                offPrinterBmpWidth = 0;
                                        }
                                        int newPrinterBmpWidth = 384;
                                        if (jsonObject.has("width")) {
                                            newPrinterBmpWidth = jsonObject
                                                    .getInt("width");
                                            if (newPrinterBmpWidth < 0
                                                    || newPrinterBmpWidth > 384) {
                                                newPrinterBmpWidth = 384;
                                            }
                                        }
                                        int newPrinterBmpHeight = 100;
                                        if (jsonObject.has("height")) {
                                            newPrinterBmpHeight = jsonObject
                                                    .getInt("height");
                                            if (newPrinterBmpHeight <= 0) {
                                                newPrinterBmpHeight = 100;
                                            }
                                        }
                                        if (jsonObject.has("path")) {
                                            String filePath = jsonObject
                                                    .getString("path");
                                            try {
                                                // 读取图片文件
                                                File photo = new File(filePath);
                                                // A missing file skips the image, and any read error
                                                // is swallowed, so a bad image never stops the rest
                                                // of the receipt.
                                                if (photo.exists()) {
                                                    InputStream in = new FileInputStream(
                                                            photo);
                                                    byte[] buffer = new byte[in
                                                            .available()];
                                                    in.read(buffer);
                                                    in.close();
                                                    printer.addImage(
                                                            buffer,
                                                            offPrinterBmpWidth,
                                                            newPrinterBmpWidth,
                                                            newPrinterBmpHeight);
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        printer.feedLine(2);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onPrintError(-1, e.getMessage());
                    return;
                }
                printer.startPrint();
            }
        }).start();
    }
}
