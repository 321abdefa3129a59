/*
 * Groups other terminal settings. Four switches write their boolean straight to ParamsUtil. Two
 * confirm dialogs delete stored records, and two single-choice dialogs store an index. A
 * multi-choice dialog stores payment method switches as a string of '0' and '1' flags. Switch
 * states are loaded before their listeners are attached, so loading writes nothing back. Each row
 * action is skipped when ViewUtils.isFastClick() returns true.
 */
package com.braletec.cashier.activity.manager;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.database.ReverseWaterDb;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ViewUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

public class SettingOtherActivity extends BaseActivity implements View.OnClickListener {
    private Switch sw_setting_isSendWaterToBmp;
    private Switch sw_setting_isMisBio;
    private Switch sw_setting_isRefund;
    private Switch sw_setting_isCanClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置内容
        setContentView(R.layout.activity_setting_other);

        // 初始化标题栏
        View mTitleBarView = findViewById(R.id.title_bar);
        ((TextView) mTitleBarView.findViewById(R.id.tv_title)).setText("其他功能设置");
        mTitleBarView.findViewById(R.id.im_left).setOnClickListener(this);

        sw_setting_isSendWaterToBmp = findViewById(R.id.sw_setting_isSendWaterToBmp);
        sw_setting_isMisBio = findViewById(R.id.sw_setting_isMisBio);
        sw_setting_isRefund = findViewById(R.id.sw_setting_isRefund);
        sw_setting_isCanClose = findViewById(R.id.sw_setting_isCanClose);

        sw_setting_isSendWaterToBmp.setChecked(ParamsUtil.getBoolean(AppParam.System.isSendWaterToBmp, false));
        sw_setting_isMisBio.setChecked(ParamsUtil.getBoolean(AppParam.System.isMisBio, false));
        // isRefundByBills defaults to true when unset, unlike the other three switches, so a new
        // install shows this one on.
        sw_setting_isRefund.setChecked(ParamsUtil.getBoolean(AppParam.System.isRefundByBills, true));
        sw_setting_isCanClose.setChecked(ParamsUtil.getBoolean(AppParam.System.isCanClose, false));

        // 注册监听
        findViewById(R.id.ll_setting_clear_water).setOnClickListener(this);
        findViewById(R.id.ll_setting_clear_reverse).setOnClickListener(this);
        findViewById(R.id.ll_setting_autorun).setOnClickListener(this);
        findViewById(R.id.ll_setting_recharge_switch).setOnClickListener(this);
        findViewById(R.id.ll_setting_loading_style).setOnClickListener(this);

