/*
 * Drives card PIN entry on the hardware pinpad during a PBOC card transaction and returns the
 * PassWordBean, updated with the PIN result, under the PASSWORDBEAN key. onCreate reads the bean
 * and restores whether entry was already started. It then shows the online or offline prompt, the
 * card number and an optional amount, gets the shared PbocController and starts pinpad entry once.
 * The pinpad reports through PinInputListener callbacks. Confirm passes the PIN block to the PBOC
 * flow when that flow is waiting for one, records the result in the bean and finishes through
 * inputPinFinish. Error and cancel finish with RESULT_CANCELED.
 */
package com.braletec.cashier.activity.trans.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.device.pboc.PbocController;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FormatUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.zacloud.deviceservice.aidl.PinInputListener;

/**
 * 输入密码控制页面
 */
public class InputPinActivity extends TransBaseActivity {
    private LinearLayout ll_pin_pan;
    private LinearLayout ll_pin_amt;
    private TextView tv_pin_tip;
    private TextView tv_pin_pan;
    private TextView tv_pin_amt;
    private Button bu_pin_ok;

    private PassWordBean passWordBean;
    private PbocController pbocController;
    /**
     * This flag is set before pinpad entry starts and is kept across recreation, so a rebuilt
     * activity does not open a second pinpad session.
     */
    private boolean hasExcuteInputPin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_input_pin);
        // 接收参数
        passWordBean = (PassWordBean) getIntent().getSerializableExtra("PASSWORDBEAN");
        if (passWordBean == null) {
            this.finish(Activity.RESULT_CANCELED);
            return;
        }
        Log.i(TAG, "inputPinActivity savedInstanceState=" + savedInstanceState);
        if (savedInstanceState != null) {
            Log.i(TAG, "InputPinActivity savedInstanceState != null");
            // The saved value replaces the field default only when state was actually saved.
            hasExcuteInputPin = savedInstanceState.getBoolean("hasExcuteInputPin", hasExcuteInputPin);
        }

        initViews();
        initData();
        initListener();
        Log.i(TAG, "InputPinActivity hasExcuteInputPin:" + hasExcuteInputPin);

        // 重建界面时不重复启动密码输入
        if (!hasExcuteInputPin && pbocController != null) {
            // This code is reached only when entry has not started yet and initData found a
            // controller. The controller check is needed because the finish call in initData does
            // not stop onCreate from running on. The flag is set before the call.
            hasExcuteInputPin = true;
            startInputPin(passWordBean.isOnline(), passWordBean.getPan());
        }

    }

    private void initViews() {
        View title_bar = findViewById(R.id.title_bar);
        TextView tv_title = (TextView) title_bar.findViewById(R.id.tv_title);
        tv_title.setText(passWordBean.getTitle());
        title_bar.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputPinActivity.this.onBackPressed();
            }
        });

        ll_pin_pan = (LinearLayout) findViewById(R.id.ll_pin_pan);
        ll_pin_amt = (LinearLayout) findViewById(R.id.ll_pin_amt);
        tv_pin_tip = (TextView) findViewById(R.id.tv_pin_tip);
        tv_pin_pan = (TextView) findViewById(R.id.tv_pin_pan);
        tv_pin_amt = (TextView) findViewById(R.id.tv_pin_amt);
        bu_pin_ok = (Button) findViewById(R.id.bu_pin_ok);
    }

    private void initData() {
        // The same isOnline value chooses this prompt and is passed to the pinpad as the online
        // flag.
        if (!passWordBean.isOnline()) {
            tv_pin_tip.setText("请输入脱机密码");
        } else {
            tv_pin_tip.setText("请输入联机密码");
        }
        tv_pin_pan.setText(passWordBean.getPan());
        // The amount row is hidden when the bean carries no amount.
        if(!StringUtils.isEmpty(passWordBean.getAmount())) {
            ll_pin_amt.setVisibility(View.VISIBLE);
            tv_pin_amt.setText( FormatUtils.formatAmount( passWordBean.getAmount()));
        }else {
            ll_pin_amt.setVisibility(View.GONE);
        }
        pbocController = PbocController.getInstance();
        if (pbocController == null) {
            ToastUtils.show(this, "PBOC流程未初始化");
            finish(Activity.RESULT_CANCELED);
            return;
        }
    }

    private void initListener() {
        // This button returns the bean as it stands, without waiting for a pinpad result.
        bu_pin_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("PASSWORDBEAN", passWordBean);
                InputPinActivity.this.finish(Activity.RESULT_OK, intent.getExtras());

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the started flag so that onCreate after recreation skips startInputPin.
        outState.putBoolean("hasExcuteInputPin", hasExcuteInputPin);
        super.onSaveInstanceState(outState);
    }

    /**
     * 启动密码输入硬件模块
     * <p>
     * timeout:输入密码的等待时间（秒）
     * pinLimit:限制输入密码的长度，有4，5，6三个
     * <p>
     * panBlock:卡号pan的后16位
     */
    private void startInputPin(boolean isOnline, String pan) {
        Log.d(TAG, "startInputPin isonline:" + isOnline);

        Bundle param = new Bundle();
        param.putBoolean("isOnline", isOnline);
        // 交易的卡号pan，用于生成pinBlock
        if (pan.length() < 16) {
            // Short numbers are prefixed with zeros so that a last-16 substring always exists,
            // e.g. "123456789" yields "0000000123456789". Longer numbers keep only their last 16
            // characters, which hexStringToBytes turns into 8 bytes.
            pan = "0000000000000000" + pan;
        }
        param.putByteArray("panBlock", BytesUtils.hexStringToBytes(pan.substring(pan.length() - 16)));
        LoggerUtils.d("panBlock set");
        param.putByteArray("pinLimit", new byte[]{0x00, 0x04, 0x05, 0x06});
        param.putInt("timeout", 60);
        try {
            // The key index comes from the mkeyIndex system parameter. A RemoteException or
            // DeviceSecurityException while starting closes the screen cancelled.
            DeviceHelper.getPinpad().startPinInput(ParamsUtil.getInt(AppParam.System.mkeyIndex), param, new PinInputListener.Stub() {
                @Override
                public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                    // Wraps binder dispatch so that an exception thrown inside a callback is
                    // logged and reported as false, instead of propagating out of onTransact.
                    boolean ret = false;
                    try {
                        ret = super.onTransact(code, data, reply, flags);
                        LoggerUtils.d("onTransact ret = " + ret);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return ret;
                }

                /**
                 * 用户输入密码时，在屏幕上提示密码过程
                 * @param len 输入密码的长度
                 */
                @Override
                public void onInput(int len, int key) throws RemoteException {
                    Log.d(TAG, "onInput len:" + len + ", key:" + key);
                }

                /**
                 * 如果输入密码过程中出现错误
                 */
                @Override
                public void onError(int errorCode) throws RemoteException {
                    Log.d(TAG, "startInputPin is on error");
                    try {
                        // These callbacks run on a binder thread, so toasts go through
                        // toastOnUiThread. The pinpad's last error is shown, or a fixed message if
                        // reading it fails.
                        ToastUtils.toastOnUiThread(InputPinActivity.this, DeviceHelper.getPinpad().getLastError());
                    } catch (Exception e) {
                        ToastUtils.toastOnUiThread(InputPinActivity.this, "输PIN错误");
                    }
                    InputPinActivity.this.finish(RESULT_CANCELED);
                }

                /**
                 * 密码输入完成
                 * @param pinBlock 密码密文
                 * @param isNonePin 是否是空密码（false：非空密码，true：空密码）
                 */
                @Override
                public void onConfirm(byte[] pinBlock, boolean isNonePin) throws RemoteException {
                    Log.d(TAG, "onConfirm, isNonePin=" + isNonePin);
                    // The pinpad session is stopped first. The PIN reaches the PBOC flow only if
                    // that flow is at the RequestInputPIN step; otherwise only the bean is
                    // updated.
                    stopPinInput();
                    Log.d(TAG, "onConfirm getPbocStep = " + pbocController.getPbocStep());
                    if (pbocController.getPbocStep() == PbocController.PBOCStep.RequestInputPIN) {
                        Log.d(TAG, "onConfirm importPin");

                        if (pinBlock != null) {
                            // The pinBlock bytes are read as hex text and converted back to raw
                            // bytes for import, and a null block imports null.
                            pbocController.importPin(1, BytesUtils.hexStringToBytes(new String(pinBlock)));
                        } else {
                            pbocController.importPin(1, null);
                        }
                    }
                    try {
                        passWordBean.setNonePin(isNonePin);
                        // Only the third character of mod changes, e.g. "051" becomes "052" for an
                        // empty PIN. A mod shorter than two characters throws here and is only
                        // logged, and inputPinFinish still runs afterwards.
                        if (isNonePin) {
                            //	空密码，消费方式第3位置为2
                            String mod = passWordBean.getMod().substring(0, 2) + "2";
                            passWordBean.setMod(mod);
                        } else {
                            //	非空密码，消费方式第3位置为1
                            String mod = passWordBean.getMod().substring(0, 2) + "1";
                            passWordBean.setMod(mod);
                            // The PIN is stored as the text form of the pinBlock bytes, the same
                            // text that was converted for importPin above.
                            passWordBean.setPin(new String(pinBlock));
                            Log.d(TAG, "onConfirm, pin set");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    InputPinActivity.this.inputPinFinish();
                }

                /**
                 * 用户中断密码输入过程
                 */
                @Override
                public void onCancel() throws RemoteException {
                    Log.d(TAG, "startInputPin is oncancel");
                    //取消输入密码硬件服务
                    stopPinInput();
                    // Cancel also stops the pinpad session before closing with RESULT_CANCELED.
                    InputPinActivity.this.finish(RESULT_CANCELED);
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

    /**
     * Failures are only logged, so callers go on regardless of whether the pinpad session really
     * stopped.
     */
    private void stopPinInput() {
        try {
            DeviceHelper.getPinpad().stopPinInput();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
        }
    }

    private void inputPinFinish() {
        Log.d(TAG, "startInputPin is onconfirm ok");
        String mod = passWordBean.getMod();
        // For mod prefixes 05 and 07, the result waits on a worker thread for the PBOC flow to
        // produce field 55. Other modes return immediately.
        if (mod.substring(0, 2).equals("05") || mod.substring(0, 2).equals("07")) {
            // 等待55域数据生成后再返回，最多等待10次
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls at most 10 times, 200 ms apart, so the wait is about two seconds at
                    // most. The bean is returned with RESULT_OK whether or not field 55 appeared.
                    for (int i = 0; i < 10; i++) {
                        String field55 = PbocController.getInstance().getArqcField55();
                        LoggerUtils.d("getArqcField55:" + field55);
                        if (StringUtils.isEmpty(field55)) {
                            try {
                                Thread.sleep(200);
                            } catch (Exception e) {
                            }
                            continue;
                        }
                        break;
                    }
                    // finish goes back to the UI thread because the polling ran on a worker
                    // thread.
                    InputPinActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent();
                            intent.putExtra("PASSWORDBEAN", passWordBean);
                            InputPinActivity.this.finish(Activity.RESULT_OK, intent.getExtras());
                        }
                    });
                }
            }).start();
        } else {
            Intent intent = new Intent();
            intent.putExtra("PASSWORDBEAN", passWordBean);
            this.finish(Activity.RESULT_OK, intent.getExtras());
        }
    }

    @Override
    protected void addTxnSteps() {


    }

}
