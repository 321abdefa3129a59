/*
 * Collects a PIN from a serial PIN pad for the `PassWordBean` passed in the intent and returns it
 * to the caller. A worker thread initialises and opens the pad, then calls `GetPin` with the PAN
 * and a Handler. Key events come back as "INPUT" messages whose DATA value chooses finish, cancel,
 * remove a digit or add a digit. The on-screen field only mirrors the digit count with placeholder
 * zeros. Finishing, from the pad or the OK button, stores the pad's PIN block and `count` in the
 * bean and returns `RESULT_OK`. `onDestroy` closes the pad.
 */
package com.braletec.cashier.activity.trans.selfhelp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.bean.PassWordBean;
import com.braletec.cashier.device.XZPinPadUtils.XZPinpadUtils;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * 密码输入
 */
public class AutoInputPassWordActivity extends TransBaseActivity {
	private TextView tv_psw_tip;
	private EditText et_psw_content;
	private Button bu_psw_cancle;
	private Button bu_psw_ok;

	private PassWordBean passWordBean;
	private XZPinpadUtils pinpadUtils;
	private Thread thread;
	/**
	 * Number of digits typed on the pad, kept between 0 and 6 by the handler and reported as the
	 * PIN length.
	 */
	private int count;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_input_password);
		passWordBean = (PassWordBean) getIntent().getSerializableExtra(
				"PASSWORDBEAN");
		// Without the bean there is no title, tip or PAN for the pad, so the screen cancels at
		// once.
		if (passWordBean == null) {
			finish(RESULT_CANCELED);
			return;
		}

		initViews();

		initData();

		initListener();

		startInputPwd();
	}

	private void initViews() {
		View inc = findViewById(R.id.title_bar);
		((TextView) inc.findViewById(R.id.tv_title)).setText(passWordBean
				.getTitle());
		inc.findViewById(R.id.im_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		tv_psw_tip = (TextView) findViewById(R.id.tv_psw_tip);
		et_psw_content = (EditText) findViewById(R.id.et_psw_content);
		bu_psw_cancle = (Button) findViewById(R.id.bu_psw_cancle);
		bu_psw_ok = (Button) findViewById(R.id.bu_psw_ok);
		et_psw_content.setEnabled(false);// 输入框先禁用
		bu_psw_ok.setEnabled(false);// 确定先禁用

	}

	private void initData() {
		count = 0;
		tv_psw_tip.setText(passWordBean.getTips());
	}

	private void initListener() {

		et_psw_content.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ToastUtils.show(AutoInputPassWordActivity.this, "请在密码键盘上输入");
				// Returning false lets the touch still reach the field's own handling after the
				// hint is shown.
				return false;
			}
		});

		bu_psw_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish(RESULT_CANCELED);
			}
		});
		bu_psw_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty check applies only when the bean forbids an empty PIN. The field holds
				// one placeholder per digit, so it is empty exactly when `count` is 0.
				if (!passWordBean.isCanBeNull()
						&& StringUtils.isEmpty(et_psw_content.getText()
								.toString())) {
					ToastUtils.show(AutoInputPassWordActivity.this, "密码不可为空");
				} else {
					passWordBean.setPin(pinpadUtils.GetPinBlock());// 密码
					passWordBean.setPinLen(count);
					Intent intent = new Intent();
					intent.putExtra("PASSWORDBEAN", passWordBean);
					finish(RESULT_OK, intent.getExtras());
				}
			}
		});

	}

	/**
	 * 开启线程 启动密码键盘 获取密码
	 */
	private void startInputPwd() {

		// Created on the UI thread from `onCreate`, so `handleMessage` runs there and may update
		// views and finish the screen.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				Bundle b = msg.getData();

				String posCmd = b.getString("POSCMD");
				if ("INPUT".equals(posCmd)) {
					String data = b.getString("DATA");
					LoggerUtils.d("handler data:" + data);
					// "0D" returns the PIN like the OK button, and "0B" cancels.
					if ("0D".equals(data)) {
						passWordBean.setPin(pinpadUtils.GetPinBlock());// 密码
						passWordBean.setPinLen(count);
						Intent intent = new Intent();
						intent.putExtra("PASSWORDBEAN", passWordBean);
						finish(RESULT_OK, intent.getExtras());
					} else if ("0B".equals(data)) {
						finish(RESULT_CANCELED);
						return;
					} else if ("08".equals(data)) {
						// Removes one digit. A count of 3 becomes 2, and the field shows "00". At
						// 0, nothing changes.
						if (count > 0) {
							String Pin = "";
							count--;
							for (int i = 0; i < count; i++) {
								Pin += "0";
							}
							et_psw_content.setText(Pin);
						}
					} else if ("2A".equals(data)) {
						// Adds one digit, up to 6. A count of 2 becomes 3 and shows "000", and a
						// seventh key is ignored.
						if (count < 6) {
							String Pin = "";
							count++;
							for (int i = 0; i < count; i++) {
								Pin += "0";
							}
							et_psw_content.setText(Pin);
							LoggerUtils.d("pin:" + Pin);
						}
					}

				}
			}
		};

		// Pad setup is kept off the UI thread in the order `Init`, `Open`, `GetPin`. Each failure
		// posts a toast to the UI thread, records the message in field 44 and cancels.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				pinpadUtils = new XZPinpadUtils();
				if (null == pinpadUtils) {
					ToastUtils.toastOnUiThread(
							AutoInputPassWordActivity.this, "初始化密码键盘失败1");
					pubBean.setField44("初始化密码键盘失败1");
					finish(RESULT_CANCELED);
					return;
				}
				if (null == pinpadUtils.Init()) {
					ToastUtils.toastOnUiThread(
							AutoInputPassWordActivity.this, "初始化密码键盘失败");
					pubBean.setField44("初始化密码键盘失败");
					finish(RESULT_CANCELED);
					return;
				}
				if (!pinpadUtils.Open(ParamsUtil.getString(AppParam.Comm.MIS_PINPAD_PORT),
						ParamsUtil.getInt(AppParam.Comm.MIS_PINPAD_BAUDRATE))) {
					ToastUtils.toastOnUiThread(
							AutoInputPassWordActivity.this, "打开密码键盘串口失败");
					pubBean.setField44("打开密码键盘串口失败");
					finish(RESULT_CANCELED);
					return;
				}
				LoggerUtils.d("GetPin start");
				// A negative result means the pad did not start collecting the PIN. Otherwise its
				// key events arrive through the handler.
				if (pinpadUtils.GetPin(passWordBean.getPan(), handler) < 0) {
					ToastUtils.toastOnUiThread(
							AutoInputPassWordActivity.this, "启动密码键盘失败");
					pubBean.setField44("启动密码键盘失败");
					finish(RESULT_CANCELED);
					return;
				}

			}
		});
		thread.start();

	}

	@Override
	protected void addTxnSteps() {

	}

	@Override
	protected void onDestroy() {
		// The pad may still be null if the worker thread has not yet created it.
		if (pinpadUtils != null) {
			pinpadUtils.Close();
		}
		super.onDestroy();
	}
}
