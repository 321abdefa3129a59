/*
 * Crash handler that writes any uncaught exception's stack trace to logcat and standard output,
 * then kills its own process and exits.
 */
package com.braletec.cashier.utils;

import android.app.Application;
import android.util.Log;

public class DemoUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
  /**
   * The Throwable is created in this class's static initializer, so its top frame names this
   * class.
   */
  private static String TAG = new Throwable().getStackTrace()[0].getClassName();

  private Application application;

  public DemoUncaughtExceptionHandler(Application application) {
    this.application = application;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable ex) {
    Log.e(TAG, "应用程序异常，请重启终端");
    Log.e(TAG, Log.getStackTraceString(ex));
    System.out.println("异常信息：\n" + Log.getStackTraceString(ex));

    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(0);
  }
}
