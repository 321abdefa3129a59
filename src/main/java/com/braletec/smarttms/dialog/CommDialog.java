package com.braletec.smarttms.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.braletec.smarttms.R;

/**
 * 通讯进度提示框（连接中/发送中/接收中）
 */
public class CommDialog extends Dialog {
    private TextView tvMsg;

    public CommDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tms_dialog_comm);
        setCancelable(false);
        tvMsg = findViewById(R.id.tv_tms_comm_msg);
    }

    public void setMessage(String msg) {
        tvMsg.setText(msg);
    }
}
