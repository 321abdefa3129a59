/*
 * Settles the batch. After setting the shared pubBean to a settlement transaction, it opens the
 * totals print screen with printFlag "1", then the detail print screen, and finally clears every
 * stored transaction record. Both print screens share one request code.
 */
package com.braletec.cashier.activity.trans.bmp.bmpc;

import android.content.Intent;
import android.os.Bundle;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.activity.trans.common.PrintDetailsActivity;
import com.braletec.cashier.activity.trans.common.PrintTotalActivity;
import com.braletec.cashier.database.WaterDb;

public class BmpcSettleActivity extends TransBaseActivity {
	private String TAG = "BmpcSettleActivity";
	private static int RESCODE_MIS_COMM;
	private static int RESCODE_PRINT = 0x01;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void addTxnSteps() {
		addStep(new Runnable() {
			@Override
			public void run() {
				initPubBean();
				pubBean.setTransType(AppConstant.TransType.SETTLEMENT);
			}
		});

		addStep(new Runnable() {
			@Override
			public void run() {
				Intent printsettyIntent = new Intent(BmpcSettleActivity.this,
						PrintTotalActivity.class);
				printsettyIntent.putExtra("printFlag", "1");
				startActivity(printsettyIntent, RESCODE_PRINT);
			}
		});
		addStep(new Runnable() {
			
			@Override
			public void run() {
				Intent printDetailIntent = new Intent(BmpcSettleActivity.this, PrintDetailsActivity.class);
				startActivity(printDetailIntent, RESCODE_PRINT);
			}
		});
		// Clearing all stored records is registered after both print steps, so it follows them in
		// the step order.
		addStep(new Runnable() {
			
			@Override
			public void run() {
				// 清除所有流水
				WaterDb.clearWater();
			}
		});
	}
}
