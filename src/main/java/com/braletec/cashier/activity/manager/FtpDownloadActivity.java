/*
 * Menu screen that opens the FTP setup, the log upload and the update screens. onCreate wires the
 * back arrow and the three rows to this activity's onClick, which routes by view id. Each screen
 * is started as a new activity on top of this one, so pressing back returns here.
 */
package com.braletec.cashier.activity.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.utils.ViewUtils;

/**
 * 配置ftp
 */
public class FtpDownloadActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ftp_download);
		setTimeOut(0);
		View view = this.findViewById(R.id.title_bar);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("FPT下载");
		view.findViewById(R.id.im_left).setOnClickListener(this);
		this.findViewById(R.id.ll_setting_ftp).setOnClickListener(this);
		this.findViewById(R.id.ll_setting_upload).setOnClickListener(this);
		this.findViewById(R.id.ll_setting_update).setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_left:
			onBackPressed();
			break;
		case R.id.ll_setting_ftp:
			// Navigation happens only when ViewUtils.isFastClick() returns false. The same guard
			// is applied to every row.
			if (!ViewUtils.isFastClick()) {
				Intent intent = new Intent(this, SettingFtpActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.ll_setting_update:
			if (!ViewUtils.isFastClick()) {
				Intent intent = new Intent(this, UpDateActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.ll_setting_upload:
			if (!ViewUtils.isFastClick()) {
				Intent intent = new Intent(this, UpLoadLogActivity.class);
				startActivity(intent);
			}
			break;
		
		
		}

	}

}
