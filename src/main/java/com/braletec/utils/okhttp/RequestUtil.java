package com.braletec.utils.okhttp;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 一次 http 请求：POST 表单或 json，同步 execute() 或异步 enqueue()
 */
public class RequestUtil {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client;
    private final Request request;
    private final CallBackUtil callBack;
    private Call call;

    public RequestUtil(String method, String url, Map<String, String> params, Map<String, String> headers,
                       int timeoutSec, CallBackUtil callBack) {
        this(method, url, formBody(params), headers, timeoutSec, callBack);
    }

    RequestUtil(String method, String url, RequestBody body, Map<String, String> headers,
                int timeoutSec, CallBackUtil callBack) {
        this.callBack = callBack;
        client = new OkHttpClient.Builder()
                .connectTimeout(timeoutSec, TimeUnit.SECONDS)
                .readTimeout(timeoutSec, TimeUnit.SECONDS)
                .writeTimeout(timeoutSec, TimeUnit.SECONDS)
                .build();
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                builder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        builder.method(method, "GET".equals(method) ? null : body);
        request = builder.build();
    }

    static RequestBody formBody(Map<String, String> params) {
        FormBody.Builder form = new FormBody.Builder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            }
        }
        return form.build();
    }

    static RequestBody jsonBody(String json) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
    }

    /**
     * 同步请求，连接失败时抛出 UncheckedIOException
     */
    public Response execute() {
        call = client.newCall(request);
        try {
            return call.execute();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void enqueue() {
        call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onFailure(call, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final Object result = callBack.onParseResponse(call, response);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onResponse(result);
                    }
                });
            }
        });
    }

    public void close() {
        if (call != null) {
            call.cancel();
        }
    }
}
