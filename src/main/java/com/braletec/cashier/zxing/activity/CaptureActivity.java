package com.braletec.cashier.zxing.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;

import com.braletec.cashier.R;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.zxing.listener.ScanerCallBack;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.zacloud.deviceservice.aidl.IScanner;
import com.zacloud.deviceservice.aidl.ScannerListener;

/**
 * 扫码界面：通过设备服务的扫码器（摄像头）扫码，结果经 setCallBack 设置的 ScanerCallBack 返回。
 * 启动参数 "characterSet"：条码内容字符集（由 CameraScanner 传入）
 */
public class CaptureActivity extends Activity {
    /**
     * 扫码超时（秒）
     */
    private static final long SCAN_TIMEOUT = 60L;
    private static ScanerCallBack callBack;
    /**
     * 结果已回调，之后的扫码器事件忽略
     */
    private boolean isDone;

    public static void setCallBack(ScanerCallBack scanerCallBack) {
        callBack = scanerCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        findViewById(R.id.bt_capture_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        LoggerUtils.d("CaptureActivity characterSet=" + getIntent().getStringExtra("characterSet"));
        startScan();
    }

    private void startScan() {
        try {
            IScanner scanner = DeviceHelper.getScanner(0);
            if (scanner == null) {
                ToastUtils.show(this, "扫码服务未连接");
                onScanCancel();
                return;
            }
            scanner.startScan(SCAN_TIMEOUT, new ScannerListener.Stub() {
                @Override
                public void onSuccess(final String content) throws RemoteException {
                    LoggerUtils.d("CaptureActivity onSuccess: " + content);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onScanResult(content);
                        }
                    });
                }

                @Override
                public void onError(int errCode, final String msg) throws RemoteException {
                    LoggerUtils.d("CaptureActivity onError: " + errCode + ", " + msg);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(CaptureActivity.this, "扫码失败：" + msg);
                            onScanCancel();
                        }
                    });
                }

                @Override
                public void onTimeout() throws RemoteException {
                    LoggerUtils.d("CaptureActivity onTimeout");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onScanTimeout();
                        }
                    });
                }

                @Override
                public void onCancel() throws RemoteException {
                    LoggerUtils.d("CaptureActivity onCancel");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onScanCancel();
                        }
                    });
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
            ToastUtils.show(this, "扫码服务获取失败，请稍后重试");
            onScanCancel();
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            ToastUtils.show(this, "扫码服务获取失败，请稍后重试");
            onScanCancel();
        }
    }

    @Override
    public void onBackPressed() {
        stopScan();
        onScanCancel();
    }

    private void stopScan() {
        try {
            IScanner scanner = DeviceHelper.getScanner(0);
            if (scanner != null) {
                scanner.stopScan();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
        }
    }

    private void onScanResult(String content) {
        if (isDone) {
            return;
        }
        isDone = true;
        ScanerCallBack cb = takeCallBack();
        finish();
        if (cb != null) {
            cb.onResult(content);
        }
    }

    private void onScanTimeout() {
        if (isDone) {
            return;
        }
        isDone = true;
        ScanerCallBack cb = takeCallBack();
        finish();
        if (cb != null) {
            cb.onTimeout();
        }
    }

    private void onScanCancel() {
        if (isDone) {
            return;
        }
        isDone = true;
        ScanerCallBack cb = takeCallBack();
        finish();
        if (cb != null) {
            cb.onCancel();
        }
    }

    private static ScanerCallBack takeCallBack() {
        ScanerCallBack cb = callBack;
        callBack = null;
        return cb;
    }
}
