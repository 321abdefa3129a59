package com.braletec.utils.okhttp;

import java.util.Map;

import okhttp3.Response;

/**
 * okhttp 请求入口
 */
public class OkhttpUtil {
    public static final int TIMEOUT = 60;

    /**
     * 同步 POST 表单
     */
    public static Response okHttpPostSyn(String url, Map<String, String> params, Map<String, String> headers) {
        return new RequestUtil("POST", url, params, headers, TIMEOUT, null).execute();
    }

    /**
     * 异步 POST json
     */
    public static void okHttpPostJson(String url, String json, CallBackUtil callBack) {
        new RequestUtil("POST", url, RequestUtil.jsonBody(json), null, TIMEOUT, callBack).enqueue();
    }
}
