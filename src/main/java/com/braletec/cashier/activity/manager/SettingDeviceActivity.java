/*
 * Shows and edits the terminal's device settings: terminal model, acquiring app type, pinpad
 * interface, barcode payment channel, serial ports, baud rates, Bluetooth address and the two BMPC
 * channel codes. All values are stored through ParamsUtil. onCreate builds the views, fills the
 * fields from stored values (with defaults), then wires the listeners. refreshView decides which
 * rows are visible from the stored app type, pinpad interface and code channel, and each selection
 * dialog reruns it after writing a new value. Every text field has a CustomTextWatcher that writes
 * its text back to its own param key on each edit.
 */
package com.braletec.cashier.activity.manager;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.activity.trans.compos.ComPosInitTestActivity;
import com.braletec.cashier.activity.trans.pos.DownloadAIDActivity;
import com.braletec.cashier.activity.trans.pos.DownloadCAPKActivity;
import com.braletec.cashier.activity.trans.pos.DownloadICParamsActivity;
import com.braletec.cashier.activity.trans.pos.DownloadParamsActivity;
import com.braletec.cashier.activity.trans.pos.PosAutoLoginActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.cashier.utils.SerialPortUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.ViewUtils;
import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.List;
import java.util.Map;

/**
 * The field names mirror the layout ids. The ll_ rows are shown or hidden as a group by
 * refreshView, the et_ fields hold editable values, the tv_ labels show the chosen option text,
 * and the iv_ icons open the serial-port picker.
 */
