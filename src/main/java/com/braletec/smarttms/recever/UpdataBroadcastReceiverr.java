/*
 * Reacts to a download-finished broadcast by opening the system package installer for the APK
 * whose download id was saved earlier in shared preferences. onReceive compares the broadcast id
 * with the saved one and asks DownloadManager for the file's URI. It then chooses an install path
 * by API level. On 26 and up it first checks install permission, and otherwise opens the
 * unknown-sources settings page. On 24 and 25 it grants read access to the content URI. Below 24
 * it prefers the local file URI from getLocalFileUri.
 */
package com.braletec.smarttms.recever;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * 监听下载完成广播
 */

public class UpdataBroadcastReceiverr extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1 and a missing stored reference gives 0, so an intent without a
        // download id cannot match.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        //获取刚刚的下载的id
        SharedPreferences sharedPreferences = context.getSharedPreferences("downloadcomplete", 0);
        long refernece = sharedPreferences.getLong("refernece", 0);
        //如果下载的id与存储的相同，说明下载完成则安装
        if (refernece == id) {
            //根据当前id拿到该id对应的版本更新下载文件的Uri
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(context.DOWNLOAD_SERVICE);
            Uri downloadFileUri = downloadManager.getUriForDownloadedFile(id);
            // The URI is null when DownloadManager has no successfully downloaded file for this
            // id, and then nothing is launched.
            if (downloadFileUri == null) {
                return;
            }
            Intent installApkIntent = new Intent(Intent.ACTION_VIEW);

            Log.d("tms","sdk ver:"+android.os.Build.VERSION.SDK_INT);
            if (android.os.Build.VERSION.SDK_INT >= 26) {
                boolean b = context.getPackageManager().canRequestPackageInstalls();

                if(b){
                    Log.d("tms","downloadFileUri:"+downloadFileUri);
                    installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installApkIntent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                    installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(installApkIntent);
                }else{
                    // In this branch no installer is started, only the settings screen for this
                    // app's package.
                    Uri packageURI = Uri.parse("package:" + context.getPackageName());
                    Log.d("tms","packageURI:"+packageURI);
                    Intent intent1 = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,packageURI);
                    intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    //将用户引导至安装未知应用界面。
                    context.startActivity(intent1);
                }
            }else if (Build.VERSION.SDK_INT >= 24) {
                Log.d("tms","downloadFileUri:"+downloadFileUri);
                // The read grant lets the installer activity open the content URI that belongs to
                // DownloadManager.
                installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installApkIntent.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installApkIntent);
            } else {
                // Below API 24 the local file URI is preferred, and the content URI is used when
                // the query finds none.
                Uri localFileUri = getLocalFileUri(downloadManager, id);
                installApkIntent.setDataAndType(localFileUri != null ? localFileUri : downloadFileUri, "application/vnd.android.package-archive");
                installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(installApkIntent);
            }
        }

    }

    /**
     * Returns null for a null cursor, for no matching row, or for a null local-URI column. The
     * cursor is closed in finally on every path after the null check.
     */
    private static Uri getLocalFileUri(DownloadManager downloadManager, long id) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (localUri != null) {
                    return Uri.parse(localUri);
                }
            }
        } finally {
            cursor.close();
        }
        return null;
    }
}
