package com.braletec.smarttms.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.smarttms.R;

/**
 * 输入框（标题 + 输入 + 确定/取消），用法：new MyAlertInputDialog(ctx).builder().setTitle(..)...show()
 */
public class MyAlertInputDialog {
    private Context context;
    private Dialog dialog;
    private TextView tvTitle;
    private EditText etInput;
    private Button btPositive;
    private Button btNegative;

    public MyAlertInputDialog(Context context) {
        this.context = context;
    }

    public MyAlertInputDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.tms_dialog_input, null);
        tvTitle = view.findViewById(R.id.tv_tms_input_title);
        etInput = view.findViewById(R.id.et_tms_input);
        btPositive = view.findViewById(R.id.bt_tms_input_positive);
        btNegative = view.findViewById(R.id.bt_tms_input_negative);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        return this;
    }

    public MyAlertInputDialog setTitle(String title) {
        tvTitle.setText(title);
        return this;
    }

    public MyAlertInputDialog setEditText(String text) {
        etInput.setText(text);
        etInput.setSelection(etInput.getText().length());
        return this;
    }

    public MyAlertInputDialog setPositiveButton(String text, View.OnClickListener listener) {
        btPositive.setText(text);
        btPositive.setVisibility(View.VISIBLE);
        btPositive.setOnClickListener(listener);
        return this;
    }

    public MyAlertInputDialog setNegativeButton(String text, View.OnClickListener listener) {
        btNegative.setText(text);
        btNegative.setVisibility(View.VISIBLE);
        btNegative.setOnClickListener(listener);
        return this;
    }

    public String getResult() {
        return etInput.getText().toString();
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
