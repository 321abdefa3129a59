package com.braletec.utils.okhttp;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 异步请求回调：onParseResponse 在网络线程解析，onResponse / onFailure 在主线程
 */
public abstract class CallBackUtil<T> {

    public abstract T onParseResponse(Call call, Response response);

    public abstract void onFailure(Call call, Exception e);

    public abstract void onResponse(T response);
}
