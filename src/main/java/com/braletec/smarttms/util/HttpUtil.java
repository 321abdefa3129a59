package com.braletec.smarttms.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.braletec.smarttms.SmartTmsMenu;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * TMS 服务器通讯
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final int TIMEOUT_MS = 30 * 1000;

    /**
     * 通讯过程回调，在主线程执行
     */
    public interface IResult {
        /**
         * @param msgType SmartTmsMenu.MsgType.COMM_CONNECT / COMM_SEND / COMM_RECV
         */
        void showmsg(int msgType);

        void ok();

        void fail();
    }

    /**
     * 以表单方式 POST 参数（阻塞调用，勿在主线程调用）
     *
     * @return 应答内容，失败返回 null
     */
    public static String TMSpost(String url, Map<String, String> params, final IResult result) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        HttpURLConnection conn = null;
        try {
            notify(mainHandler, result, SmartTmsMenu.MsgType.COMM_CONNECT);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            conn.connect();

            notify(mainHandler, result, SmartTmsMenu.MsgType.COMM_SEND);
            OutputStream os = conn.getOutputStream();
            os.write(map2Url(params).getBytes("UTF-8"));
            os.flush();
            os.close();

            notify(mainHandler, result, SmartTmsMenu.MsgType.COMM_RECV);
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new Exception("response code " + code);
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            is.close();
            String body = out.toString("UTF-8");
            Log.d(TAG, "TMSpost " + url + " recv: " + body);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    result.ok();
                }
            });
            return body;
        } catch (Exception e) {
            Log.e(TAG, "TMSpost " + url + " failed: " + e.getMessage());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    result.fail();
                }
            });
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void notify(Handler mainHandler, final IResult result, final int msgType) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result.showmsg(msgType);
            }
        });
    }

    /**
     * 参数拼成 k1=v1&k2=v2（值按 UTF-8 URL 编码）
     */
    public static String map2Url(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            try {
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sb.append(entry.getKey()).append("=").append(value);
        }
        return sb.toString();
    }
}
