package com.braletec.cashier.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.interfaces.DialogTimeOutListener;

/**
 * 通用对话框：标题 + 自定义内容 + 确定/取消按钮，可在一个按钮上显示倒计时，倒计时结束回调 DialogTimeOutListener
 */
public class CustomDialog extends Dialog {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Button countDownButton;
    private String countDownText;
    private int timeLeft;
    private DialogTimeOutListener timeOutListener;

    private final Runnable countDownTask = new Runnable() {
        @Override
        public void run() {
            timeLeft--;
            if (timeLeft > 0) {
                countDownButton.setText(countDownText + "(" + timeLeft + "s)");
                handler.postDelayed(this, 1000);
            } else {
                countDownButton.setText(countDownText);
                timeOutListener.onTimeOut(CustomDialog.this);
            }
        }
    };

    public CustomDialog(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
        if (timeOutListener != null && timeLeft > 0) {
            handler.removeCallbacks(countDownTask);
            countDownButton.setText(countDownText + "(" + timeLeft + "s)");
            handler.postDelayed(countDownTask, 1000);
        }
    }

    @Override
    public void dismiss() {
        handler.removeCallbacks(countDownTask);
        super.dismiss();
    }

    public static class Builder {
        private Context context;
        private String title;
        private View contentView;
        private String positiveText;
        private String negativeText;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private int timeOut;
        private boolean timeOutOnPositive;
        private DialogTimeOutListener timeOutListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        /**
         * @param sec        倒计时秒数
         * @param onPositive true 倒计时显示在确定按钮上，false 显示在取消按钮上
         * @param listener   倒计时结束回调
         */
        public Builder setTimeOut(int sec, boolean onPositive, DialogTimeOutListener listener) {
            this.timeOut = sec;
            this.timeOutOnPositive = onPositive;
            this.timeOutListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom_builder, null);

            TextView tvTitle = layout.findViewById(R.id.tv_custom_dialog_title);
            if (title == null) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setText(title);
            }

            if (contentView != null) {
                ((FrameLayout) layout.findViewById(R.id.fl_custom_dialog_content)).addView(contentView);
            }

            Button btPositive = layout.findViewById(R.id.bt_custom_dialog_positive);
            Button btNegative = layout.findViewById(R.id.bt_custom_dialog_negative);
            initButton(dialog, btPositive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            initButton(dialog, btNegative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);

            if (timeOutListener != null && timeOut > 0) {
                dialog.countDownButton = timeOutOnPositive ? btPositive : btNegative;
                dialog.countDownText = timeOutOnPositive ? positiveText : negativeText;
                if (dialog.countDownText == null) {
                    dialog.countDownText = "";
                }
                dialog.countDownButton.setVisibility(View.VISIBLE);
                dialog.timeLeft = timeOut;
                dialog.timeOutListener = timeOutListener;
                // 倒计时结束会自行处理，不允许返回键取消
                dialog.setCancelable(false);
            }
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(layout);
            if (contentView != null) {
                contentView.requestFocus();
            }
            return dialog;
        }

        private void initButton(final CustomDialog dialog, Button button, String text,
                                final OnClickListener listener, final int which) {
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.handler.removeCallbacks(dialog.countDownTask);
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
