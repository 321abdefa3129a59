/*
 * Shows the device's Bluetooth address as text, as a barcode and as a QR code. onCreate sets up
 * the title bar, then initView looks up the views that initData fills. When BlueToothUtils returns
 * no address, only a hint to check Bluetooth is shown and both images stay empty.
 */
package com.braletec.cashier.activity.manager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.utils.BlueToothUtils;
import com.braletec.cashier.zxing.encoding.EncodingHandler;
import com.braletec.utils.StringUtils;
import com.google.zxing.WriterException;

public class DispBlueToothMacActivity extends BaseActivity implements View.OnClickListener {
	private ImageView iv_btmac_barCode;
	private ImageView iv_btmac_qrcode;
	private TextView tv_btmac;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_mac);
		
		View view = this.findViewById(R.id.title_bar);
		TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
		tv_title.setText("蓝牙MAC地址");
		view.findViewById(R.id.im_left).setOnClickListener(this);
		initView();
		initData();
	}

	private void initView() {
		iv_btmac_barCode = (ImageView) findViewById(R.id.iv_btmac_barCode);
		iv_btmac_qrcode = (ImageView) findViewById(R.id.iv_btmac_qrcode);
		tv_btmac = (TextView) findViewById(R.id.tv_btmac);
		
	}
	
	private void initData() {
		String btmac =  BlueToothUtils.getBluetoothAddress();
		if (!StringUtils.isEmpty(btmac)) {
			tv_btmac.setText("蓝牙MAC:" + btmac);
		
			// Each code is built in its own try block, so a failed 300 by 80 barcode still lets
			// the 300-pixel QR code be drawn. A failure only prints the stack trace and leaves
			// that image blank.
			try {
				// 条形码
				Bitmap bitmap = EncodingHandler.createBarCode(btmac, 300, 80);
				iv_btmac_barCode.setImageBitmap(bitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			
			try {
				// 二维码
				Bitmap bitmap = EncodingHandler.createQRCode(btmac, 300);
				iv_btmac_qrcode.setImageBitmap(bitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}			
		}
		else tv_btmac.setText("请检查蓝牙");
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