        // Each change is saved at once; there is no save button or undo on this screen.
        sw_setting_isSendWaterToBmp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean(AppParam.System.isSendWaterToBmp, isChecked);
            }
        });
        sw_setting_isMisBio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean(AppParam.System.isMisBio, isChecked);
            }
        });
        sw_setting_isRefund.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean(AppParam.System.isRefundByBills, isChecked);
            }
        });
        sw_setting_isCanClose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamsUtil.setBoolean(AppParam.System.isCanClose, isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;

            // The dialog asks about all records, and WaterDb.clearWater is called with no
            // arguments.
            case R.id.ll_setting_clear_water://清除流水

                if (ViewUtils.isFastClick()) break;
                // Deletion runs only from the "删除" action, after the dialog is dismissed; cancel
                // leaves the records untouched.
                new QMUIDialog.MessageDialogBuilder(this)
                        .setTitle("清除流水")
                        .setMessage("确定删除所有流水吗？")
                        .addAction("取消", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .addAction(0, "删除", QMUIDialogAction.ACTION_PROP_NEGATIVE, new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                                WaterDb.clearWater();

                            }
                        })
                        .create()
                        .show();
                break;

            case R.id.ll_setting_clear_reverse:
                if (ViewUtils.isFastClick()) break;
                new QMUIDialog.MessageDialogBuilder(this)
                        .setTitle("清除冲正标志")
                        .setMessage("确定删除冲正数据吗？")
                        .addAction("取消", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .addAction(0, "删除", QMUIDialogAction.ACTION_PROP_NEGATIVE, new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                                // The reversal flag and its pending count are reset before the
                                // reverse records are deleted, so one tap clears "isReversal",
                                // "haveReversalNum" and ReverseWaterDb together.
                                ParamsUtil.setBoolean("isReversal", false);
                                ParamsUtil.setInt("haveReversalNum", 0);

                                ReverseWaterDb.clearWater();
                                LoggerUtils.i("清除冲正流水成功！");

                            }
                        })
                        .create()
                        .show();
                break;

            case R.id.ll_setting_autorun:
                if (ViewUtils.isFastClick()) break;
                // A stored value out of range, such as 5 or -1, is shown as 0 so the checked index
                // matches one of the three items. The stored value is not changed until the user
                // picks one.
                int checkedIndex = ParamsUtil.getInt(AppParam.System.autoRun, 0);
                if (checkedIndex <0 || checkedIndex>2){
                    checkedIndex =0;
                }
                String[] items = {"不启动", "只启动服务", "启动应用和服务"};
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择启动方式")
                        .setCheckedIndex(checkedIndex)
                        .addItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the tapped row's position, 0 to 2, in the order of
                                // items. Picking saves at once and closes the dialog with no
                                // confirm step.
                                ParamsUtil.setInt(AppParam.System.autoRun, which);
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;

            case R.id.ll_setting_recharge_switch://充值开关
                if (ViewUtils.isFastClick()) break;
                String payItems = "";
                // The switch string holds one flag per position, and the default "1100000000" has
                // ten positions with the first two on. Only positions 0 to 5 are read, one for
                // each payment method listed below.
                String transSwtich = ParamsUtil.getString(AppParam.System.rechargeSwitch,"1100000000");
                LoggerUtils.d("transSwtich:" + transSwtich);
                if (!StringUtils.isEmpty(transSwtich)) {
                    // Builds a comma list of the positions that are on, e.g. "1100000000" gives
                    // "0,1,". Split drops the trailing empty part to give {"0","1"}, and
                    // storeItems becomes {0, 1}, which pre-checks the first two methods.
                    for (int i = 0; i < 6; i++) {
                        if (transSwtich.charAt(i) == '1') {
                            payItems = payItems + i;
                            payItems += ",";
                        }
                    }
                }
                // 没有选中项时不解析空串
                String[] split = payItems.isEmpty() ? new String[0] : payItems.split(",");
                int[] storeItems = new int[split.length];
                for (int i = 0; i < split.length; i++)
                    storeItems[i] = Integer.valueOf(split[i]);
                String[] items1 = {"银行卡支付", "总行扫码支付", "河北条码付","储值卡支付","现金记账","刷脸支付"};
                // The builder is final because the confirm action reads its checked indexes after
                // the user has made changes.
                final QMUIDialog.MultiCheckableDialogBuilder builder = new QMUIDialog.MultiCheckableDialogBuilder(this)
                        .setTitle("请选择支付方式")
                        .setCheckedItems(storeItems)
                        .addItems(items1, new DialogInterface.OnClickListener() {
                            // Tapping an item only toggles its check in the dialog; nothing is
                            // stored until the confirm action.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                builder.addAction("取消", new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                    }
                });
                builder.addAction(0, "确定", QMUIDialogAction.ACTION_PROP_NEGATIVE, new QMUIDialogAction.ActionListener() {
                    @Override
                    public void onClick(QMUIDialog dialog, int index) {
                        dialog.dismiss();
                        // Starts from ten zeros and sets '1' at each checked index, so checking
                        // items 0 and 3 stores "1001000000". An empty selection stores all zeros.
                        StringBuffer sb = new StringBuffer("0000000000");
                        int[] ints = builder.getCheckedItemIndexes();
                        // Checked indexes come from six items, so they are 0 to 5 and lie inside
                        // the ten-character buffer; positions 6 to 9 are written as '0'.
                        for (int i = 0; i < ints.length; i++)
                            sb.setCharAt(ints[i], '1');

                        LoggerUtils.d("rechargeSwitch:" + sb.toString());
                        ParamsUtil.setString(AppParam.System.rechargeSwitch, sb.toString());

                    }
                });
                builder.create().show();
                break;


            case R.id.ll_setting_loading_style:
                if (ViewUtils.isFastClick()) break;
                // checkedIndex from the autorun case is reused here. It is reloaded from
                // "loading_style" and limited to 0 to 2 in the same way, to match the three style
                // names.
                checkedIndex = ParamsUtil.getInt("loading_style", 0);
                if (checkedIndex <0 || checkedIndex>2){
                    checkedIndex =0;
                }
                String[] styles = {"标准", "简约", "全透明"};
                new QMUIDialog.CheckableDialogBuilder(this)
                        .setTitle("请选择界面风格")
                        .setCheckedIndex(checkedIndex)
                        .addItems(styles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes styles, so 0, 1 and 2 stand for the names in that
                                // array's order.
                                ParamsUtil.setInt("loading_style", which);
                                dialog.dismiss();
                            }
                        })
                        .create()
                        .show();
                break;

        }
    }
}
