/*
 * Lists log files with each file's name, a rounded size, and buttons to delete the file or upload
 * it by FTP. The constructor starts a thread that configures the shared FTPUtils instance from
 * stored FTP params, and uploads later use that ftpUtils field. Delete and upload each run in an
 * AsyncTask. The pre-step shows a load dialog on the adapter's context, which therefore has to be
 * an Activity. The background step does the file or network work. The post-step closes the dialog,
 * then either refreshes the rows or toasts the upload result.
 */
package com.braletec.cashier.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.adapter.item.LogFileItem;
import com.braletec.cashier.utils.LoadDialog;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.FTPUtils;
import com.braletec.utils.FileUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.ToastUtils;

import java.io.File;
import java.util.List;

public class LogListAdapter extends BaseListViewAdapter<LogFileItem> {


    /**
     * Assigned only by the constructor's thread, so it stays null until that thread has run.
     */
    private FTPUtils ftpUtils = null;

    public LogListAdapter(Context context, List<LogFileItem> dataList) {
        super(context, dataList);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //初始化
                ftpUtils = FTPUtils.getInstance();
                String ip = ParamsUtil.getString(AppParam.Comm.FTP_IP);
                int port = ParamsUtil.getInt(AppParam.Comm.FTP_PORT);
                String userName = ParamsUtil.getString(AppParam.Comm.FTP_USER);
                String password = ParamsUtil.getString(AppParam.Comm.FTP_PASSWORD);
                // FTP_SYSTEM falls back to 0 when unset and is passed on unchanged.
                int system = ParamsUtil.getInt(AppParam.Comm.FTP_SYSTEM, 0);

                // The init result is only logged; a failed init does not disable the upload
                // button.
                boolean ftpInit = ftpUtils.initFTPSetting(ip, port, userName, password, system);
                LoggerUtils.d("初始化FTP服务器：" + ftpInit);
            }
        }).start();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            view = View.inflate(context, R.layout.item_log, null);
            holder.tv_log_name = (TextView) view.findViewById(R.id.tv_log_name);
            holder.tv_log_size = (TextView) view.findViewById(R.id.tv_log_size);
            holder.tv_log_delete = (TextView) view.findViewById(R.id.tv_log_delete);
            // Keeps the layout's original delete text in the tag. A recycled row that showed "已删除"
            // can then restore that text when its new file still exists.
            holder.tv_log_delete.setTag(holder.tv_log_delete.getText());
            holder.tv_log_upload = (TextView) view.findViewById(R.id.tv_log_upload);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        final String name = mDataList.get(position).getName();
        holder.tv_log_name.setText(name);
        long size = mDataList.get(position).getSize();
        // Decimal units, integer division and strict comparisons: 2,500,000 bytes shows "2M",
        // 1,500 shows "1KB", and exactly 1000 shows "1000B".
        if (size > 1000000) {
            holder.tv_log_size.setText(size / 1000000 + "M");
        } else if (size > 1000) {
            holder.tv_log_size.setText(size / 1000 + "KB");
        } else {
            holder.tv_log_size.setText(size + "B");
        }
        // The delete state is read from disk on every bind, so a deleted file stays marked after
        // scrolling or a refresh.
        boolean logExists = new File(AppConstant.PathConst.LOGS_PATA + name).exists();
        holder.tv_log_delete.setEnabled(logExists);
        holder.tv_log_delete.setText(logExists ? (CharSequence) holder.tv_log_delete.getTag() : "已删除");
        holder.tv_log_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is marked deleted at once, without waiting for the background task. The
                // later notifyDataSetChanged rebinds the rows from file existence.
                deleteLogFile(name);
                v.setEnabled(false);
                ((TextView) v).setText("已删除");
            }
        });
        holder.tv_log_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadLogFile(name);
            }
        });

        return view;
    }

    class ViewHolder {
        TextView tv_log_name;
        TextView tv_log_size;
        TextView tv_log_delete;
        TextView tv_log_upload;
    }



    private void deleteLogFile(final String fileName){
        AsyncTask<String, Integer, Boolean> asyncTask = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                LoggerUtils.d("onPreExecute");
                // The cast requires an Activity context; any other Context throws
                // ClassCastException here.
                LoadDialog.getLoadDialog().show((Activity) context, "请稍后");
            }


            @Override
            protected Boolean doInBackground(String... params) {
                LoggerUtils.d("doInBackground ");
                String logsPath = AppConstant.PathConst.LOGS_PATA;
                String fileName = params[0];
                LoggerUtils.i("日志路径：" + logsPath + fileName);
                FileUtils.deleteFile(new File(logsPath + fileName), true);
                // The returned value is not read by onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                LoggerUtils.d("onPostExecute");

                LoadDialog.getLoadDialog().close();
                // Rebinding refreshes every row's delete button from the files now on disk.
                notifyDataSetChanged();
            }
        };
        asyncTask.execute(fileName);
    }

    private void uploadLogFile(final String fileName) {
        AsyncTask<String, Integer, Boolean> asyncTask = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                LoggerUtils.d("onPreExecute");
                LoadDialog.getLoadDialog().show((Activity) context, "请稍后");
            }

            @Override
            protected Boolean doInBackground(String... params) {
                LoggerUtils.d("doInBackground ");
                String logsPath = AppConstant.PathConst.LOGS_PATA;
                final String fileName = params[0];
                LoggerUtils.i("日志路径：" + logsPath + fileName);
                // shopId and posId default to "1". For shop 1, pos 1 and file a.log, the upload
                // goes to "LOG" + SEPARATOR + "1" under the name "1_a.log".
                String shopID = ParamsUtil.getString(AppParam.System.shopId, "1");
                String posID = ParamsUtil.getString(AppParam.System.posId, "1");
                String newPath = "LOG" + AppConstant.SEPARATOR + shopID;
                String newFileName = posID + "_" + fileName;
                boolean result = ftpUtils.uploadFile(logsPath + fileName, newPath, newFileName);
                LoggerUtils.i("上送结果：" + result);

                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                LoggerUtils.d("onPostExecute");
                LoadDialog.getLoadDialog().close();
                // result is the boolean returned by uploadFile in doInBackground, unboxed here.
                if (result) {
                    ToastUtils.show(context, "上传成功");
                } else {
                    ToastUtils.show(context, "上传失败");
                }
            }
        };
        asyncTask.execute(fileName);
    }

}
