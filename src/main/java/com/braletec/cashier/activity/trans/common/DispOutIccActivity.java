/*
 * Shows a "please take your card" loading dialog, then on a background thread halts PBOC
 * processing, card searching and the contact reader. If a card is still present it plays a prompt
 * and beeps until the card is removed. It then closes the dialog on the UI thread and finishes
 * with RESULT_OK.
 */
package com.braletec.cashier.activity.trans.common;

import android.os.AsyncTask;
import android.os.Bundle;

import com.braletec.cashier.R;
import com.braletec.cashier.activity.trans.TransBaseActivity;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.utils.LoadDialog;

public class DispOutIccActivity extends TransBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty);
        setTimeOut(0);
        LoadDialog.getLoadDialog().show(DispOutIccActivity.this, "请取走您的卡片");
        DispOut();
    }

    void DispOut() {
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... strings) {
                try {
                    // Readers are halted and powered down first, so the loop below only polls card
                    // presence.
                    DeviceHelper.getPBOC().abortPBOC();
                    DeviceHelper.getPBOC().stopCheckCard();
                    DeviceHelper.getRFCardReader().stopSearch();
                    DeviceHelper.getInsertCardReader().powerDown();
                    if (isCardExist()) {
                        playSound(SoundResource.OFFCARD);
                        // Each pass starts a 500 ms beep and sleeps 1000 ms, so presence is
                        // checked about once a second. Nothing bounds the wait; it ends only when
                        // isCardExist returns false.
                        while (true) {
                            if (!isCardExist()) {
                                break;
                            }
                            DeviceHelper.getBeeper().startBeep(500);
                            Thread.sleep(1000);
                        }
                    }
                    // Any exception is caught and logged and null is still returned, so
                    // onPostExecute always closes the dialog and finishes with RESULT_OK.
                    DeviceHelper.getBeeper().stopBeep();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                LoadDialog.getLoadDialog().close();
                finish(RESULT_OK);
            }
        }.execute();
    }

    @Override
    protected void addTxnSteps() {

    }
}
