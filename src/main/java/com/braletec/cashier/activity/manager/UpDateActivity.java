/*
 * Checks for a newer build of the app over FTP and installs it. onCreate starts CheckVersionTask,
 * which connects with FTP settings from ParamsUtil and downloads version.ini from the UPDATE
 * directory. On the UI thread it then parses that file as JSON into the version, versionCode and
 * apkName fields. If versionCode exceeds the running app's code, a dialog lets the user start
 * DownloadApkTask. That task fetches the file named by apkName, saves it as payment.apk, and
 * installApk hands it to the system installer. Failed downloads and parse errors show a toast and
 * finish the activity.
 */
package com.braletec.cashier.activity.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.MyApplication;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.LoadDialog;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.FTPUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

public class UpDateActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code for the unknown-sources settings screen; onActivityResult matches on it to
     * retry the install.
     */
    private static int RESCODE_INSTALL = 10;
    /**
     * Fixed local name for the downloaded package, whatever FILENAME the server lists; installApk
     * and onActivityResult both build their path from it.
     */
    public static final String APPS_LOCAL_NAME = "payment.apk";
    /**
     * Name of the version descriptor, used both as the remote file in the UPDATE directory and as
     * the local file under the SD card path.
     */
    public static final String VERSION_FILE = "version.ini";

    /**
     * Filled from version.ini in CheckVersionTask.onPostExecute and read later by the dialog and
     * DownloadApkTask. A key absent from the JSON leaves its field at its default, 0 or null, so a
     * missing VERSIONCODE means no update is offered.
     */
    private int versionCode;
    private String version;
    private String apkName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_with_title);

        View title_view = findViewById(R.id.title_bar);
        TextView tv_title = title_view.findViewById(R.id.tv_title);
        tv_title.setText("软件更新");
        title_view.findViewById(R.id.im_left).setOnClickListener(this);

        setTimeOut(0);

        // The check starts as soon as the page opens, with no user action needed.
        checkUndate();
    }

    private void checkUndate() {
        new CheckVersionTask().execute();
    }

    /**
     * The FTP work runs in doInBackground, while file parsing and all UI run in onPostExecute on
     * the main thread. The load dialog opened in onPreExecute is closed first thing in
     * onPostExecute on both outcomes.
     */
    private class CheckVersionTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            LoggerUtils.d("onPreExecute");
            LoadDialog.getLoadDialog().show(UpDateActivity.this, "请稍后");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            LoggerUtils.d("doInBackground ");
            FTPUtils ftpUtils = FTPUtils.getInstance();
            // The FTP settings are read from ParamsUtil on every run, with FTP_SYSTEM defaulting
            // to 0 when unset; a false result skips the download and the task returns false.
            boolean result = ftpUtils.initFTPSetting(ParamsUtil.getString(AppParam.Comm.FTP_IP),
                    ParamsUtil.getInt(AppParam.Comm.FTP_PORT),
                    ParamsUtil.getString(AppParam.Comm.FTP_USER),
                    ParamsUtil.getString(AppParam.Comm.FTP_PASSWORD),
                    ParamsUtil.getInt(AppParam.Comm.FTP_SYSTEM, 0));
            LoggerUtils.d("初始化FTP服务器：" + result);

            //下载文件
            if (result) {
                String localfile = AppConstant.PathConst.SDCARD_PATH + VERSION_FILE;
                LoggerUtils.i("配置文件保存路径：" + localfile);
                // The boolean download result becomes the task result handed to onPostExecute.
                result = ftpUtils.downLoadFile(localfile, "UPDATE", VERSION_FILE);

                LoggerUtils.i("下载结果：" + result);
                return result;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            LoggerUtils.d("onPostExecute");
            LoadDialog.getLoadDialog().close();
            if (aBoolean) {
                // Reads back the same local path that doInBackground wrote to.
                String file = AppConstant.PathConst.SDCARD_PATH + VERSION_FILE;

                FileInputStream localFileInputStream = null;
                try {
                    localFileInputStream = new FileInputStream(new File(file));
                    // The buffer is sized from available() and filled with a single read call; the
                    // bytes are then decoded by BytesUtils and parsed as a JSON object.
                    byte[] content = new byte[localFileInputStream.available()];
                    localFileInputStream.read(content);

                    Thread.sleep(100);

                    String result = BytesUtils.getString(content);
                    LoggerUtils.i("version.ini：" + result);
                    // Content that is not valid JSON throws here. The exception is caught below
                    // and shows the same failure toast as a failed download before closing the
                    // page.
                    JSONObject json = new JSONObject(result);

                    if (json.has("VERSION"))
                        version = json.getString("VERSION");

                    if (json.has("VERSIONCODE"))
                        versionCode = json.getInt("VERSIONCODE");

                    if (json.has("FILENAME"))
                        apkName = json.getString("FILENAME");

                    // An update is offered only when the remote code is strictly greater. For
                    // example, remote 12 against installed 11 shows the dialog, while 11 against
                    // 11 shows the no-update toast and finishes.
                    if (versionCode > MyApplication.getInstance().getVersionCode()) {
                        QMUIDialog.MessageDialogBuilder builder =
                                new QMUIDialog.MessageDialogBuilder(UpDateActivity.this);
                        // Touches outside the dialog do not close it, so the user picks one of the
                        // two actions.
                        builder.setTitle("版本更新").setMessage("发现新版本" + version + "，是否更新？")
                                .setCanceledOnTouchOutside(false)
                                .addAction("取消", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        // Cancel only closes the dialog; this activity is not
                                        // finished and stays open.
                                        dialog.dismiss();
                                    }
                                })
                                .addAction(0, "更新", 2,
                                        new QMUIDialogAction.ActionListener() {
                                            @Override
                                            public void onClick(QMUIDialog dialog, int index) {
                                                // The dialog is dismissed before the download task
                                                // starts, and that task opens its own load dialog in
                                                // onPreExecute.
                                                dialog.dismiss();
                                                downLoadFtpFiles();
                                            }
                                        });
                        builder.create().show();

                    } else {
                        ToastUtils.show(UpDateActivity.this, "不需要更新");
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(UpDateActivity.this, "下载失败");
                    finish();
                } finally {
                    if (localFileInputStream != null) {
                        try {
                            localFileInputStream.close();
                        } catch (IOException localIOException) {
                        }
                    }
                }
            } else {
                ToastUtils.show(UpDateActivity.this, "下载失败");
                finish();
            }
        }
    }

    private void downLoadFtpFiles() {
        new DownloadApkTask().execute();
    }

    /**
     * Repeats CheckVersionTask's connection step and then downloads the package; its result
     * decides between installing and finishing.
     */
    private class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            LoggerUtils.d("onPreExecute");
            LoadDialog.getLoadDialog().show(UpDateActivity.this, "请稍后");
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            LoggerUtils.d("doInBackground ");
            FTPUtils ftpUtils = FTPUtils.getInstance();
            boolean result = ftpUtils.initFTPSetting(ParamsUtil.getString(AppParam.Comm.FTP_IP),
                    ParamsUtil.getInt(AppParam.Comm.FTP_PORT),
                    ParamsUtil.getString(AppParam.Comm.FTP_USER),
                    ParamsUtil.getString(AppParam.Comm.FTP_PASSWORD),
                    ParamsUtil.getInt(AppParam.Comm.FTP_SYSTEM, 0));
            LoggerUtils.d("初始化FTP服务器：" + result);

            //下载文件
            if (result) {
                String localfile = AppConstant.PathConst.SDCARD_PATH + APPS_LOCAL_NAME;
                // apkName comes from the FILENAME key parsed earlier, so this task relies on
                // CheckVersionTask having run first, which the update dialog's order ensures.
                String remotefile = apkName;
                LoggerUtils.i("保存路径：" + localfile);
                // Whatever the remote name, the package is saved under the fixed local name, so
                // the install code can find it.
                result = ftpUtils.downLoadFile(localfile, "UPDATE", remotefile);

                LoggerUtils.i("下载结果：" + result);
                return result;
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            LoggerUtils.d("onPostExecute");
            LoadDialog.getLoadDialog().close();
            if (aBoolean) {
                ToastUtils.show(UpDateActivity.this, "下载成功");
                // installApk either starts the installer and finishes this activity, or shows the
                // permission prompt and leaves the page open.
                installApk();
            } else {
                ToastUtils.show(UpDateActivity.this, "下载失败");
                finish();
            }
        }
    }

    /**
     * Builds an ACTION_VIEW intent for the package and chooses how to address the file by platform
     * level. From O onward the app must be allowed to request package installs, and from N onward
     * a FileProvider content URI with a read grant is used. Before N, a plain file URI is used.
     */
    private void installApk() {
        String file = AppConstant.PathConst.SDCARD_PATH;
        LoggerUtils.i("文件路径：" + file + APPS_LOCAL_NAME);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // When installs are not allowed, the user is sent to the unknown-sources settings
            // screen under RESCODE_INSTALL. The method then returns without starting the installer
            // or finishing, and onActivityResult continues from there.
            boolean install = getPackageManager().canRequestPackageInstalls();
            if (install) {
                Uri contentUri = FileProvider.getUriForFile(this,
                        "com.braletec.cashier.fileProvider", new File(file + APPS_LOCAL_NAME));  //这里为定义的共享路径
                Log.d("file", "uri:" + contentUri);
                // The read grant lets the installer open the content URI served by this app's
                // FileProvider.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                new AlertDialog.Builder(this).setCancelable(false)
                        .setTitle("安装应用需要打开未知来源权限，请去设置中开启权限")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                                startActivityForResult(intent, RESCODE_INSTALL);
                            }
                        }).show();
                // Returning here skips the startActivity and finish at the end of the method.
                return;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(this,
                    "com.braletec.cashier.fileProvider", new File(file + APPS_LOCAL_NAME));  //这里为定义的共享路径
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(new File(file + APPS_LOCAL_NAME)), "application/vnd.android.package-archive");
        }
        // The installer is started and this page is closed in the same step.
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RESCODE_INSTALL) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean install = getPackageManager().canRequestPackageInstalls();
                if (install) {
                    String file = AppConstant.PathConst.SDCARD_PATH;
                    LoggerUtils.i("文件路径：" + file + APPS_LOCAL_NAME);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri contentUri = FileProvider.getUriForFile(this,
                            "com.braletec.cashier.fileProvider", new File(file + APPS_LOCAL_NAME));  //这里为定义的共享路径
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                    startActivity(intent);
                }
            }
        }
    }
}
