/*
 * Lists the log files found in the log directory. onCreate sets the title and back button,
 * initView finds the list view, and initData scans the directory once. It then fills a
 * LogListAdapter with each file's name and its size from FileUtils.
 */
package com.braletec.cashier.activity.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.adapter.LogListAdapter;
import com.braletec.cashier.adapter.item.LogFileItem;
import com.braletec.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明：上传日志页面
 */
public class UpLoadLogActivity extends BaseActivity implements View.OnClickListener {
    private ListView lv_log;

    private LogListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_log);

        View title_view = findViewById(R.id.title_bar);
        TextView tv_title = (TextView)title_view.findViewById(R.id.tv_title);
        tv_title.setText("上传日志");
        title_view.findViewById(R.id.im_left).setOnClickListener(this);

        // initView must run first, because initData sets the adapter on the list view that
        // initView looks up.
        initView();
        initData();
    }

    private void initView(){
        lv_log = (ListView)findViewById(R.id.lv_log);
    }

    private void initData(){
        List<LogFileItem> items = new ArrayList<>();

        File file = new File(AppConstant.PathConst.LOGS_PATA);
        // listFiles returns null when the directory is missing or cannot be read; the null check
        // then leaves the list empty instead of throwing.
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                // Only regular files are listed, so subdirectories are skipped.
                if (files[i].isFile()) {
                    String fileName = files[i].getName();
                    long  fileSize = FileUtils.getFileTotalSize(files[i]);
                    items.add(new LogFileItem(fileName, fileSize));
                }
            }
        }
        // The adapter is built once from this snapshot, so files written after the page opens do
        // not appear until the activity is created again.
        adapter = new LogListAdapter(this, items);
        lv_log.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.im_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }
}
