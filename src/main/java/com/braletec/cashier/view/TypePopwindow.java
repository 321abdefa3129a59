/*
 * Shows a filter popup with two single-choice groups, payment type and status, each held in the
 * selected state of its TextViews. The constructor sizes the window the same way as the date
 * popup, marks the options that match the given codes through settingData, and wires the listeners
 * through selectState. Pressing finish turns the selected views back into Integer codes with
 * querenFangshi and querenZhangtai, stores them in payType and status, and passes them to the
 * CallBack; null stands for "all". Reset only clears highlights, so the fields keep their previous
 * codes until finish reads the views again.
 */
package com.braletec.cashier.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.utils.DisplayUtils;

/**
 * 实现一个PopupWidow窗口
 */
public class TypePopwindow extends PopupWindow {

    private Context context;
    private View conentView;
    /**
     * Left offset for showPopupWindow on older releases; it is set only when the width is capped
     * at 600 pixels.
     */
    private int xPos = 0;
    private final TextView tv_type_all;
    private final TextView tv_type_ali;
    private final TextView tv_type_weixin;
    private final TextView tv_type_yilian;
    private final TextView tv_type_yinhangka;
    private final TextView tv_status_all;
    private final TextView tv_status_succ;
    private final TextView tv_status_void;
    private final TextView tv_status_refund;
    private final TextView tv_status_fail;
    private CallBack callBack;
    /**
     * Current codes sent on finish, where null means no filter. They start as null and take the
     * constructor arguments only when those are non-null.
     */
    private Integer payType;
    private Integer status;
    private final TextView tv_type_scan;

    /**
     * setFangShi receives the payment type code and setZhuangtai the status code; either may be
     * null for "all".
     */
    public static interface CallBack{
        public void setFangShi(Integer fangshi);
        public void setZhuangtai(Integer zhuangtai);
    }

