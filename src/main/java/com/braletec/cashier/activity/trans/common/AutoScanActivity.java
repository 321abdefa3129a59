/*
 * Scans a code as soon as the activity opens and returns the text to the caller as a TextMsgBean
 * under the extra key "TEXTMSGBEAN". onCreate starts the camera path, startScan1, while startScan
 * drives scanner 0 from DeviceHelper and maps that scanner's callbacks the same way. Every
 * callback on both paths finishes the activity, so the result code alone does not mark success. A
 * timeout finishes with RESULT_OK but no bean, and a cancel finishes with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.TextMsgBean;
import com.braletec.cashier.device.CameraScanner;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.zxing.listener.ScanerCallBack;
import com.braletec.utils.LoggerUtils;
import com.zacloud.deviceservice.aidl.ScannerListener;

public class AutoScanActivity extends TransBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The scan starts straight away, so the activity takes no input of its own; the result
        // arrives later through a callback, which finishes the activity.
        startScan1();
    }

    private void startScan() {
        try {
            LoggerUtils.d("scanner startScan");
            // Asks scanner 0 to scan with a limit of 60L. A RemoteException or
            // DeviceSecurityException from this call ends the activity with RESULT_CANCELED before
            // any callback runs.
            DeviceHelper.getScanner(0).startScan(60L, new ScannerListener.Stub() {
                @Override
                public void onSuccess(String content) throws RemoteException {
                    LoggerUtils.d("scanner onSuccess: "+content);
                    TextMsgBean textMsgBean=new TextMsgBean();
                    textMsgBean.setContent(content);
                    Intent intent=new Intent();
                    intent.putExtra("TEXTMSGBEAN",textMsgBean);
                    // Only the extras bundle is passed on, so the caller reads the bean back with
                    // the key "TEXTMSGBEAN"; putExtra accepts TextMsgBean only because it is
                    // Serializable or Parcelable.
                    finish(RESULT_OK,intent.getExtras());
                }

                @Override
                public void onError(int errCode, String msg) throws RemoteException {
                    LoggerUtils.d("scanner onError："+msg);
                    // An error also finishes with RESULT_OK and no bean, so the caller can tell it
                    // from a success only by the missing extra.
                    finish(RESULT_OK);
                }

                @Override
                public void onTimeout() throws RemoteException {
                    LoggerUtils.d("scanner timeout");
                    finish(RESULT_OK);
                }

                @Override
                public void onCancel() throws RemoteException {
                    LoggerUtils.d("scanner onCancel :");
                    finish(RESULT_CANCELED);
                }
            });

        } catch (RemoteException e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
            finish(RESULT_CANCELED);
        }
    }

    private void startScan1(){
        CameraScanner scanner=new CameraScanner();
        // CameraScanner gets this activity as its context. Its callbacks match the device
        // scanner's, except that it has no error case.
        scanner.startScan(this, new ScanerCallBack() {
            @Override
            public void onTimeout() {
                LoggerUtils.d("scanner timeout");
                finish(RESULT_OK);
            }

            @Override
            public void onResult(String text) {
                LoggerUtils.d("scanner onSuccess: "+text);
                TextMsgBean textMsgBean=new TextMsgBean();
                textMsgBean.setContent(text);
                Intent intent=new Intent();
                intent.putExtra("TEXTMSGBEAN",textMsgBean);
                finish(RESULT_OK,intent.getExtras());
            }

            @Override
            public void onCancel() {
                LoggerUtils.d("scanner onCancel :");
                finish(RESULT_CANCELED);
            }
        });
    }

    @Override
    protected void onDestroy() {
        LoggerUtils.d("autoscan onDestroy");
        super.onDestroy();
    }

    /**
     * No transaction steps are added, because the activity only returns a scan result.
     */
    @Override
    protected void addTxnSteps() {

    }
}