public class SettingDeviceActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_setting_postype;
    private LinearLayout ll_setting_apptype;
    private LinearLayout ll_setting_pinpad_interface;
    private LinearLayout ll_setting_pinpad_com;
    private LinearLayout ll_setting_pinpad_rate;
    private LinearLayout ll_setting_cardreader_com;
    private LinearLayout ll_setting_cardreader_rate;
    private LinearLayout ll_setting_printer_com;
    private LinearLayout ll_setting_printer_rate;
    private LinearLayout ll_setting_downparam;
    private LinearLayout ll_setting_downicparam;
    private LinearLayout ll_setting_downaid;
    private LinearLayout ll_setting_downcapk;
    private LinearLayout ll_setting_downallparam;
    private LinearLayout ll_setting_codechannel;
    private LinearLayout ll_setting_btmac;
    private LinearLayout ll_setting_bttest;
    private LinearLayout ll_setting_bankcard_channel;
    private LinearLayout ll_setting_scanpay_channel;

    private EditText et_setting_pinpad_com;
    private EditText et_setting_pinpad_rate;
    private EditText et_setting_cardreader_com;
    private EditText et_setting_cardreader_rate;
    private EditText et_setting_printer_com;
    private EditText et_setting_printer_rate;
    private EditText et_setting_btmac;
    private EditText et_setting_bankcard_channel;
    private EditText et_setting_scanpay_channel;

    private TextView tv_setting_postype;
    private TextView tv_setting_apptype;
    private TextView tv_setting_pinpad_interface;
    private TextView tv_setting_codechannel;

    private ImageView iv_pinpad_com;
    private ImageView iv_cardreader_com;
    private ImageView iv_printer_com;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because every findViewById call there reads from
        // this content view.
        setContentView(R.layout.activity_setting_device);
        setTimeOut(0);
        // The title bar's back icon is routed to this class's onClick, where the im_left case
        // calls onBackPressed.
        View titleBar = findViewById(R.id.title_bar);
        ((TextView) titleBar.findViewById(R.id.tv_title)).setText("设备服务设置");
        titleBar.findViewById(R.id.im_left).setOnClickListener(this);
        // The order matters. initData fills the fields before initListener attaches the text
        // watchers, so loading the stored values (or their defaults) does not write them back to
        // ParamsUtil. It also means each watcher's first captured old value is the loaded text
        // rather than an empty field.
        initView();
        initData();
        initListener();
    }

    private void initView() {
        // The soft keyboard starts hidden on entry, and the window pans so that a focused field
        // stays visible above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ll_setting_postype = (LinearLayout) findViewById(R.id.ll_setting_postype);
        ll_setting_apptype = (LinearLayout) findViewById(R.id.ll_setting_apptype);
        ll_setting_pinpad_interface = (LinearLayout) findViewById(R.id.ll_setting_pinpad_interface);
        ll_setting_pinpad_com = (LinearLayout) findViewById(R.id.ll_setting_pinpad_com);
        ll_setting_pinpad_rate = (LinearLayout) findViewById(R.id.ll_setting_pinpad_rate);
        ll_setting_cardreader_com = (LinearLayout) findViewById(R.id.ll_setting_cardreader_com);
        ll_setting_cardreader_rate = (LinearLayout) findViewById(R.id.ll_setting_cardreader_rate);
        ll_setting_printer_com = (LinearLayout) findViewById(R.id.ll_setting_printer_com);
        ll_setting_printer_rate = (LinearLayout) findViewById(R.id.ll_setting_printer_rate);
        ll_setting_downparam = (LinearLayout) findViewById(R.id.ll_setting_downparam);
        ll_setting_downicparam = (LinearLayout) findViewById(R.id.ll_setting_downicparam);
        ll_setting_downaid = (LinearLayout) findViewById(R.id.ll_setting_downaid);
        ll_setting_downcapk = (LinearLayout) findViewById(R.id.ll_setting_downcapk);
        ll_setting_downallparam = (LinearLayout) findViewById(R.id.ll_setting_downallparam);
        ll_setting_codechannel = (LinearLayout) findViewById(R.id.ll_setting_codechannel);
        ll_setting_btmac = (LinearLayout) findViewById(R.id.ll_setting_btmac); // 蓝牙地址
        ll_setting_bttest = (LinearLayout) findViewById(R.id.ll_setting_bttest); // 连接测试
        ll_setting_bankcard_channel = (LinearLayout) findViewById(R.id.ll_setting_bankcard_channel);
        ll_setting_scanpay_channel = (LinearLayout) findViewById(R.id.ll_setting_scanpay_channel);

        et_setting_pinpad_com = (EditText) findViewById(R.id.et_setting_pinpad_com);
        et_setting_pinpad_rate = (EditText) findViewById(R.id.et_setting_pinpad_rate);
        et_setting_cardreader_com = (EditText) findViewById(R.id.et_setting_cardreader_com);
        et_setting_cardreader_rate = (EditText) findViewById(R.id.et_setting_cardreader_rate);
        et_setting_printer_com = (EditText) findViewById(R.id.et_setting_printer_com);
        et_setting_printer_rate = (EditText) findViewById(R.id.et_setting_printer_rate);
        et_setting_btmac = (EditText) findViewById(R.id.et_setting_btmac);
        et_setting_bankcard_channel = (EditText) findViewById(R.id.et_setting_bankcard_channel);
        et_setting_scanpay_channel = (EditText) findViewById(R.id.et_setting_scanpay_channel);

        tv_setting_postype = (TextView) findViewById(R.id.tv_setting_postype);
        tv_setting_apptype = (TextView) findViewById(R.id.tv_setting_apptype);
        tv_setting_pinpad_interface = (TextView) findViewById(R.id.tv_setting_pinpad_interface);
        tv_setting_codechannel = (TextView) findViewById(R.id.tv_setting_codechannel);

        iv_pinpad_com = (ImageView) findViewById(R.id.iv_pinpad_com);
        iv_cardreader_com = (ImageView) findViewById(R.id.iv_cardreader_com);
        iv_printer_com = (ImageView) findViewById(R.id.iv_printer_com);

        // Row visibility is set here, before initData runs, and depends only on stored params, not
        // on field contents.
        refreshView();
    }

    //根据交易应用刷新设备界面
    private void refreshView() {
        // App type 3 shows the pinpad-interface row and the barcode-channel row. The stored
        // interface (read with default 0) then picks which pinpad rows appear. Bluetooth shows the
        // MAC and connection-test rows. BMPC MQTT and plain USB hide every pinpad row. Any other
        // value shows the serial port and baud-rate rows. The card reader, printer and download
        // rows are all hidden for this type.
        if(ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
            ll_setting_pinpad_interface.setVisibility(View.VISIBLE);
            // The same stored value is read again in each else-if condition, so the chosen branch
            // reflects one consistent value unless it changes in between.
            if(ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0) == AppConstant.PINPAD_INTERFACE_BLUETOOTH) {
                ll_setting_btmac.setVisibility(View.VISIBLE);
                ll_setting_bttest.setVisibility(View.VISIBLE);
                ll_setting_pinpad_com.setVisibility(View.GONE);
                ll_setting_pinpad_rate.setVisibility(View.GONE);
                ll_setting_bankcard_channel.setVisibility(View.GONE);
            } else if(ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0) == AppConstant.PINPAD_INTERFACE_BMPC_MQTT) {
                ll_setting_btmac.setVisibility(View.GONE);
                ll_setting_bttest.setVisibility(View.GONE);
                ll_setting_pinpad_com.setVisibility(View.GONE);
                ll_setting_pinpad_rate.setVisibility(View.GONE);
                ll_setting_bankcard_channel.setVisibility(View.GONE);
            } else if(ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0) == AppConstant.PINPAD_INTERFACE_NOMAL_USB) {
                ll_setting_btmac.setVisibility(View.GONE);
                ll_setting_bttest.setVisibility(View.GONE);
                ll_setting_pinpad_com.setVisibility(View.GONE);
                ll_setting_pinpad_rate.setVisibility(View.GONE);
                ll_setting_bankcard_channel.setVisibility(View.GONE);
            } else {
                ll_setting_btmac.setVisibility(View.GONE);
                ll_setting_bttest.setVisibility(View.GONE);
                ll_setting_pinpad_com.setVisibility(View.VISIBLE);
                ll_setting_pinpad_rate.setVisibility(View.VISIBLE);
                ll_setting_bankcard_channel.setVisibility(View.GONE);
            }

            ll_setting_codechannel.setVisibility(View.VISIBLE);
            // The code channel is read with default 1, the same default initData uses for its
            // label. The scan-pay channel row appears only when the stored channel equals the
            // cloud-pay constant.
            if(ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL,1) == AppConstant.CODEPAY_CHANNEL_CLOUDPAY) {
                ll_setting_scanpay_channel.setVisibility(View.VISIBLE);
            } else {
                ll_setting_scanpay_channel.setVisibility(View.GONE);
            }
            ll_setting_cardreader_com.setVisibility(View.GONE);
            ll_setting_cardreader_rate.setVisibility(View.GONE);
            ll_setting_printer_com.setVisibility(View.GONE);
            ll_setting_printer_rate.setVisibility(View.GONE);

            ll_setting_downparam.setVisibility(View.GONE);
            ll_setting_downicparam.setVisibility(View.GONE);
            ll_setting_downaid.setVisibility(View.GONE);
            ll_setting_downcapk.setVisibility(View.GONE);
            ll_setting_downallparam.setVisibility(View.GONE);
        } else if(ParamsUtil.getInt(AppParam.System.bankAppType) == 4) {
            ll_setting_pinpad_interface.setVisibility(View.GONE);
            ll_setting_pinpad_com.setVisibility(View.VISIBLE);
            ll_setting_pinpad_rate.setVisibility(View.VISIBLE);
            ll_setting_cardreader_com.setVisibility(View.VISIBLE);
            ll_setting_cardreader_rate.setVisibility(View.VISIBLE);
            ll_setting_printer_com.setVisibility(View.GONE);
            ll_setting_printer_rate.setVisibility(View.GONE);

            ll_setting_downparam.setVisibility(View.GONE);
            ll_setting_downicparam.setVisibility(View.GONE);
            ll_setting_downaid.setVisibility(View.GONE);
            ll_setting_downcapk.setVisibility(View.GONE);
            ll_setting_downallparam.setVisibility(View.GONE);
            ll_setting_codechannel.setVisibility(View.GONE);

            ll_setting_btmac.setVisibility(View.GONE);
            ll_setting_bttest.setVisibility(View.GONE);
            ll_setting_scanpay_channel.setVisibility(View.GONE);

        } else {
            // Any other app type hides every row that refreshView controls. Only the
            // terminal-model and app-type rows remain, because this method never changes their
            // visibility.
            ll_setting_pinpad_interface.setVisibility(View.GONE);
            ll_setting_pinpad_com.setVisibility(View.GONE);
            ll_setting_pinpad_rate.setVisibility(View.GONE);
            ll_setting_cardreader_com.setVisibility(View.GONE);
            ll_setting_cardreader_rate.setVisibility(View.GONE);
            ll_setting_printer_com.setVisibility(View.GONE);
            ll_setting_printer_rate.setVisibility(View.GONE);

            ll_setting_downparam.setVisibility(View.GONE);
            ll_setting_downicparam.setVisibility(View.GONE);
            ll_setting_downaid.setVisibility(View.GONE);
            ll_setting_downcapk.setVisibility(View.GONE);
            ll_setting_downallparam.setVisibility(View.GONE);
            ll_setting_codechannel.setVisibility(View.GONE);

            ll_setting_btmac.setVisibility(View.GONE);
            ll_setting_bttest.setVisibility(View.GONE);
            ll_setting_bankcard_channel.setVisibility(View.GONE);
            ll_setting_scanpay_channel.setVisibility(View.GONE);

        }
    }

    private void initData() {
        // Each port and rate field falls back to a default when nothing is stored. The default is
        // only displayed; it is written to ParamsUtil only once the field is edited and its
        // watcher fires.
        et_setting_pinpad_com.setText(ParamsUtil.getString(AppParam.Comm.MIS_PINPAD_PORT,"/dev/ttyS1"));
        et_setting_pinpad_rate.setText(ParamsUtil.getString(AppParam.Comm.MIS_PINPAD_BAUDRATE,"115200"));
        et_setting_cardreader_com.setText(ParamsUtil.getString(AppParam.Comm.MIS_CARDREADER_PORT,"/dev/ttyS2"));
        et_setting_cardreader_rate.setText(ParamsUtil.getString(AppParam.Comm.MIS_CARDREADER_BAUDRATE,"115200"));
        et_setting_printer_com.setText(ParamsUtil.getString(AppParam.Comm.MIS_PRINTER_COMPORT,"/dev/ttyS3"));
        et_setting_printer_rate.setText(ParamsUtil.getString(AppParam.Comm.MIS_PRINTER_BAUDRATE,"115200"));
        // Unlike the neighbouring fields, the Bluetooth MAC is read without a default, so what
        // appears when nothing is stored depends on ParamsUtil.getString's one-argument form.
        et_setting_btmac.setText(ParamsUtil.getString(AppParam.Comm.COMPOS_BTMAC));
        et_setting_bankcard_channel.setText(ParamsUtil.getString(AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL,"0002"));
        et_setting_scanpay_channel.setText(ParamsUtil.getString(AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL,"0004"));

        // 显示光标
        et_setting_pinpad_com.setSelection(et_setting_pinpad_com.getText().length());
        et_setting_pinpad_rate.setSelection(et_setting_pinpad_rate.getText().length());
        et_setting_cardreader_com.setSelection(et_setting_cardreader_com.getText().length());
        et_setting_cardreader_rate.setSelection(et_setting_cardreader_rate.getText().length());
        et_setting_printer_com.setSelection(et_setting_printer_com.getText().length());
        et_setting_printer_rate.setSelection(et_setting_printer_rate.getText().length());
        et_setting_btmac.setSelection(et_setting_btmac.getText().length());

        et_setting_bankcard_channel.setSelection(et_setting_bankcard_channel.getText().length());
        et_setting_scanpay_channel.setSelection(et_setting_scanpay_channel.getText().length());

        // Each label is a map lookup keyed by the stored integer. A stored value with no entry in
        // the map gives null, which TextView.setText displays as empty text.
        String firmType = AppConstant.terminalTypeMap.get(ParamsUtil.getInt(AppParam.System.firmPosType));
        tv_setting_postype.setText(firmType);
        String appType = AppConstant.paymentTypeMap.get(ParamsUtil.getInt(AppParam.System.bankAppType));
        tv_setting_apptype.setText(appType);
        // The defaults 0 for the interface and 1 for the code channel match those used in
        // refreshView, so the label and the visible rows agree when nothing has been stored yet.
        String inteface = AppConstant.pinpadInterfaceMap.get(ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE,0));
        tv_setting_pinpad_interface.setText(inteface);
        String codeChannel = AppConstant.codePayChannelMap.get(ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL,1));
        tv_setting_codechannel.setText(codeChannel);
    }

    /**
     * Clicks on rows, icons and the title bar all go to the single onClick below, which dispatches
     * on the view id.
     */
    private void initListener() {
        ll_setting_postype.setOnClickListener(this);
        ll_setting_apptype.setOnClickListener(this);
        ll_setting_pinpad_interface.setOnClickListener(this);
        ll_setting_codechannel.setOnClickListener(this);
        ll_setting_downparam.setOnClickListener(this);
        ll_setting_downicparam.setOnClickListener(this);
        ll_setting_downaid.setOnClickListener(this);
        ll_setting_downcapk.setOnClickListener(this);
        ll_setting_downallparam.setOnClickListener(this);
        ll_setting_bttest.setOnClickListener(this);

        iv_pinpad_com.setOnClickListener(this);
        iv_cardreader_com.setOnClickListener(this);
        iv_printer_com.setOnClickListener(this);

        // Every watcher here is built with both flags false. afterTextChanged therefore always
        // takes its save branch, and each keystroke stores the field's full current text under the
        // given key.
        et_setting_pinpad_com.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_pinpad_com, AppParam.Comm.MIS_PINPAD_PORT));
        et_setting_pinpad_rate.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_pinpad_rate, AppParam.Comm.MIS_PINPAD_BAUDRATE));
        et_setting_cardreader_com.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_cardreader_com, AppParam.Comm.MIS_CARDREADER_PORT));
        et_setting_cardreader_rate.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_cardreader_rate, AppParam.Comm.MIS_CARDREADER_BAUDRATE));
        et_setting_printer_com.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_printer_com, AppParam.Comm.MIS_PRINTER_COMPORT));
        et_setting_printer_rate.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_printer_rate, AppParam.Comm.MIS_PRINTER_BAUDRATE));
        et_setting_btmac.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_btmac, AppParam.Comm.COMPOS_BTMAC));
        et_setting_bankcard_channel.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_bankcard_channel, AppParam.Comm.MIS_BMPC_BANKCARD_CHANNEL));
        et_setting_scanpay_channel.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_scanpay_channel, AppParam.Comm.MIS_BMPC_SCANPAY_CHANNEL));
    }

    @Override
    public void onClick(View v) {
        // Each case except the back icon first checks ViewUtils.isFastClick() and does nothing
        // when it returns true.
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;

            case R.id.ll_setting_postype:
                if(ViewUtils.isFastClick())return;
                ParamsUtil.getInt(AppParam.System.firmPosType);
                // The picker items are built by joining every map value with a trailing comma and
                // then splitting. For example, values A and B give "A,B,", and split drops the
                // trailing empty piece, leaving ["A","B"]. Item order follows the map's entry
                // order. A label containing a comma would become two items that getKey cannot
                // match, and choosing one would then store 0.
                String posType ="";
                for (Map.Entry<Integer, String> entry : AppConstant.terminalTypeMap.entrySet()) {
                    posType += entry.getValue()+",";
                }
                Log.i("debug","str："+posType);
                final String[] posTypeStrs= posType.split(",");
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择终端机厂商型号")
                        .addItems(posTypeStrs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The chosen label is turned back into its integer key by getKey
                                // before storing. The label text is set directly from the chosen
                                // item instead of being looked up again.
                                ParamsUtil.setInt(AppParam.System.firmPosType, getKey(AppConstant.terminalTypeMap, posTypeStrs[which]));
                                tv_setting_postype.setText(posTypeStrs[which]);
                                // A new terminal model does not change any visibility rule in
                                // refreshView, but the method is rerun here as after every other
                                // selection.
                                refreshView();
                                reBindDeviceSevice();
                            }
                        })
                        .create().show();
                break;

            case R.id.ll_setting_apptype:
                if(ViewUtils.isFastClick())return;
                ParamsUtil.getInt(AppParam.System.bankAppType);
                String payType ="";
                for (Map.Entry<Integer, String> entry : AppConstant.paymentTypeMap.entrySet()) {
                    payType += entry.getValue()+",";
                }
                Log.i("debug","str："+payType);
                final String[] payTypeStrs= payType.split(",");
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择提供收单交易的应用")
                        .addItems(payTypeStrs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The app type drives the top-level branch in refreshView, so
                                // rerunning it here can show or hide almost every row at once.
                                ParamsUtil.setInt(AppParam.System.bankAppType, getKey(AppConstant.paymentTypeMap, payTypeStrs[which]));
                                tv_setting_apptype.setText(payTypeStrs[which]);
                                refreshView();
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                break;

            case R.id.ll_setting_pinpad_interface:
                if(ViewUtils.isFastClick())return;
                ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_INTERFACE);
                String inface ="";
                for (Map.Entry<Integer, String> entry : AppConstant.pinpadInterfaceMap.entrySet()) {
                    inface += entry.getValue()+",";
                }
                Log.i("debug","str："+inface);
                final String[] infaceStrs= inface.split(",");
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择接入设备接口类型")
                        .addItems(infaceStrs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The interface value selects the inner branch of refreshView for
                                // app type 3, so switching it toggles the Bluetooth rows against
                                // the serial-port rows.
                                ParamsUtil.setInt(AppParam.Comm.MIS_PINPAD_INTERFACE, getKey(AppConstant.pinpadInterfaceMap, infaceStrs[which]));
                                tv_setting_pinpad_interface.setText(infaceStrs[which]);
                                refreshView();
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                break;

            case R.id.ll_setting_codechannel:
                if(ViewUtils.isFastClick())return;
                ParamsUtil.getInt(AppParam.Comm.MIS_CODE_CHANNEL);
                String code ="";
                for (Map.Entry<Integer, String> entry : AppConstant.codePayChannelMap.entrySet()) {
                    code += entry.getValue()+",";
                }
                Log.i("debug","str："+code);
                final String[] codeStrs= code.split(",");
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择条码支付交易渠道")
                        .addItems(codeStrs, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Changing the code channel reruns refreshView, which shows the
                                // scan-pay channel row only for the cloud-pay channel.
                                ParamsUtil.setInt(AppParam.Comm.MIS_CODE_CHANNEL, getKey(AppConstant.codePayChannelMap, codeStrs[which]));
                                tv_setting_codechannel.setText(codeStrs[which]);
                                refreshView();
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                break;

            case R.id.ll_setting_downparam:  //参数下载
                if(ViewUtils.isFastClick())return;
                // Every screen launched from this class uses request code 0.
                startActivityForResult(new Intent(SettingDeviceActivity.this, DownloadParamsActivity.class),0);
                break;

            case R.id.ll_setting_downicparam:
                if(ViewUtils.isFastClick())return;
                startActivityForResult(new Intent(SettingDeviceActivity.this, DownloadICParamsActivity.class),0);
                break;

            case R.id.ll_setting_downaid: // AID下载
                if(ViewUtils.isFastClick())return;
                Intent intent = new Intent(SettingDeviceActivity.this, DownloadAIDActivity.class);
                // The AID and CAPK download screens each receive a freshly constructed CommBean
                // under the "COMMBEAN" extra, so neither carries state from an earlier run.
                CommBean commBeanAid = new CommBean();
                intent.putExtra("COMMBEAN", commBeanAid);
                startActivityForResult(intent,0);
                break;

            case R.id.ll_setting_downcapk://下载CAPK公钥
                if(ViewUtils.isFastClick())return;
                Intent intent2 = new Intent(SettingDeviceActivity.this, DownloadCAPKActivity.class);
                CommBean commBeanCapk = new CommBean();
                intent2.putExtra("COMMBEAN", commBeanCapk);
                startActivityForResult(intent2,0);
                break;

            case R.id.ll_setting_downallparam://全部参数下载
                if(ViewUtils.isFastClick())return;
                Intent intent3 = new Intent(SettingDeviceActivity.this, PosAutoLoginActivity.class);
                // The full download goes through PosAutoLoginActivity with the int extra autoFlag
                // set to 2.
                intent3.putExtra("autoFlag", 2);
                startActivityForResult(intent3,0);
                break;

            case R.id.ll_setting_bttest:
                if (ViewUtils.isFastClick()) return;
                // The connection-test row is shown only in the Bluetooth branch of refreshView for
                // app type 3.
                startActivityForResult(new Intent(SettingDeviceActivity.this, ComPosInitTestActivity.class), 0);
                break;

            // The three port icons share one handler. The dialog callback later reads the clicked
            // view's id from the captured v to decide which port key and which field receive the
            // chosen device name.
            case R.id.iv_pinpad_com:
            case R.id.iv_cardreader_com:
            case R.id.iv_printer_com:
                if (ViewUtils.isFastClick()) return;
                // Device names come from SerialPortUtil filtered by "tty". A null result ends the
                // click with no dialog shown.
                final String[] items = SerialPortUtil.getInstance().getAllDevices("tty");
                if (items == null) return;
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择串口名称")
                        .addItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (v.getId() == R.id.iv_pinpad_com) {
                                    ParamsUtil.setString(AppParam.Comm.MIS_PINPAD_PORT, items[which]);
                                    // Setting the field's text also fires its CustomTextWatcher,
                                    // which stores the same string under the same key a second
                                    // time.
                                    et_setting_pinpad_com.setText(items[which]);
                                } else if (v.getId() == R.id.iv_cardreader_com) {
                                    ParamsUtil.setString(AppParam.Comm.MIS_CARDREADER_PORT, items[which]);
                                    et_setting_cardreader_com.setText(items[which]);
                                } else if (v.getId() == R.id.iv_printer_com) {
                                    ParamsUtil.setString(AppParam.Comm.MIS_PRINTER_COMPORT, items[which]);
                                    et_setting_printer_com.setText(items[which]);
                                }
                                dialog.dismiss();
                            }
                        }).create().show();
                break;

        }
    }

    private void reBindDeviceSevice() {
    }

    /**
     * Reverse lookup by linear scan, returning 0 when no entry's value equals the given label. The
     * loop does not stop at a match, so when several keys share one label, the last one in
     * iteration order wins. For example, {3:"X", 5:"X"} iterated in that order returns 5. The
     * value must be non-null, because equals is called on it.
     */
    private Integer getKey(Map<Integer, String> map, String value) {
        Integer key = 0;
        for (Map.Entry<Integer, String> entry : map.entrySet()){
            if (value.equals(entry.getValue())){
                key = entry.getKey();
            }
        }
        return key;
    }

    /**
     * Watches one EditText and either stores its text under key or, when a flag is set and the
     * text differs from the remembered old value, puts the old text back and shows a toast.
     */
    private class CustomTextWatcher implements TextWatcher {
        /**
         * The flag is never reset, so oldStr keeps the text from before the first change the
         * watcher saw. With initListener running after initData, that is the loaded value, and it
         * stays fixed for the watcher's lifetime.
         */
        private boolean save = false;  //是否已保存原值
        private String oldStr;
        private boolean isHasTrans,isHasReverse;
        private EditText editText;
        private String key;

        public CustomTextWatcher(boolean isHasTrans, boolean isHasReverse, EditText editText, String key) {
            this.isHasTrans = isHasTrans;
            this.isHasReverse = isHasReverse;
            this.editText = editText;
            this.key = key;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!save) {
                oldStr = s.toString();
                save = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The comparison ignores case, so changing only letter case still takes the save
            // branch. When the check triggers, setText(oldStr) fires this watcher again. The text
            // then equals oldStr, so that second pass stores oldStr under key.
            if((isHasTrans || isHasReverse) && !s.toString().equalsIgnoreCase(oldStr)){
                editText.setText(oldStr);
                editText.setSelection(editText.length());
                ToastUtils.show(SettingDeviceActivity.this,"请结算");
            } else {
                ParamsUtil.setString(key,s.toString());
            }
        }
    }

    /**
     * Lists USB peers through the PAX GL comm helper and keeps each PAX device that has a non-null
     * UsbDevice and a device id other than 1007. Each match is logged and set as the host's
     * target, so the last match in list order is the one used. The method connects only if a match
     * was found, then always calls disconnect, logging success or failure of each step.
     */
    private void usbTest() {
        LoggerUtils.d("usbTest!!!");
        GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_ALL);
        ICommUsbHost mCommUsbHost = PaxGLComm.getInstance(this).createUsbHost();
        LoggerUtils.d("mCommUsbHost:" + mCommUsbHost);
        ICommUsbHost.IUsbDeviceInfo paxDeviceInfo = null;
        List<ICommUsbHost.IUsbDeviceInfo> deviceInfos = mCommUsbHost.getPeerDevice();
        for (ICommUsbHost.IUsbDeviceInfo mUsbDeviceInfo : deviceInfos) {
            if ((mUsbDeviceInfo).isPaxDevice()) {
                if (mUsbDeviceInfo.getDevice() != null && mUsbDeviceInfo.getDevice().getDeviceId() != 1007) {
                    UsbDevice deviceUsb = mUsbDeviceInfo.getDevice();
                    LoggerUtils.d("========================");
                    LoggerUtils.d("deviceName:" + deviceUsb.getDeviceName());
                    LoggerUtils.d("deviceVid:" + deviceUsb.getDeviceId());
                    LoggerUtils.d("devicePid:" + deviceUsb.getProductId());
                    LoggerUtils.d("deviceSN:" + deviceUsb.getSerialNumber());
                    LoggerUtils.d("deviceManufacturerName:" + deviceUsb.getManufacturerName());
                    LoggerUtils.d("========================");
                    // setUsbDevice runs inside the loop, so each later matching device replaces
                    // the one set before it.
                    mCommUsbHost.setUsbDevice(mUsbDeviceInfo.getDevice(), null, 0);
                    mCommUsbHost.setPaxSpecialDevice(false);
                    paxDeviceInfo = mUsbDeviceInfo;
                }
            }
        }
        if(paxDeviceInfo != null) {
            try {
                mCommUsbHost.connect();
                LoggerUtils.d("usb conn success");
            } catch (CommException e) {
                e.printStackTrace();
                LoggerUtils.d("usb conn error");
            }
        }

        // Disconnect runs whether or not a device was found and whether connect succeeded. A
        // CommException here is caught and logged rather than passed to the caller.
        try {
            mCommUsbHost.disconnect();
            LoggerUtils.d("usb disconnect success");
        } catch (CommException e) {
            e.printStackTrace();
            LoggerUtils.d("usb disconnect error");
        }
    }

}
