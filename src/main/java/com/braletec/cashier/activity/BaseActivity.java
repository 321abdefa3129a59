/*
 * Base screen for the app's activities. It records the current lifecycle stage in status and
 * registers each instance with ActivityManager on create, removing it on destroy. It also runs a
 * main-thread timer that calls onTimeOut, which by default is finish, once TimeOut seconds have
 * passed. The timer restarts on every onResume and whenever setTimeOut or setInterval is called.
 * When IntervalTimeMs is above zero it ticks and calls onInterval on each tick. Subclasses must
 * call super.onCreate before setTimeOut or setInterval, because the handler those methods use is
 * built there.
 */
package com.braletec.cashier.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.braletec.utils.ActivityManager;
import com.braletec.utils.DisplayUtils;
import com.braletec.utils.LoggerUtils;

public abstract class BaseActivity extends FragmentActivity {

    protected Context mContext;
    public final static int STATUS_NONE = 0;
    public final static int STATUS_CREATE = 1;
    public final static int STATUS_START = 2;
    public final static int STATUS_RESUME = 3;
    public final static int STATUS_PAUSE = 4;
    public final static int STATUS_STOP = 5;
    public final static int STATUS_DESTROY = 6;
    public final static int STATUS_RESTART = 7;
    /**
     * Two message codes at the top of the short range for the timer. Other messages a subclass
     * sends through handler must use different codes, and clearTimeout removes those messages as
     * well, since it clears everything queued on handler.
     */
    protected static final int WHAT_TIME = Short.MAX_VALUE;
    protected static final int WHAT_TIMEOUT = Short.MAX_VALUE - 1;
    protected int status = STATUS_NONE;

    public int getStatus() {
        return status;
    }

    /**
     * Seconds until onTimeOut runs; zero or below schedules nothing, so the timer is off.
     */
    protected int TimeOut = 60;
    protected int PassTime = 0;
    /**
     * Tick period in milliseconds; 0 means one single WHAT_TIMEOUT message replaces the ticks.
     */
    protected int IntervalTimeMs = 0;
    protected Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        status = STATUS_CREATE;
        super.onCreate(savedInstanceState);
        mContext = this;
        DisplayUtils.setStatusBarFullTransparent(this);
        // The handler has to exist before onResume or a subclass setter reaches restartTimeout.
        initHandler();
        ActivityManager.addActivity(this);
        if (savedInstanceState != null) {
            try {
                // Bundle.getInt gives 0 when the key is absent, and 0 turns the timer off.
                TimeOut = savedInstanceState.getInt("TimeOut");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        LoggerUtils.v(getClass().getSimpleName() + "->onBackPressed");
        // Set before super so the result is already in place when the default back handling
        // finishes the screen.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        status = STATUS_RESUME;
        super.onResume();
        restartTimeout();
        refresh();
    }

    @Override
    protected void onPause() {
        status = STATUS_PAUSE;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        status = STATUS_DESTROY;
        // Drops pending ticks so a late message cannot call onTimeOut or finish on a destroyed
        // screen.
        handler.removeCallbacksAndMessages(null);
        mContext = null;
        super.onDestroy();
        ActivityManager.delActivity(this);
    }

    @Override
    protected void onStart() {
        status = STATUS_START;
        super.onStart();
    }

    @Override
    protected void onStop() {
        status = STATUS_STOP;
        super.onStop();
    }

    @Override
    protected void onRestart() {
        status = STATUS_RESTART;
        super.onRestart();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("TimeOut", TimeOut);
        outState.putInt("IntervalTimeMs", IntervalTimeMs);
        super.onSaveInstanceState(outState);
    }

    protected void initHandler() {
        PassTime = 0;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_TIME) {
                    onInterval();
                    PassTime++;
                    try {
                        // Integer division. With IntervalTimeMs 300 and TimeOut 1, tick 4 gives
                        // 1200/1000 = 1, which is not above 1; tick 7 gives 2100/1000 = 2, so
                        // onTimeOut fires about 2.1 s in. Returning here ends the chain because no
                        // next tick is queued.
                        if (PassTime * IntervalTimeMs / 1000 > TimeOut) {
                            onTimeOut();
                            return;
                        }
                        // A copy is queued because the delivered message is recycled after
                        // handleMessage returns.
                        this.sendMessageDelayed(Message.obtain(msg), IntervalTimeMs);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == WHAT_TIMEOUT) {
                    try {
                        onTimeOut();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    protected void onInterval() {

    }

    /**
     * 超时（秒）
     */
    protected void setTimeOut(int seconds) {
        this.TimeOut = seconds;
        restartTimeout();
    }

    public void onTimeOut() {
        finish();
    }

    /**
     * 间隔
     */
    protected void setInterval(int intervalMs) {
        IntervalTimeMs = intervalMs;
        restartTimeout();
    }

    protected void clearInterval() {
        clearTimeout();
    }

    protected void clearTimeout() {
        handler.removeCallbacksAndMessages(null);
        PassTime = 0;
    }

    // 重新计时
    protected void restartTimeout() {
        clearTimeout();
        // Choice of timer mode: with ticks, each tick checks the elapsed time; without ticks, one
        // message fires after TimeOut * 1000 ms (60 s gives 60000). A negative interval or a
        // non-positive TimeOut leaves nothing queued.
        if (TimeOut > 0 && IntervalTimeMs > 0)
            handler.sendEmptyMessageDelayed(WHAT_TIME, IntervalTimeMs);
        else if (TimeOut > 0 && IntervalTimeMs == 0)
            handler.sendEmptyMessageDelayed(WHAT_TIMEOUT, TimeOut * 1000);
    }

    protected void refresh() {

    }
}
