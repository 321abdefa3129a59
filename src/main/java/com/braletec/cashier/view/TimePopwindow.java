/*
 * Shows a filter popup for choosing a start and end date, kept as "yyyy-MM-dd" text in two
 * TextViews. The constructor sizes the window, fills both dates from the given strings or from
 * today, and wires the listeners. Preset options (all, today, yesterday, 3 days, 7 days) rewrite
 * both texts through selectState, while tapping a date field opens a DatePickerDialog through
 * setTime. The presets form a single-choice group held in each view's selected state, and
 * quxiaoState clears that group whenever a date is set by hand. Pressing finish passes both texts
 * to the CallBack, so setCallBack must be called before the user can press it.
 */
package com.braletec.cashier.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.utils.DisplayUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 实现一个PopupWidow窗口
 */
public class TimePopwindow extends PopupWindow {

    private Context context;
    private View conentView;
    /**
     * Left offset in pixels used by showPopupWindow on older releases; it stays 0 unless the width
     * is capped at 600.
     */
    private int xPos = 0;
    private final TextView tv_time_all;
    private final TextView tv_time_today;
    private final TextView tv_time_lastaday;
    private final TextView tv_time_3days;
    private final TextView tv_time_7days;
    private int[] mSelectTimeTerm;
    private int[] typedata;
    private int[] typedata2;
    private String startTime;
    private Dialog dateDialog;
    private final TextView tv_pop_start;
    private final TextView tv_pop_end;
    private final Button bu_pop_finish;
    private TimePopwindow.CallBack callBack;
    private final Button bu_pop_cancle;

    /**
     * Receives the chosen range when finish is pressed; each method gets the raw text of its
     * field, which may be empty after the "all" preset.
     */
    public static interface CallBack{
        public void setStartTime(String time);
        public void setEndTime(String time);
    }