    /**
     * PayType codes 0 to 4 and Status codes 0 to 3 select the matching option; null or any other
     * code selects "all".
     */
    public TypePopwindow(final Activity context, Integer PayType, Integer Status) {
        this.context = context;


        // 加载popupwindow布局
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conentView = mLayoutInflater.inflate(R.layout.popup_dialog_type, null);
        // 设置整个popupwindow的宽和高
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
        // The height is the display height minus 200 pixels. The width is full on screen type 1
        // and otherwise capped at 600, with xPos centering the window, e.g. an 800-pixel-wide
        // screen gives xPos 100.
        h=h-200;
        setContentView(conentView);
        //按屏幕类型设置宽度
        if (DisplayUtils.getScreenType(context)==1) {
            setWidth(w);

        }else if (w>600) {
            setWidth(600);
            xPos=(w-600)/2;
        }else {
            setWidth(w);
        }
        setHeight(h);
        // 设置popupwindow可获取焦点
        setFocusable(true);
        // 设置popupwindow外部可点击
        setOutsideTouchable(true);
        update();
        // 设置popupwindow背景
        setBackgroundDrawable(new ColorDrawable(0));
        // 设置动画效果
        setAnimationStyle(R.style.AnimationPreview);
        // 设置按钮监听
        TextView ll_back1 = (TextView) conentView.findViewById(R.id.ll_back1);
        tv_type_all = (TextView) conentView.findViewById(R.id.tv_type_all);
        tv_type_ali = (TextView) conentView.findViewById(R.id.tv_type_ali);
        tv_type_weixin = (TextView) conentView.findViewById(R.id.tv_type_weixin);
        tv_type_yilian = (TextView) conentView.findViewById(R.id.tv_type_yilian);
        // This field is bound to R.id.tv_type_bankcard and maps to payment code 0.
        tv_type_yinhangka = (TextView) conentView.findViewById(R.id.tv_type_bankcard);
        tv_type_scan = (TextView) conentView.findViewById(R.id.tv_type_scan);
        tv_status_all = (TextView) conentView.findViewById(R.id.tv_status_all);
        tv_status_succ = (TextView) conentView.findViewById(R.id.tv_status_succ);
        tv_status_void = (TextView) conentView.findViewById(R.id.tv_status_void);
        tv_status_refund = (TextView) conentView.findViewById(R.id.tv_status_refund);
        tv_status_fail = (TextView) conentView.findViewById(R.id.tv_status_fail);
        Button bu_reset = (Button) conentView.findViewById(R.id.bu_reset);
        Button bu_finish = (Button) conentView.findViewById(R.id.bu_finish);


        // Must follow the findViewById calls, since it selects the views found above.
        settingData(PayType, Status);

        //状态选择器
        selectState();


        //返回键关闭
        ll_back1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        //重置按钮，全部重置
        bu_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quxiaoFangshi();
                quxiaoZhangtai();
            }
        });

        // Order matters: the two queren methods refresh payType and status from the views before
        // the callback reads them. callBack must be set through setCallBack before this button is
        // pressed.
        bu_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                querenFangshi();
                querenZhangtai();
               callBack.setFangShi(payType);
                callBack.setZhuangtai(status);
                dismiss();
            }
        });
    }

    private void settingData(Integer PayType, Integer Status) {
        // An out-of-range code is still stored. For example, Status 7 sets status to 7 and
        // highlights "all"; on finish "all" is still selected, so status becomes null.
        if (Status!=null){
            status=Status;
            switch (Status){
                case  0 :
                    tv_status_fail.setSelected(true);
                    break;
                case  1 :
                    tv_status_succ.setSelected(true);
                    break;
                case  2 :
                    tv_status_void.setSelected(true);
                    break;
                case  3 :
                    tv_status_refund.setSelected(true);
                    break;
                default:
                    tv_status_all.setSelected(true);
                    break;
            }
        }else {
            tv_status_all.setSelected(true);
        }
        // Payment codes are 0 bank card, 1 scan, 2 weixin, 3 ali and 4 yilian. Other codes
        // highlight "all" but stay in payType until finish.
        if (PayType!=null){
            payType=PayType;
            switch (PayType){
                case 0:
                    tv_type_yinhangka.setSelected(true);
                    break;
                case 1:
                    tv_type_scan.setSelected(true);
                    break;
                case 2:
                    tv_type_weixin.setSelected(true);
                    break;
                case 3:
                    tv_type_ali.setSelected(true);
                    break;
                case 4:
                    tv_type_yilian.setSelected(true);
                    break;
                default:
                    tv_type_all.setSelected(true);
                    break;
            }
        }else {
            tv_type_all.setSelected(true);
        }
    }

    /**
     * Maps the selected status view to its code: all gives null, fail 0, succ 1, void 2 and refund
     * 3. If none is selected, for instance after reset or after deselecting the only choice,
     * status keeps its earlier value.
     */
    private void querenZhangtai() {
        if (tv_status_all.isSelected()){
            status= null;
            return;
        }
        if (tv_status_fail.isSelected()){
            status=0;
            return;
        }
        if (tv_status_succ.isSelected()){
            status=1;
            return;
        }
        if (tv_status_void.isSelected()){
            status=2;
            return;
        }
        if (tv_status_refund.isSelected()){
            status=3;
            return;
        }

    }

    /**
     * Uses the same scheme for payment type, with "all" as null and the codes used by settingData;
     * with nothing selected, payType keeps its earlier value.
     */
    private void querenFangshi() {
        if (tv_type_all.isSelected()){
            payType = null;
            return;
        }
        if (tv_type_yinhangka.isSelected()){
            payType = 0;
            return;
        }
        if (tv_type_scan.isSelected()){
            payType = 1;
            return;
        }
        if (tv_type_weixin.isSelected()){
            payType = 2;
            return;
        }
        if (tv_type_ali.isSelected()){
            payType = 3;
            return;
        }
        if (tv_type_yilian.isSelected()){
            payType = 4;
            return;
        }
    }

    /**
     * Clears every payment type option; reset uses it, and so does each option before it is
     * selected.
     */
    private void quxiaoFangshi() {
        tv_type_all.setSelected(false);
        tv_type_ali.setSelected(false);
        tv_type_weixin.setSelected(false);
        tv_type_yilian.setSelected(false);
        tv_type_yinhangka.setSelected(false);
        tv_type_scan.setSelected(false);
    }
    /**
     * Clears every status option and is used the same way as quxiaoFangshi.
     */
    private void quxiaoZhangtai() {
        tv_status_all.setSelected(false);
        tv_status_succ.setSelected(false);
        tv_status_void.setSelected(false);
        tv_status_refund.setSelected(false);
        tv_status_fail.setSelected(false);
    }

    /**
     * Each option toggles within its own group. Tapping a selected option just deselects it, which
     * leaves the group empty; tapping another option first clears its group, so at most one option
     * per group is selected. The two groups never affect each other.
     */
    private void selectState() {
        tv_type_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_type_all.isSelected()){
                    tv_type_all.setSelected(false);
                }else {
                    quxiaoFangshi();
                    tv_type_all.setSelected(true);
                }
            }
        });
        tv_type_ali.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_type_ali.isSelected()){
                    tv_type_ali.setSelected(false);
                }else {
                    quxiaoFangshi();
                    tv_type_ali.setSelected(true);
                }
            }
        });
        tv_type_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_type_weixin.isSelected()){
                    tv_type_weixin.setSelected(false);
                }else {
                    quxiaoFangshi();
                    tv_type_weixin.setSelected(true);
                }
            }
        });
        tv_type_yilian.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_type_yilian.isSelected()){
                    tv_type_yilian.setSelected(false);
                }else {
                    quxiaoFangshi();
                    tv_type_yilian.setSelected(true);
                }
            }
        });
        tv_type_yinhangka.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_type_yinhangka.isSelected()){
                    tv_type_yinhangka.setSelected(false);
                }else {
                    quxiaoFangshi();
                    tv_type_yinhangka.setSelected(true);
                }
            }
        });
        tv_type_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_type_scan.isSelected()){
                    tv_type_scan.setSelected(false);
                }else {
                    quxiaoFangshi();
                    tv_type_scan.setSelected(true);
                }
            }
        });
        // "All" behaves like any other status option, so deselecting it leaves no status chosen.
        tv_status_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_status_all.isSelected()){
                    tv_status_all.setSelected(false);
                }else {
                    quxiaoZhangtai();
                    tv_status_all.setSelected(true);
                }
            }
        });
        tv_status_succ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_status_succ.isSelected()){
                    tv_status_succ.setSelected(false);
                }else {
                    quxiaoZhangtai();
                    tv_status_succ.setSelected(true);
                }
            }
        });
        tv_status_void.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_status_void.isSelected()){
                    tv_status_void.setSelected(false);
                }else {
                    quxiaoZhangtai();
                    tv_status_void.setSelected(true);
                }
            }
        });
        tv_status_refund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_status_refund.isSelected()){
                    tv_status_refund.setSelected(false);
                }else {
                    quxiaoZhangtai();
                    tv_status_refund.setSelected(true);
                }
            }
        });
        tv_status_fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_status_fail.isSelected()){
                    tv_status_fail.setSelected(false);
                }else {
                    quxiaoZhangtai();
                    tv_status_fail.setSelected(true);
                }
            }
        });
    }

    /**
     * 显示popupWindow
     */
    public void showPopupWindow(View parent) {
        // A second call while the popup is showing closes it instead of showing it again.
        if (!this.isShowing()) {
            // Below API 24 the window is placed by hand at xPos, just under the parent's bottom
            // edge on screen; newer releases use showAsDropDown.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                int[] loc = new int[2];
                parent.getLocationOnScreen(loc);
                int xOff = loc[0];
                int yOff = loc[1];
                showAtLocation(parent, Gravity.NO_GRAVITY, xPos, yOff+parent.getHeight());

            } else {
                this.showAsDropDown(parent);
            }
        } else {
            this.dismiss();
        }
    }
    /**
     * Replaces any earlier callback; the finish handler is its only reader.
     */
    public void setCallBack(CallBack callBack){
        this.callBack =callBack;
    }
}
