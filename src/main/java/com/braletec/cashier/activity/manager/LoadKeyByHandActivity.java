/*
 * Loads a master key into the PIN pad from values typed by hand. The button's listener reads an
 * index and a hex key string and accepts only keys of 16 or 32 characters. It converts the key
 * with BytesUtils.hexStringToBytes and passes it with the index to the pin pad's loadMainKey. A
 * false result or any exception shows a failure toast and keeps the screen open; success shows a
 * toast and finishes.
 */
package com.braletec.cashier.activity.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.StringUtils;
import com.braletec.utils.ToastUtils;

/**
 * 手动安装主密钥
 */
public class LoadKeyByHandActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_load_key_index;
	private EditText et_load_key_value;
	private Button bu_load_key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_load_key_hand);
		setTimeOut(0);
		
		View view = this.findViewById(R.id.title_bar);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("设置设置主密钥");
		view.findViewById(R.id.im_left).setOnClickListener(this);
		initView();
		initListener();
	}

	private void initView() {
		et_load_key_index = (EditText) this.findViewById(R.id.et_load_key_index);
		et_load_key_value = (EditText) this.findViewById(R.id.et_load_key_value);
		bu_load_key = (Button) this.findViewById(R.id.bu_load_key);
	}

	private void initListener() {
		// The load button has its own anonymous listener; the activity's onClick handles only the
		// back arrow.
		bu_load_key.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (StringUtils.isEmpty(et_load_key_index.getText().toString())) {
					ToastUtils.show(LoadKeyByHandActivity.this, "请设置主密钥索引");
					return;
				}
				// The index is parsed only after the empty check, so an empty field is reported
				// instead of reaching the parse.
				int index = Integer.valueOf(et_load_key_index.getText().toString());

				String keyValue = et_load_key_value.getText().toString();

				if (StringUtils.isEmpty(keyValue)) {
					ToastUtils.show(LoadKeyByHandActivity.this, "请设置主密钥");
					return;
				} else if (keyValue.length() != 16 && keyValue.length() != 32) {
					ToastUtils.show(LoadKeyByHandActivity.this, "请设置主密钥");
					return;
				}

				try {
					byte[] mkey = BytesUtils.hexStringToBytes(keyValue);
					boolean loaded = DeviceHelper.getPinpad().loadMainKey(index, mkey, null);

					LoggerUtils.d("loadMainKey:" + loaded);
					if (!loaded) {
						ToastUtils.show(LoadKeyByHandActivity.this, "安装主密钥失败");
						return;
					}

				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show(LoadKeyByHandActivity.this, "安装主密钥失败");
					return;
				}

				// Reached only when loadMainKey returned true without throwing.
				ToastUtils.show(LoadKeyByHandActivity.this, "安装主密钥成功");
				finish();
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.im_left:
			onBackPressed();
			break;
		}
	}

}
