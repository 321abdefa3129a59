/*
 * Sends a JSON-serialized AuthRequest by HTTP POST and hands the parsed AuthResponse to a
 * caller-supplied callback on the calling thread. On each call, the endpoint is picked by reading
 * a marker file from external storage. Each call opens its own connection and tears it down in a
 * finally block, so the singleton keeps no per-request state. A non-200 status is reported as an
 * A0 response and an IOException as an A1 response, both through the same callback, not thrown.
 */
package com.evretec.smartposapi.remoteauth;

import com.evretec.utils.FileUtils;
import com.evretec.utils.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteAuthClient {

    /**
     * Used only when the marker file read in downloadAuthFile holds exactly "true"; in every other
     * case PRODUCT_URL is used.
     */
    private static final String TEST_URL = "http://203.0.113.55:8081/library/trans";
    private static final String PRODUCT_URL = "http://auth.example/library/trans";

    public interface ResponseCallback {
        void onResult(AuthResponse result);
    }

    /**
     * Created lazily under the class lock in getInstance and never replaced afterwards.
     */
    private static RemoteAuthClient instance;

    private RemoteAuthClient() {}

    public static synchronized RemoteAuthClient getInstance() {
        if (instance == null) {
            instance = new RemoteAuthClient();
        }
        return instance;
    }

    /**
     * Blocks on network I/O for up to the connect and read timeouts, then calls callback.onResult
     * once on each handled path, including the early return for a non-200 status.
     */
    public void downloadAuthFile(AuthRequest request, ResponseCallback callback) {
        HttpURLConnection connection = null;
        OutputStream output = null;
        BufferedReader reader = null;
        try {
            // 存在内容为 "true" 的标记文件时使用测试地址
            String jsonTest = FileUtils.readFile2String("/sdcard/downloadTest.tt", "UTF-8");
            URL url;
            // The match is exact and case-sensitive, so a file holding "true" followed by a
            // newline selects the product URL.
            if (jsonTest != null && "true".equals(jsonTest)) {
                Log.d("downloadAuthFile", "test url");
                url = new URL(TEST_URL);
            } else {
                Log.d("downloadAuthFile", "product url");
                url = new URL(PRODUCT_URL);
            }

            // 建立连接
            connection = (HttpURLConnection) url.openConnection();

            //设置连接属性
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            connection.setRequestMethod("POST");
            // Both timeouts are in milliseconds; a timeout surfaces as an IOException and ends in
            // the A1 response.
            connection.setConnectTimeout(30000); //连接超时为30秒
            connection.setReadTimeout(30000); //读取超时为30秒
            connection.setDoInput(true);
            // setDoOutput(true) is required before getOutputStream can be used to write the
            // request body.
            connection.setDoOutput(true);

            // 建立实际的连接
            connection.connect();

            // 发送请求
            output = connection.getOutputStream();
            String requestJson = request.toJson();
            Log.d("downloadAuthFile", "requestJson =" + requestJson);
            // getBytes() with no argument encodes with the platform default charset.
            output.write(requestJson.getBytes());

            // 读取响应
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                AuthResponse response = AuthResponse.create("A0", "网络请求失败:" + connection.getResponseCode());
                callback.onResult(response);
                return;
            }

            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String receivedJson = readResponse(reader);
            Log.d("downloadAuthFile", "receivedJson =" + receivedJson);

            // 处理响应数据
            AuthResponse response = AuthResponse.fromJson(receivedJson);
            callback.onResult(response);

        } catch (IOException e) {
            e.printStackTrace();
            // Also covers a malformed URL and connect or read timeouts, since these are
            // IOException subclasses.
            callback.onResult(AuthResponse.create("A1", "网络请求IO异常"));
        } finally {
            try {
                if (output != null) output.close();
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // disconnect sits outside the inner try, so it runs even if closing a stream throws.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Joins lines with no separator, so a body "{\"a\":1,\n\"b\":2}" becomes "{\"a\":1,\"b\":2}";
     * for JSON this only removes line breaks between tokens.
     */
    private static String readResponse(BufferedReader reader) throws IOException {
        StringBuilder response = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            response.append(line);
        }
        return response.toString();
    }
}
