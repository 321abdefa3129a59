package com.braletec.cashier.activity.trans.pos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;

/**
 * 自动签到：未签到时先签到，再按需下载银行参数、IC卡参数、AID和公钥。
 * autoFlag为2（全部参数下载）时签到和各项下载全部执行。
 */
public class PosAutoLoginActivity extends TransBaseActivity {

    private static int RESCODE_LOGIN = 1;
    private static int RESCODE_DOWNLOAD_PARAMS = 2;
    private static int RESCODE_DOWNLOAD_ICPARAMS = 3;
    private static int RESCODE_DOWNLOAD_AID = 4;
    private static int RESCODE_DOWNLOAD_CAPK = 5;

    /**
     * 2：全部参数下载
     */
    private int autoFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initDataBeforeSteps() {
        super.initDataBeforeSteps();
        autoFlag = getIntent().getIntExtra("autoFlag", 0);
        LoggerUtils.d(TAG + ": autoFlag " + autoFlag);
    }

    private boolean isAll() {
        return autoFlag == 2;
    }

    @Override
    protected void addTxnSteps() {

        //签到
        addStep(new Runnable() {
            @Override
            public void run() {
                if (isAll() || !ParamsUtil.getBoolean(AppParam.System.isLogin, false)) {
                    Intent intent = new Intent(PosAutoLoginActivity.this, PosLoginActivity.class);
                    startActivity(intent, RESCODE_LOGIN);
                }
            }
        });

        //银行参数下载
        addStep(new Runnable() {
            @Override
            public void run() {
                if (isAll() || ParamsUtil.getBoolean(AppParam.System.isUpdateParam, false)) {
                    Intent intent = new Intent(PosAutoLoginActivity.this, DownloadParamsActivity.class);
                    startActivity(intent, RESCODE_DOWNLOAD_PARAMS);
                }
            }
        });

        //IC卡参数下载（同时更新AID、公钥个数）
        addStep(new Runnable() {
            @Override
            public void run() {
                if (isAll() || ParamsUtil.getBoolean(AppParam.System.isUpdateEmvICParam, false)) {
                    Intent intent = new Intent(PosAutoLoginActivity.this, DownloadICParamsActivity.class);
                    startActivity(intent, RESCODE_DOWNLOAD_ICPARAMS);
                }
            }
        });

        //AID下载
        addStep(new Runnable() {
            @Override
            public void run() {
                if (isAll() || ParamsUtil.getBoolean(AppParam.System.isUpdateEmvAIDParam, false)) {
                    Intent intent = new Intent(PosAutoLoginActivity.this, DownloadAIDActivity.class);
                    intent.putExtra("COMMBEAN", new CommBean());
                    startActivity(intent, RESCODE_DOWNLOAD_AID);
                }
            }
        });

        //公钥下载
        addStep(new Runnable() {
            @Override
            public void run() {
                if (isAll() || ParamsUtil.getBoolean(AppParam.System.isUpdateEmvCAPK, false)) {
                    Intent intent = new Intent(PosAutoLoginActivity.this, DownloadCAPKActivity.class);
                    intent.putExtra("COMMBEAN", new CommBean());
                    startActivity(intent, RESCODE_DOWNLOAD_CAPK);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 任一步失败（各页面已提示原因）则结束，不再继续后面的下载
        if (requestCode == RESCODE_LOGIN || requestCode == RESCODE_DOWNLOAD_PARAMS
                || requestCode == RESCODE_DOWNLOAD_ICPARAMS || requestCode == RESCODE_DOWNLOAD_AID
                || requestCode == RESCODE_DOWNLOAD_CAPK) {
            if (resultCode != Activity.RESULT_OK) {
                LoggerUtils.d(TAG + ": step " + requestCode + " failed");
                pubBean.setField44(requestCode == RESCODE_LOGIN ? "签到失败" : "参数下载失败");
                finish(Activity.RESULT_CANCELED);
            }
        }
    }
}
