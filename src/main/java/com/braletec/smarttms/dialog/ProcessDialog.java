package com.braletec.smarttms.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braletec.smarttms.R;

/**
 * 下载/上传进度框
 */
public class ProcessDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView tvPercent;

    public ProcessDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tms_dialog_process);
        setCancelable(false);
        progressBar = findViewById(R.id.pb_tms_process);
        tvPercent = findViewById(R.id.tv_tms_process_percent);
    }

    /**
     * @param percent 0-100
     */
    public void setProcess(int percent) {
        progressBar.setProgress(percent);
        tvPercent.setText(percent + "%");
    }
}
