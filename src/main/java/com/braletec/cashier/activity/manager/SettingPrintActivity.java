/*
 * Lets the user view and change the stored print settings: the two print counts, the print font,
 * the isMisPrint switch, and an external printer's model and USB path. Every control reads its
 * starting value from ParamsUtil and writes changes straight back, with no separate save step.
 * updateView shows or hides rows from the stored flags, so the switch listeners write their flag
 * first and then call it. The inner CustomTextWatcher restores the earlier text when a count is
 * out of range, and onClick opens the font, printer model and USB device dialogs.
 */
package com.braletec.cashier.activity.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ToastUtils;
import com.braletec.utils.ViewUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.posprinter.utils.PosPrinterDev;

public class SettingPrintActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_setting_printnum;
    private EditText et_setting_qrprintnum;

    //外置打印机 打印机类型 地址
    private Switch sw_setting_externprinter;
    /**
     * Toggling this switch stores AppParam.System.isMisPrint and redraws the rows below it.
     */
    private Switch sw_setting_ismisprint;
    /**
     * Row containers whose visibility updateView sets from the stored flags; the font, printer
     * type and USB address rows are also click targets handled in onClick.
     */
    private LinearLayout ll_setting_externprinter;
    private LinearLayout ll_setting_printertype;
    private LinearLayout ll_setting_usbAddress;
    private LinearLayout ll_setting_ismisprint;
    private LinearLayout ll_setting_printnum;
    private LinearLayout ll_setting_qrprintnum;
    private LinearLayout ll_setting_font;
    private TextView tv_setting_printertype;
    private TextView tv_setting_usbAddress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_print);
        View view_title = findViewById(R.id.title_bar);
        TextView tv_title = view_title.findViewById(R.id.tv_title);
        tv_title.setText("打印管理设置");
        view_title.findViewById(R.id.im_left).setOnClickListener(this);
        // initView must run first because updateView and initData use the views it finds.
        // initListener runs last so the setText calls in initData do not reach the watchers, which
        // then keep the loaded values as their restore point.
        initView();
        initData();
        initListener();
    }

    /**
     * 初始化view
     */
    private void initView() {
        tv_setting_printertype = findViewById(R.id.tv_setting_printertype);
        tv_setting_usbAddress = findViewById(R.id.tv_setting_usbAddress);
        et_setting_printnum = findViewById(R.id.et_setting_printnum);
        et_setting_qrprintnum = findViewById(R.id.et_setting_qrprintnum);
        sw_setting_ismisprint = findViewById(R.id.sw_setting_ismisprint);
        sw_setting_externprinter = findViewById(R.id.sw_setting_externprinter);
        ll_setting_ismisprint = findViewById(R.id.ll_setting_ismisprint);
        ll_setting_externprinter = findViewById(R.id.ll_setting_externprinter);
        ll_setting_printertype = findViewById(R.id.ll_setting_printertype);
        ll_setting_usbAddress = findViewById(R.id.ll_setting_usbAddress);
        ll_setting_printnum = findViewById(R.id.ll_setting_printnum);
        ll_setting_qrprintnum = findViewById(R.id.ll_setting_qrprintnum);
        ll_setting_font = findViewById(R.id.ll_setting_font);
        updateView();
    }

    /**
     * 更新view
     */
    private void updateView() {
        // The printing rows are only managed when the stored bankAppType is 3. Otherwise only the
        // isMisPrint row is hidden, and the other rows keep the visibility set in the layout.
        if (ParamsUtil.getInt(AppParam.System.bankAppType) == 3) {
            ll_setting_ismisprint.setVisibility(View.VISIBLE);
            // Default true matches the switch default in initData, so with nothing stored the rows
            // are shown and the switch reads on.
            if (ParamsUtil.getBoolean(AppParam.System.isMisPrint, true)) {
                ll_setting_printnum.setVisibility(View.VISIBLE);
                ll_setting_qrprintnum.setVisibility(View.VISIBLE);
                ll_setting_font.setVisibility(View.VISIBLE);
                ll_setting_externprinter.setVisibility(View.VISIBLE);
                // The type and address rows need the external printer flag as well. For example,
                // type 3 with isMisPrint true and isExternPrinter false shows the count, font and
                // external switch rows but hides the type and address rows.
                if (ParamsUtil.getBoolean(AppParam.System.isExternPrinter, false)) {
                    ll_setting_printertype.setVisibility(View.VISIBLE);
                    ll_setting_usbAddress.setVisibility(View.VISIBLE);
                } else {
                    ll_setting_printertype.setVisibility(View.GONE);
                    ll_setting_usbAddress.setVisibility(View.GONE);
                }
            } else {
                ll_setting_externprinter.setVisibility(View.GONE);
                ll_setting_printertype.setVisibility(View.GONE);
                ll_setting_usbAddress.setVisibility(View.GONE);
                ll_setting_printnum.setVisibility(View.GONE);
                ll_setting_qrprintnum.setVisibility(View.GONE);
                ll_setting_font.setVisibility(View.GONE);
            }
        } else {
            ll_setting_ismisprint.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化data
     */
    private void initData() {
        et_setting_printnum.setText(ParamsUtil.getString(AppParam.System.print_num));
        // Places the cursor after the loaded text so typing appends to it.
        et_setting_printnum.setSelection(et_setting_printnum.getText().length());
        et_setting_qrprintnum.setText(ParamsUtil.getString(AppParam.System.print_qrnum));
        et_setting_qrprintnum.setSelection(et_setting_qrprintnum.getText().length());
        et_setting_printnum.requestFocus();
        sw_setting_ismisprint.setChecked(ParamsUtil.getBoolean(AppParam.System.isMisPrint,true));
        sw_setting_externprinter.setChecked(ParamsUtil.getBoolean(AppParam.System.isExternPrinter,false));
        // The stored integer type is shown as its label from printerTypeMap; when the user picks a
        // model, onClick maps the label back with getKey.
        String printertype = AppConstant.printerTypeMap.get(ParamsUtil.getInt(AppParam.System.externPrinterType));
        tv_setting_printertype.setText(printertype);
        tv_setting_usbAddress.setText(ParamsUtil.getString(AppParam.System.externPrinterAddress));
    }

    /**
     * 初始化监听事件
     */
    private void initListener() {
        et_setting_printnum.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_printnum, AppParam.System.print_num));
        et_setting_qrprintnum.addTextChangedListener(new CustomTextWatcher(false, false, et_setting_qrprintnum, AppParam.System.print_qrnum));
        ll_setting_font.setOnClickListener(this);
        ll_setting_printertype.setOnClickListener(this);
        ll_setting_usbAddress.setOnClickListener(this);
        sw_setting_ismisprint.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is written before updateView because updateView reads it back from
                // ParamsUtil, not from the switch.
                ParamsUtil.setBoolean(AppParam.System.isMisPrint, isChecked);
                updateView();
            }
        });
        sw_setting_externprinter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean(AppParam.System.isExternPrinter, isChecked);
                updateView();
            }
        });
    }

    /**
     * 监听事件
     */
    private class CustomTextWatcher implements TextWatcher {
        /**
         * Set on the first beforeTextChanged call, so oldStr keeps the text from before the first
         * edit rather than from the last keystroke. The restoring setText re-enters
         * beforeTextChanged but cannot overwrite it.
         */
        private boolean save = false;
        private boolean isHasTrans;
        private boolean isHasReverse;
        private EditText editText;
        private String key;
        private String oldStr;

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
            // Both watchers in this class are built with both flags false, so this lock branch
            // does not run here. When either flag is set, any text other than oldStr (case
            // ignored) is undone with a 请结算 toast.
            if ((isHasTrans || isHasReverse) && !s.toString().equalsIgnoreCase(oldStr)) {
                editText.setText(oldStr);
                editText.setSelection(editText.length());
                ToastUtils.show(SettingPrintActivity.this, "请结算");
                return;
            }
            // 打印份数只允许 0 到 3
            if (s.toString() != null && s.toString().length() > 0 && (Integer.valueOf(s.toString()) < 0 || Integer.valueOf(s.toString()) > 3 )) {
                editText.setText(oldStr);
                editText.setSelection(editText.length());
                ToastUtils.show(SettingPrintActivity.this, "输入有误");
                return;
            } else {
                // Valid text is saved on every keystroke under this watcher's key.
                ParamsUtil.setString(key,s.toString());
            }
        }
    }

    /**
     * 监听事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;
            case R.id.ll_setting_font:
                if(ViewUtils.isFastClick()){
                    break;
                }
                // Default 1 selects the second item. A stored value outside 0..1 is reset to 1
                // because the dialog has only two entries.
                int index = ParamsUtil.getInt(AppParam.System.print_font,1);
                final String[] items = {"小字体", "中字体"};
                if (index < 0 || index > 1){
                    index = 1;
                }
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请设置打印字体")
                        .setCheckedIndex(index)
                        .addItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the item position, so 0 stores the small font and 1 the
                                // medium font, matching the index read above.
                                ParamsUtil.setInt(AppParam.System.print_font,which);
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;
            case R.id.ll_setting_printertype:
                if(ViewUtils.isFastClick()){
                    break;
                }
                ParamsUtil.getInt(AppParam.System.externPrinterType);
                String str = "";
                // The labels are joined with commas and split back into an array, so items2
                // follows printerTypeMap's iteration order, and String.split drops the empty piece
                // after the trailing comma.
                for (Map.Entry<Integer, String> entry : AppConstant.printerTypeMap.entrySet()) {
                    str = str+entry.getValue()+",";
                }
                Log.i("debug","str："+str);
                final String[] items2 = str.split(",");
                // No checked index is set, so the dialog opens without the current model marked.
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择外置打印机型号")
                        .addItems(items2, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // getKey turns the chosen label back into its integer key;
                                // updateView then reapplies row visibility.
                                ParamsUtil.setInt(AppParam.System.externPrinterType,getKey(AppConstant.printerTypeMap,items2[which]));
                                tv_setting_printertype.setText(items2[which]);
                                updateView();
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;
            case R.id.ll_setting_usbAddress:
                if(ViewUtils.isFastClick()){
                    break;
                }
                LayoutInflater inflater = LayoutInflater.from(this);
                View usbLinkView = inflater.inflate(R.layout.usb_link, null);
                TextView usb_tv = usbLinkView.findViewById(R.id.textView1);
                ListView lv = usbLinkView.findViewById(R.id.listView1);
                // A null result from PosPrinterDev is replaced by an empty list, so the count
                // reads 0 and the list shows no rows.
                List<String> usblist = PosPrinterDev.GetUsbPathNames(this);
                if (usblist == null) {
                    usblist = new ArrayList<String>();
                }
                String usbCountText = "USB设备：" + usblist.size();
                usb_tv.setText(usbCountText);
                lv.setAdapter(
                        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, usblist));
                final AlertDialog aldialog = new AlertDialog.Builder(this).setView(usbLinkView).create();
                aldialog.show();

                // usblist may be reassigned above, so the anonymous listener needs this
                // effectively final copy.
                final List<String> finalUsblist = usblist;
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Picking a path shows it, stores it as externPrinterAddress and closes
                        // the dialog. Closing the dialog without a pick leaves the stored address
                        // unchanged.
                        tv_setting_usbAddress.setText(finalUsblist.get(position));
                        ParamsUtil.setString(AppParam.System.externPrinterAddress,finalUsblist.get(position));
                        aldialog.cancel();
                    }
                });
                break;
        }
    }

    /**
     * 按值查找对应的键，未找到时返回0
     * @param map
     * @param value
     * @return
     */
    private Integer getKey(Map<Integer,String> map,String value){
        Integer key = 0;
        // Scans every entry without stopping, so when several keys share the label, the last one
        // in iteration order is returned.
        for (Map.Entry<Integer, String> entry : map.entrySet()) {

            if (value.equals(entry.getValue())) {
                key =entry.getKey();
            }
        }
        return key;
    }
}
