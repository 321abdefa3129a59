/*
 * Maintenance menu with three entries: the FTP menu screen, a remote-management menu and
 * uninstalling this app. onClick routes by view id, and each row is guarded by
 * ViewUtils.isFastClick. The remote-management entry builds a SmartTmsMenu from a fixed server and
 * account, the shop and POS ids held in system parameters, and the log path constant, then shows
 * its menu.
 */
package com.braletec.cashier.activity.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.smarttms.SmartTmsMenu;
import com.braletec.utils.ViewUtils;

public class MaintainManagerActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintain_manager);
		setTimeOut(0);
		View view = this.findViewById(R.id.title_bar);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("厂家维护");
		view.findViewById(R.id.im_left).setOnClickListener(this);
		this.findViewById(R.id.ll_setting_ftp).setOnClickListener(this);
		this.findViewById(R.id.ll_setting_tms).setOnClickListener(this);
		this.findViewById(R.id.ll_setting_uninstall).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_left:
			onBackPressed();
			break;
		case R.id.ll_setting_ftp:
			if (!ViewUtils.isFastClick()) {
				Intent intent = new Intent(this, FtpDownloadActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.ll_setting_tms:
			if (!ViewUtils.isFastClick()) {
				// The shop and POS ids are read from parameters on every tap, so changed values
				// take effect the next time the menu is opened.
				SmartTmsMenu.getInstance(MaintainManagerActivity.this, "http://tms.example:19013/Tms/", "tmsuser",
						"YOUR_TMS_PASSWORD", ParamsUtil.getString(AppParam.System.shopId), ParamsUtil.getString(AppParam.System.posId),
						"YOUR_TMS_KEY", AppConstant.PathConst.LOGS_PATA).showMenu();
			}
			break;
		case R.id.ll_setting_uninstall:
			if (!ViewUtils.isFastClick()) {
				// ACTION_DELETE with a package: URI for this app asks the system to show its
				// uninstall prompt. The app is removed only if the user confirms there.
				Uri packageURI = Uri.fromParts("package", getPackageName(), null);
				Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
				startActivity(intent);
			}
			break;
		}
	}

}
