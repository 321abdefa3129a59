package com.braletec.cashier.activity.trans.precard;

import com.braletec.cashier.activity.trans.common.CommunicateActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.NetWorkUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.zenranor.jatools.security.MD5Util;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 储值卡平台通讯页
 * 与 CommunicateActivity 同一画面和流程，报文为 json：
 * 将 CommBean 的发送数据（json 字符串）POST 到 CommBean 的 url，应答的 json 字符串放入接收数据。
 */
public class PreCommunicateActivity extends CommunicateActivity {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private Call call;

    /**
     * 报文签名：MD5(posId + data)，小写十六进制
     *
     * @param posId      终端号
     * @param base64Data Base64 编码后的业务数据
     */
    public static String getSign(String posId, String base64Data) {
        return MD5Util.getMD5Str((posId == null ? "" : posId) + (base64Data == null ? "" : base64Data));
    }

    @Override
    protected boolean commSendAndRecv(CommBean cb) {
        if (!NetWorkUtils.isNetWorkConnected(mContext)) {
            LoggerUtils.i("网络不可用，请检查网络！");
            ToastUtils.toastOnUiThread(PreCommunicateActivity.this, "网络不可用，请检查网络！");
            return false;
        }

        if (timer == 0 || mContext == null) {
            LoggerUtils.d("commSendAndRecv timeout!");
            return false;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_comm_message.setText("数据发送中");
            }
        });

        LoggerUtils.i("url：" + cb.getUrl());
        LoggerUtils.i("发送json数据：" + cb.getSendData());

        int timeOut = cb.getTimeOut() > 0 ? cb.getTimeOut() : 30;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeOut, TimeUnit.SECONDS)
                .readTimeout(timeOut, TimeUnit.SECONDS)
                .writeTimeout(timeOut, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(cb.getUrl())
                .addHeader("Accept", "application/json")
                .post(RequestBody.create(JSON, cb.getSendData() == null ? "" : cb.getSendData()))
                .build();

        Response response;
        try {
            call = client.newCall(request);
            response = call.execute();
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(PreCommunicateActivity.this, "连接失败");
            cb.setReason(CommBean.CommunicationFailReason.CONNECT_FAIL);
            return false;
        }

        try {
            if (response.code() != 200) {
                ToastUtils.toastOnUiThread(PreCommunicateActivity.this, response.code() + " " + response.message());
                cb.setReason(CommBean.CommunicationFailReason.CONNECT_FAIL);
                return false;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_comm_message.setText("数据接收中");
                }
            });

            String recv = response.body() == null ? null : response.body().string();
            LoggerUtils.i("接收json数据：" + recv);
            if (recv == null || recv.length() == 0) {
                LoggerUtils.i("数据接收为空...");
                cb.setRecvData("");
                cb.setReason(CommBean.CommunicationFailReason.RECEIVE_FAIL);
                return false;
            }
            cb.setRecvData(recv);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.toastOnUiThread(PreCommunicateActivity.this, "数据接收失败");
            cb.setRecvData("");
            cb.setReason(CommBean.CommunicationFailReason.RECEIVE_FAIL);
            return false;
        } finally {
            response.close();
        }
    }

    @Override
    protected void onDestroy() {
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }
}