    /**
     * StartTime and EndTime are shown as given when non-empty; null or empty values fall back to
     * today's date.
     */
    public TimePopwindow(final Activity context, String StartTime, String EndTime) {
        this.context = context;


        // 加载popupwindow布局
        LayoutInflater mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        conentView = mLayoutInflater.inflate(R.layout.popup_dialog_time, null);
        // 设置整个popupwindow的宽和高
        int h = context.getWindowManager().getDefaultDisplay().getHeight();
        int w = context.getWindowManager().getDefaultDisplay().getWidth();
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
        tv_pop_start = (TextView) conentView.findViewById(R.id.tv_pop_start);
        tv_pop_end = (TextView) conentView.findViewById(R.id.tv_pop_end);
        tv_time_all = (TextView) conentView.findViewById(R.id.tv_time_all);
        tv_time_today = (TextView) conentView.findViewById(R.id.tv_time_today);
        tv_time_lastaday = (TextView) conentView.findViewById(R.id.tv_time_lastaday);
        tv_time_3days = (TextView) conentView.findViewById(R.id.tv_time_3days);
        tv_time_7days = (TextView) conentView.findViewById(R.id.tv_time_7days);
        bu_pop_cancle = (Button) conentView.findViewById(R.id.bu_pop_cancle);
        bu_pop_finish = (Button) conentView.findViewById(R.id.bu_pop_finish);

        // Needs the TextViews found above, so it must follow the findViewById calls.
        settingData(StartTime, EndTime);

        //状态选择器
        selectState();


        //返回键关闭
        ll_back1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        //开始时间选择
        tv_pop_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTime(1);
            }
        });
        //结束时间选择
        tv_pop_end.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTime(2);
            }
        });
        // The texts are passed exactly as shown, with no check that start comes before end;
        // callBack must already have been set through setCallBack.
        bu_pop_finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.setStartTime(tv_pop_start.getText().toString());
                callBack.setEndTime(tv_pop_end.getText().toString());
                dismiss();
            }
        });
        bu_pop_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void settingData(String StartTime, String EndTime) {
        Calendar mycalendar = Calendar.getInstance();
        // Given strings are shown in colorQueren, while defaults keep the layout's text color.
        // Both defaults come from the same Calendar instance, so start and end are the same day.
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
        if (!TextUtils.isEmpty(StartTime)){
            tv_pop_start.setText(StartTime);
            tv_pop_start.setTextColor(context.getResources().getColor(R.color.colorQueren));
        }else {
            tv_pop_start.setText(sdf1.format(mycalendar.getTime()));
        }
        if (!TextUtils.isEmpty(EndTime)){
            tv_pop_end.setText(EndTime);
            tv_pop_end.setTextColor(context.getResources().getColor(R.color.colorQueren));
        }else {
            tv_pop_end.setText(sdf1.format(mycalendar.getTime()));
        }
    }

    /**
     * A type of 1 writes the start field and any other value writes the end field; the picker
     * always opens on today's date, not on the date currently shown.
     */
    protected void setTime(final int type) {
        Calendar ca = Calendar.getInstance();
        DatePickerDialog dateDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        // A hand-picked date no longer matches any preset, so all preset
                        // highlights are cleared before the text is written.
                        quxiaoState();
                        if (type==1){
                            // DatePicker months are zero-based, hence the +1; month index 0 and
                            // day 5 become "01" and "05".
                            tv_pop_start.setText(String.format("%d-%02d-%02d", year, (monthOfYear + 1), dayOfMonth));
                        }else {
                            tv_pop_end.setText(String.format("%d-%02d-%02d", year, (monthOfYear + 1), dayOfMonth));
                        }
                    }

                }, ca.get(Calendar.YEAR), ca.get(Calendar.MONTH),
                ca.get(Calendar.DAY_OF_MONTH));
        dateDialog.show();
    }

    /**
     * Each preset toggles. Tapping a selected preset only clears its highlight and leaves the
     * dates as they are; tapping an unselected one clears the others, selects it and rewrites both
     * dates.
     */
    private void selectState() {
        tv_time_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_time_all.isSelected()){
                    tv_time_all.setSelected(false);
                }else {
                    quxiaoState();
                    tv_time_all.setSelected(true);
                    Calendar mycalendar = Calendar.getInstance();//获取当前日期
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                    // "All" leaves start empty and sets end to today, so the callback receives an
                    // empty start string.
                    tv_pop_start.setText("");
                    tv_pop_end.setText(sdf1.format(mycalendar.getTime()));
                }
            }
        });
        tv_time_today.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_time_today.isSelected()){
                    tv_time_today.setSelected(false);
                }else {
                    quxiaoState();
                    tv_time_today.setSelected(true);
                    Calendar mycalendar = Calendar.getInstance();//获取当前日期
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                    tv_pop_start.setText(sdf1.format(mycalendar.getTime()));
                    tv_pop_end.setText(sdf1.format(mycalendar.getTime()));
                }
            }
        });
        tv_time_lastaday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_time_lastaday.isSelected()){
                    tv_time_lastaday.setSelected(false);
                }else {
                    quxiaoState();
                    tv_time_lastaday.setSelected(true);
                    Calendar mycalendar = Calendar.getInstance();//获取当前日期
                    // For yesterday, the calendar is moved back one day before formatting, so
                    // start and end are both that day.
                    mycalendar.add(Calendar.DATE, -1);
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                    tv_pop_start.setText(sdf1.format(mycalendar.getTime()));
                    tv_pop_end.setText(sdf1.format(mycalendar.getTime()));
                }
            }
        });
        tv_time_3days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_time_3days.isSelected()){
                    tv_time_3days.setSelected(false);
                }else {
                    quxiaoState();
                    tv_time_3days.setSelected(true);
                    Calendar mycalendar = Calendar.getInstance();//获取当前日期
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                    // End is formatted before the calendar is moved back, so the range runs from
                    // three days earlier up to today, four calendar days in all.
                    tv_pop_end.setText(sdf1.format(mycalendar.getTime()));
                    mycalendar.add(Calendar.DATE, -3);
                    tv_pop_start.setText(sdf1.format(mycalendar.getTime()));
                }
            }
        });
        tv_time_7days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tv_time_7days.isSelected()){
                    tv_time_7days.setSelected(false);
                }else {
                    quxiaoState();
                    tv_time_7days.setSelected(true);
                    Calendar mycalendar = Calendar.getInstance();//获取当前日期
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
                    tv_pop_end.setText(sdf1.format(mycalendar.getTime()));
                    // Follows the same pattern as the 3-day preset: end is today and start is
                    // seven days before it.
                    mycalendar.add(Calendar.DATE, -7);
                    tv_pop_start.setText(sdf1.format(mycalendar.getTime()));
                }
            }
        });
    }
    /**
     * Clears the highlight of every preset and leaves the date texts untouched.
     */
    private void quxiaoState() {
        tv_time_all.setSelected(false);
        tv_time_today.setSelected(false);
        tv_time_lastaday.setSelected(false);
        tv_time_3days.setSelected(false);
        tv_time_7days.setSelected(false);
    }
    /**
     * 显示popupWindow
     */
    public void showPopupWindow(View parent) {
        // Acts as a toggle: a second call while the popup is showing closes it.
        if (!this.isShowing()) {
            // Below API 24 the popup is placed by hand at xPos, directly under the parent, using
            // the parent's top on screen plus its height; newer releases use showAsDropDown.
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
     * Replaces any earlier callback; only the finish button reads it.
     */
    public void setCallBack(TimePopwindow.CallBack callBack){
        this.callBack =callBack;
    }
}
