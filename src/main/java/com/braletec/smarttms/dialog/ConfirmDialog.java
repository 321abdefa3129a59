package com.braletec.smarttms.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.smarttms.R;

/**
 * 提示确认框（图标 + 信息 + 确定/取消）
 */
public class ConfirmDialog extends Dialog {
    private ImageView ivLogo;
    private TextView tvMsg;
    private Button btPositive;
    private Button btNegative;

    public ConfirmDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tms_dialog_confirm);
        setCancelable(false);
        ivLogo = findViewById(R.id.iv_tms_confirm_logo);
        tvMsg = findViewById(R.id.tv_tms_confirm_msg);
        btPositive = findViewById(R.id.bt_tms_confirm_positive);
        btNegative = findViewById(R.id.bt_tms_confirm_negative);
    }

    public ConfirmDialog setLogoImg(int resId) {
        ivLogo.setImageResource(resId);
        ivLogo.setVisibility(View.VISIBLE);
        return this;
    }

    public ConfirmDialog setMsg(String msg) {
        tvMsg.setText(msg);
        return this;
    }

    public ConfirmDialog setPositiveBtn(View.OnClickListener listener) {
        btPositive.setOnClickListener(listener);
        return this;
    }

    public ConfirmDialog setNegativeBtn(View.OnClickListener listener) {
        btNegative.setOnClickListener(listener);
        return this;
    }
}
