/*
 * Shows the terminal key management screen and sends each tap to one of four actions. Two rows
 * open key download screens, one row opens manual key loading, and one row edits the master key
 * index in place. The index is read from ParamsUtil as a string to prefill a numeric dialog. It is
 * written back as an int only when the confirm action parses the text. Every row action is skipped
 * when ViewUtils.isFastClick() returns true, so a repeated tap does not open a second screen or
 * dialog.
 */
package com.braletec.cashier.activity.manager;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.activity.trans.bmp.BmpKekDownActivity;
import com.braletec.cashier.activity.trans.pos.DownloadKekActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ViewUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

public class SettingKeyActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置内容
        setContentView(R.layout.activity_setting_key);

        // 初始化标题栏
        View mTitleBarView = findViewById(R.id.title_bar);
        ((TextView) mTitleBarView.findViewById(R.id.tv_title)).setText("终端秘钥管理");
        // The back arrow in the title bar shares this activity's onClick with the rows, so its id
        // must stay a case in the switch below.
        mTitleBarView.findViewById(R.id.im_left).setOnClickListener(this);

        // 注册监听
        findViewById(R.id.ll_setting_download_bmpkey).setOnClickListener(this);
        findViewById(R.id.ll_setting_download_key).setOnClickListener(this);
        findViewById(R.id.ll_setting_mkeyindex).setOnClickListener(this);
        findViewById(R.id.ll_setting_mkey).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;

            case R.id.ll_setting_download_bmpkey://下载BMP主密钥
                if (ViewUtils.isFastClick()) break;
                startActivityForResult(new Intent(this, BmpKekDownActivity.class), 0);
                break;

            case R.id.ll_setting_download_key://下载主密钥
                if (ViewUtils.isFastClick()) break;
                startActivityForResult(new Intent(this, DownloadKekActivity.class), 0);
                break;

            case R.id.ll_setting_mkeyindex://设置主密钥索引
                if (ViewUtils.isFastClick()) break;
                String mKeyIndex = ParamsUtil.getString(AppParam.System.mkeyIndex);
                LoggerUtils.d("mKeyIndex:" + mKeyIndex);
                // The builder is final because the confirm listener below reads its edit text.
                // That listener runs only on a tap, after create() has built the dialog, so
                // getEditText() is ready by then.
                final QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(this);
                // Number input limits the keyboard to digits, so typed text such as "007" parses
                // to 7 and is saved as 7, not as the text.
                builder
                        .setTitle("请输入主密钥索引")
                        .setDefaultText(mKeyIndex)
                        .setInputType(InputType.TYPE_CLASS_NUMBER)
                        .addAction("取消", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                dialog.dismiss();
                            }
                        })
                        .addAction("确定", new QMUIDialogAction.ActionListener() {
                            @Override
                            public void onClick(QMUIDialog dialog, int index) {
                                // The dialog is dismissed before parsing, so a bad value closes it
                                // and leaves only the toast; the user must reopen the row to try
                                // again.
                                dialog.dismiss();
                                LoggerUtils.d("onClick mKeyIndex:" + builder.getEditText().getText());
                                int value;
                                try {
                                    // Empty input, or a number too large for an int, throws here;
                                    // the stored index stays as it was and the user is told.
                                    value = Integer.valueOf(builder.getEditText().getText().toString());
                                    ParamsUtil.setInt(AppParam.System.mkeyIndex, value);
                                } catch (Exception e) {
                                    Toast.makeText(SettingKeyActivity.this, "主密钥索引无效", Toast.LENGTH_SHORT).show();
                                }

                            }
                        })
                        .create().show();
                break;

            // Manual key loading is started with startActivity, with no request code, unlike the
            // two download rows above.
            case R.id.ll_setting_mkey://主密钥加载（手动）
                if (ViewUtils.isFastClick()) break;
                startActivity(new Intent(this, LoadKeyByHandActivity.class));
                break;
        }
    }

}
