/*
 * Process-wide holder for one transparent loading dialog. show replaces any dialog still visible
 * with a new one bound to the given activity, and close dismisses the most recent one.
 */
package com.braletec.cashier.utils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.braletec.cashier.R;

public class LoadDialog {

  private static LoadDialog instance;

  private Dialog progressDialog;

  /**
   * Created on the first call and reused afterwards.
   */
  public static LoadDialog getLoadDialog() {
    if (instance == null) {
      instance = new LoadDialog();
    }
    return instance;
  }

  public void show(Activity activity) {
    this.show(activity, null, true);
  }

  public void show(Activity activity, String message) {
    this.show(activity, message, true);
  }

  public void show(Activity activity, String message, boolean isCancelable) {
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = new Dialog(activity, R.style.TransparentDialog);
    progressDialog.setContentView(R.layout.loading_dialog);
    // A touch outside never dismisses the dialog; isCancelable only decides whether the back key
    // cancels it.
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setCancelable(isCancelable);
    progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    TextView tvMessage = (TextView) progressDialog.findViewById(R.id.id_tv_loadingmsg);
    // A null or empty message hides the text view.
    if (message != null && message.length() > 0) {
      tvMessage.setVisibility(View.VISIBLE);
      tvMessage.setText(message);
    } else {
      tvMessage.setVisibility(View.GONE);
    }
    progressDialog.show();
  }

  public void close() {
    // show must have run first; before that progressDialog is null and this throws
    // NullPointerException.
    progressDialog.dismiss();
  }

}
