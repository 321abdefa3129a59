/*
 * Settings screen for a COM-POS service: it turns the service on or off, picks its driver mode,
 * chooses a paired Bluetooth device and asks the service to start, restart or stop. Every setting
 * is persisted through ParamsUtil, and updateView reads those stored values to show only the rows
 * that fit the current mode. Service requests go out as broadcasts built by sendToComPosServer.
 * initData snapshots the settings when the screen opens, and onDestroy compares that snapshot with
 * the stored values to decide whether to request a restart on exit.
 */
package com.braletec.cashier.activity.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.activity.trans.bmp.bmpc.BmpcRegisterActivity;
import com.braletec.cashier.utils.BlueToothUtils;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.ViewUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.util.ArrayList;
import java.util.Set;

public class SettingComPosActivity extends BaseActivity implements View.OnClickListener {
    private Switch sw_setting_iscompos;
    private LinearLayout ll_setting_composmode;
    private LinearLayout ll_setting_composbt;
    private LinearLayout ll_setting_composbtmac;
    private LinearLayout ll_setting_compos_register;
    private LinearLayout ll_setting_composrestart;
    private TextView tv_setting_btname;
    private TextView tv_setting_btmac;

    /**
     * Snapshot of the enable flag, mode and device name, taken in initData and compared in
     * onDestroy to detect changes made on this screen.
     */
    private boolean orgIsCompos;
    private int orgMode;
    private String orgName;
    /**
     * Set when the register screen is opened and cleared after a confirmed manual restart;
     * onDestroy sends a restart if it is true or any setting differs from the snapshot.
     */
    private boolean isNeedRestart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_compos);
        View title_bar = findViewById(R.id.title_bar);
        TextView tv_title = title_bar.findViewById(R.id.tv_title);
        tv_title.setText("COM-POS设置");
        (title_bar.findViewById(R.id.im_left)).setOnClickListener(this);

        // Order matters: initData and initListener use the views looked up in initView. initData
        // also sets the switch before initListener attaches its listener, so restoring the saved
        // state does not send a start or stop broadcast.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        sw_setting_iscompos = findViewById(R.id.sw_setting_iscompos);
        ll_setting_composmode = findViewById(R.id.ll_setting_composmode);
        ll_setting_composbt = findViewById(R.id.ll_setting_composbt);
        ll_setting_composbtmac = findViewById(R.id.ll_setting_composbtmac);
        ll_setting_compos_register = findViewById(R.id.ll_setting_compos_register);
        ll_setting_composrestart = findViewById(R.id.ll_setting_composrestart);
        tv_setting_btname = findViewById(R.id.tv_setting_btname);
        tv_setting_btmac = findViewById(R.id.tv_setting_btmac);

        updateView();
    }

    /**
     * Visibility is driven only by stored params. With the service disabled every row is hidden.
     * When it is enabled, the mode row is shown plus mode-specific rows: Bluetooth shows this
     * device's MAC row, MQTT shows register and restart, RS232-to-Bluetooth shows the
     * paired-device picker, and any other mode value shows only restart.
     */
    private void updateView() {
        if (ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS)) {
            ll_setting_composmode.setVisibility(View.VISIBLE);
            if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_BLUETOOTH) {
                ll_setting_composbt.setVisibility(View.GONE);
                ll_setting_composbtmac.setVisibility(View.VISIBLE);
                ll_setting_compos_register.setVisibility(View.GONE);
                ll_setting_composrestart.setVisibility(View.GONE);
            } else if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_MQTT) {
                ll_setting_composbt.setVisibility(View.GONE);
                ll_setting_composbtmac.setVisibility(View.GONE);
                ll_setting_compos_register.setVisibility(View.VISIBLE);
                ll_setting_composrestart.setVisibility(View.VISIBLE);
            } else if (ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE) == AppConstant.COMPOS_RS232BLUETOOTH) {
                ll_setting_composbt.setVisibility(View.VISIBLE);
                ll_setting_composbtmac.setVisibility(View.GONE);
                ll_setting_compos_register.setVisibility(View.GONE);
                ll_setting_composrestart.setVisibility(View.GONE);
            } else {
                ll_setting_composbt.setVisibility(View.GONE);
                ll_setting_composbtmac.setVisibility(View.GONE);
                ll_setting_compos_register.setVisibility(View.GONE);
                ll_setting_composrestart.setVisibility(View.VISIBLE);
            }
        } else {
            ll_setting_composmode.setVisibility(View.GONE);
            ll_setting_composbt.setVisibility(View.GONE);
            ll_setting_composbtmac.setVisibility(View.GONE);
            ll_setting_compos_register.setVisibility(View.GONE);
            ll_setting_composrestart.setVisibility(View.GONE);
        }
    }

    private void initData() {
        // The enable flag is read with a false default, while mode and name use ParamsUtil's own
        // defaults.
        orgIsCompos = ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS, false);
        orgMode = ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE);
        orgName = ParamsUtil.getString(AppParam.Comm.COMPOS_BTNAME);

        sw_setting_iscompos.setChecked(ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS, false));
        // Shown as "name [mac]", the same format the picker builds and parses when a device is
        // chosen.
        tv_setting_btname.setText(ParamsUtil.getString(AppParam.Comm.COMPOS_BTNAME) + " [" + ParamsUtil.getString(AppParam.Comm.COMPOS_BTMAC) + "]");
        // An empty local Bluetooth address shows a hint to check that Bluetooth is on instead of
        // the address.
        String blueToothAddress = BlueToothUtils.getBluetoothAddress();
        if (StringUtils.isEmpty(blueToothAddress))
            tv_setting_btmac.setText("请检查蓝牙是否开启");
        else
            tv_setting_btmac.setText(blueToothAddress);
    }

    private void initListener() {
        sw_setting_iscompos.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The new flag is saved before updateView runs, because updateView reads the
                // stored value and not the switch.
                ParamsUtil.setBoolean(AppParam.Comm.COMPOS_ISCOMPOS, isChecked);
                updateView();
                if (isChecked) {
                    // Checking sends TRANSCODE 0 (start); unchecking sends TRANSCODE 2 (stop).
                    sendToComPosServer(0);
                } else {
                    sendToComPosServer(2);
                }
            }
        });
        ll_setting_composmode.setOnClickListener(this);
        ll_setting_composbt.setOnClickListener(this);
        ll_setting_composbtmac.setOnClickListener(this);
        ll_setting_compos_register.setOnClickListener(this);
        ll_setting_composrestart.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;
            case R.id.ll_setting_composmode: {
                if (ViewUtils.isFastClick()) return;
                // The stored mode is used directly as the dialog index, so it is reset to 0 when
                // it falls outside the four items (0..3).
                int checkedIndex = ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE, 0);
                if (checkedIndex < 0 || checkedIndex > 3) {
                    checkedIndex = 0;
                }
                final String[] items = {"局域网模式", "蓝牙模式", "云推送模式", "串口转蓝牙模式"};
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择驱动模式").setCheckedIndex(checkedIndex)
                        .addItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only a real change is saved, and it sends a stop (2). Picking
                                // the current mode just refreshes and closes. A restart for the
                                // new mode comes from onDestroy, because orgMode no longer
                                // matches.
                                if (which != ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE)) {
                                    ParamsUtil.setInt(AppParam.Comm.COMPOS_MODE, which);
                                    sendToComPosServer(2);
                                }
                                updateView();
                                dialog.dismiss();
                            }
                        })
                        .create().show();

            }
            break;
            case R.id.ll_setting_composbt: {
                if (ViewUtils.isFastClick()) return;

                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                LoggerUtils.d("蓝牙状态：" + mBluetoothAdapter.getState());
                LoggerUtils.d("蓝牙是否启用：" + mBluetoothAdapter.isEnabled());
                // The picker opens only when the adapter reports STATE_ON and isEnabled; otherwise
                // a toast asks the user to turn Bluetooth on.
                if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON && mBluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
                    // With no bonded devices a toast is shown and no dialog opens.
                    if (pairedDevices.size() <= 0) {
                        ToastUtils.show(this, "未找到配对的蓝牙设备");
                        return;
                    }

                    ArrayList<String> btList = new ArrayList();
                    for (BluetoothDevice btd : pairedDevices) {
                        LoggerUtils.d("已配对的设备：" + btd.getName() + " [" + btd.getAddress() + "]");
                        btList.add(btd.getName() + " [" + btd.getAddress() + "]");
                    }
                    // Kept final so the listener can look up the chosen entry by its index
                    // "which".
                    final String[] items = btList.toArray(new String[btList.size()]);
                    new QMUIDialog.CheckableDialogBuilder(this)
                            .setTitle("请选择已配对的蓝牙设备")
                            .addItems(items, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String item = items[which];
                                    // Splits the "name [mac]" label. For example, "Pad [AB]" gives
                                    // name "Pad " (including the space before the bracket) and mac
                                    // "AB". The name keeps that trailing space, and it is this
                                    // stored name that onDestroy compares with orgName.
                                    String name = item.substring(0, item.indexOf('['));
                                    String mac = item.substring(item.indexOf('[') + 1, item.indexOf(']'));
                                    LoggerUtils.d(name + "," + mac);
                                    ParamsUtil.setString(AppParam.Comm.COMPOS_BTNAME, name);
                                    ParamsUtil.setString(AppParam.Comm.COMPOS_BTMAC, mac);
                                    // The label is rebuilt from the values just saved, so it
                                    // matches what initData would show on the next visit.
                                    tv_setting_btname.setText(ParamsUtil.getString(AppParam.Comm.COMPOS_BTNAME) + " [" + ParamsUtil.getString(AppParam.Comm.COMPOS_BTMAC) + "]");
                                    dialog.dismiss();
                                }
                            })
                            .create().show();
                } else {
                    ToastUtils.show(this, "请打开蓝牙");
                }
            }
            break;
            case R.id.ll_setting_composbtmac: {
                // The address is read again on each tap. The MAC display screen opens only when it
                // is non-empty; otherwise only the hint text is updated.
                String blueToothAddress = BlueToothUtils.getBluetoothAddress();
                if (StringUtils.isEmpty(blueToothAddress))
                    tv_setting_btmac.setText("请检查蓝牙");
                else {
                    tv_setting_btmac.setText(blueToothAddress);
                    Intent i = new Intent(this, DispBlueToothMacActivity.class);
                    startActivity(i);
                }
            }
            break;
            case R.id.ll_setting_compos_register: {
                // Registering through the other screen marks a restart, so leaving this screen
                // tells the service to pick up the registration.
                isNeedRestart = true;
                Intent i = new Intent(this, BmpcRegisterActivity.class);
                startActivity(i);
            }
            break;
            case R.id.ll_setting_composrestart: {
                if (ViewUtils.isFastClick()) return;
                new QMUIDialog.MessageDialogBuilder(this)
                        .setTitle("COM-POS服务")
                        .setMessage("确定重启服务吗？")
                        .addAction("取消", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .addAction(0, "确定", QMUIDialogAction.ACTION_PROP_NEGATIVE, new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                                // The restart is sent now, so the flag is cleared. onDestroy will
                                // still send another restart if settings differ from the snapshot.
                                isNeedRestart = false;
                                sendToComPosServer(1);
                            }
                        })
                        .create()
                        .show();
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        // A restart is needed if the enable flag, the mode or the device name differs from the
        // values captured when the screen opened. Only the name is compared, not the MAC.
        if (orgIsCompos != ParamsUtil.getBoolean(AppParam.Comm.COMPOS_ISCOMPOS, false)
                || orgMode != ParamsUtil.getInt(AppParam.Comm.COMPOS_MODE)
                || !orgName.equals(ParamsUtil.getString(AppParam.Comm.COMPOS_BTNAME))) {
            isNeedRestart = true;
        }

        if (isNeedRestart) {
            // The restart broadcast is sent before the activity finishes tearing down.
            sendToComPosServer(1);
        }
        super.onDestroy();
    }

    /**
     * Builds a broadcast with MSGTYPE "1" and TRANSCODE "0" (start), "1" (restart) or "2" (stop)
     * from type 0, 1 or 2. Any other type returns without sending anything.
     */
    public void sendToComPosServer(int type) {
        Bundle bundle = new Bundle();
        bundle.putString("MSGTYPE", "1");
        switch (type) {
            case 0:
                //开启服务
                bundle.putString("TRANSCODE", "0");
                break;
            case 1:
                //重启服务
                bundle.putString("TRANSCODE", "1");
                break;
            case 2:
                //关闭服务
                bundle.putString("TRANSCODE", "2");
                break;
            default:
                return;
        }

        // Implicit broadcast addressed by action string. FLAG_INCLUDE_STOPPED_PACKAGES lets it
        // also reach receivers in packages that are in the stopped state.
        Intent intent = new Intent("com.braletec.cashier.service.myReciver");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtras(bundle);
        sendBroadcast(intent);

    }
}
