/*
 * Runs a transaction as an ordered list of steps and provides the helpers those steps share.
 * Subclasses register Runnables in addTxnSteps through addStep, insertStep, addAsyncStep or
 * insertAsyncStep. onResume starts the chain, and each step posts the next one when it ends. A
 * step that opens a child screen through the startActivity overloads pauses the chain until
 * onResume fires again after that screen returns. When the index passes the end, finish reports
 * RESULT_OK with pubBean as the "PUBBEAN" extra, while any step exception ends with
 * RESULT_CANCELED; the other methods keep counters in ParamsUtil, frame ISO 8583 messages (area
 * code, TPDU, MAC, sensitive-field encryption, response checks) and convert pubBean to and from
 * stored transaction and reversal records.
 */
package com.braletec.cashier.activity.trans;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.R;
import com.braletec.cashier.activity.BaseActivity;
import com.braletec.cashier.activity.trans.common.DispOutIccActivity;
import com.braletec.cashier.activity.trans.precard.PreReversalActivity;
import com.braletec.cashier.bean.CommBean;
import com.braletec.cashier.bean.PubBean;
import com.braletec.cashier.bean.ReversalBean;
import com.braletec.cashier.bean.TransactionSensitiveData;
import com.braletec.cashier.database.ReverseWaterDb;
import com.braletec.cashier.database.WaterDb;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.device.abcpos.Led;
import com.braletec.cashier.mvc.model.ReverseWater;
import com.braletec.cashier.mvc.model.Water;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.BytesUtils;
import com.braletec.utils.LoggerUtils;
import com.braletec.utils.SecurityUtil;
import com.braletec.utils.StringUtils;
import com.braletec.utils.TimeUtils;
import com.braletec.utils.ToastUtils;
import com.google.gson.Gson;
import com.zenranor.jatools.iso8583.Isojson;
import com.zenranor.jatools.utils.Utils;
import com.evretec.utils.StringUtil;
import com.zacloud.deviceservice.aidl.IInsertCardReader;
import com.zacloud.deviceservice.aidl.IPBOC;
import com.zacloud.deviceservice.aidl.IRFCardReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class TransBaseActivity extends BaseActivity {

    /**
     * Takes the runtime subclass name, so log lines identify the concrete transaction screen.
     */
    public String TAG = getClass().getSimpleName();
    /**
     * When true, finish sets the result but leaves the screen open, and reaching the end of the
     * step list does not call finish at all.
     */
    protected boolean isHoldActivity = false;

    /**
     * Static, so it is shared by every instance. finish stores a screenshot here on a successful
     * end, and a null capture keeps the previous bitmap.
     */
    protected static Bitmap lastBitmap;

    /**
     * Index of the next step to run. onPreExecute increments it before the step's Runnable runs,
     * so while step 0 runs it already reads 1. insertStep relies on this to place a new step
     * directly after the running one.
     */
    protected int stepIndex=0;
    /**
     * Once set, runOneTxnStep returns at once, tasks that have not started cancel themselves in
     * onPreExecute, and completed steps no longer post the next one.
     */
    protected boolean finished = false;
    /**
     * Restored from the saved bundle in onCreate.
     */
    private int txnRandom=-2;
    /**
     * Each entry is a single-use AsyncTask wrapping one step. An AsyncTask can be executed only
     * once, so each list entry runs at most once.
     */
    private ArrayList<AsyncTask<String, String, String>> stepList;
    /**
     * True means the chain waits for onResume to post the next step. It starts true so that the
     * first onResume runs step 0, and it is set again by a step that launched a screen.
     */
    private boolean hasStartStepActivity = true;
    /**
     * Set by the startActivity overloads while a step runs and cleared by onActivityResult. The
     * step wrappers read it right after the Runnable returns to decide whether to pause.
     */
    private boolean hasStartActivity = false;

    /**
     * Working data of this transaction. It is created empty in initDataBeforeSteps, handed to
     * child screens, and returned to the caller by finish.
     */
    protected PubBean pubBean;
    /**
     * Holds the bean received in the starting intent's "PUBBEAN" extra, if one was sent.
     */
    protected PubBean oldPubBean;

    /**
     * finish forces RESULT_CANCELED once this counter has reached 30.
     */
    private int pbocFinishRunTimes = 0;

    /**
     * Static reference to the most recently resumed instance. onDestroy clears it only while it
     * still points to the destroyed screen, so a newer screen keeps its reference.
     */
    private static TransBaseActivity PBOCHandleActivity;
    private static IPBOC ipboc;
    private boolean initTXNInThis = false;
    private boolean isNeedInitPboc = false;
    private boolean topActivity = true;
    /**
     * finish takes a screenshot only when this value is non-zero.
     */
    private int currentLayoutResID = 0;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDataBeforeSteps();
        addTxnSteps();
        if (savedInstanceState != null) {
            try {
                txnRandom = savedInstanceState.getInt("txnRandom");
                stepIndex = savedInstanceState.getInt("stepIndex");
                hasStartStepActivity = savedInstanceState.getBoolean("hasStartStepActivity");
                hasStartActivity = savedInstanceState.getBoolean("hasStartActivity");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume registers this instance, so the static reference follows whichever
        // transaction screen is in front.
        PBOCHandleActivity = this;
        LoggerUtils.d("hasStartStepActivity" + hasStartStepActivity);
        // The next step runs only while the chain is waiting, as at first start or after a child
        // screen returned. Clearing the flag first stops a second resume from running the same
        // step again. Posting through the handler lets onResume complete before the step starts.
        if (hasStartStepActivity) {
            hasStartStepActivity = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    //start first step
                    runOneTxnStep();
                }
            });

        }
    }

    //before all step
    protected void initDataBeforeSteps(){
        // A missing extra leaves oldPubBean unchanged. pubBean always starts empty here and is
        // filled later, for example by initPubBean.
        PubBean bean = (PubBean) getIntent().getSerializableExtra("PUBBEAN");
        if (bean != null) {
            oldPubBean = bean;
        }
        pubBean = new PubBean();
        // The list must exist before onCreate calls addTxnSteps. An override of this method that
        // skips creating it leaves every add and insert method without a list.
        stepList = new ArrayList<>();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected abstract void addTxnSteps();

    /**
     * Runs the step at stepIndex. Nothing happens after finish or with an empty list. Past the
     * end, the screen finishes with RESULT_OK unless isHoldActivity is set; for example, with
     * three steps the index reads 3 after the third step, so the next call finishes.
     */
    protected void runOneTxnStep(){
        if(finished || stepList==null || stepList.size()<=0){
            return;
        }
        try{
            if(stepIndex >= stepList.size()){
                if(!isHoldActivity){
                    finish(RESULT_OK);
                }
                return;
            }else {
                stepList.get(stepIndex).execute();
            }
        } catch (Exception e){
            // An exception from execute, such as executing a task a second time, ends the
            // transaction as cancelled.
            e.printStackTrace();
            finish(RESULT_CANCELED);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports lost focus before pausing and clears the base-class timeout, the same call
        // finish makes.
        onWindowFocusChanged(false);
        clearTimeout();
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the tasks are cancelled, so any queued step sees it and stops
        // instead of starting.
        finished = true;
        if (PBOCHandleActivity == this) {
            PBOCHandleActivity = null;
        }
        // cancel(true) matters only for a task still in flight. Tasks that already ran or never
        // started are just marked cancelled.
        if(stepList!=null && stepList.size()>0){
            for(int i=0;i<stepList.size();i++){
                if (stepList.get(i) != null){
                    stepList.get(i).cancel(true);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public void onTimeOut() {
        // A timeout ends the transaction as cancelled and, like any finish(int), carries pubBean
        // back.
        finish(RESULT_CANCELED);
    }

    /**
     * Appends a step whose Runnable runs on the main thread in onPostExecute. doInBackground does
     * nothing, so the AsyncTask serves only to queue the step and return to the main thread.
     * Returns the result of List.add.
     */
    protected boolean addStep(final Runnable txnStep){
        return stepList.add(new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                // A step reached after finish cancels itself, so onPostExecute, and with it the
                // Runnable, never runs. Otherwise stepIndex advances first, so it already points
                // at the following step while this one runs.
                if(finished){
                    cancel(true);
                }else{
                    stepIndex++;
                }
            }

            @Override
            protected String doInBackground(String... params) {
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // Both flags are reset so that only screens started by this step are counted.
                hasStartStepActivity = false;
                hasStartActivity = false;
                // Any exception from the step ends the transaction with RESULT_CANCELED and stops
                // the chain.
                try {
                    txnStep.run();
                }catch (Exception e){
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                    return;
                }
                // If the step started a screen, the chain waits, and onResume runs the next step
                // once that screen returns.
                if(hasStartActivity){
                    hasStartStepActivity = true;
                }
                // Otherwise the next step is posted to the handler rather than called directly, so
                // this task's callback returns first.
                if(!finished && !hasStartStepActivity){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            runOneTxnStep();
                        }
                    });
                }
            }

        });
    }

    //insert a new AsyncTask to the step list
    protected boolean insertStep(final Runnable txnStep){
        // Builds the same kind of main-thread step as addStep, but places it directly after the
        // running step instead of at the end.
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                if(finished){
                    cancel(true);
                }else{
                    stepIndex++;
                }
            }

            @Override
            protected String doInBackground(String... params) {
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                hasStartStepActivity = false;
                hasStartActivity = false;
                try {
                    txnStep.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                    return;
                }
                if (hasStartActivity) {
                    hasStartStepActivity = true;
                }
                if (!finished && !hasStartStepActivity) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            runOneTxnStep();
                        }
                    });
                }
            }

        };
        // stepIndex already points past the running step, so it is the insertion point. Example:
        // list A, B, C while A runs has stepIndex 1, so X goes to index 1, giving A, X, B, C. The
        // step is appended instead when the list is empty, when no step has run yet (index 0), or
        // when the last step runs (index equals size).
        if (stepList.size() == 0 || stepIndex >= stepList.size() || stepIndex <=0) {
            return stepList.add(asyncTask);
        } else {
            stepList.add(stepIndex, asyncTask);
            return true;
        }
    }

    /**
     * Like addStep, but the Runnable runs on a background thread in doInBackground, so it may
     * block on network or device calls. It must not touch views directly. The decision to continue
     * is made afterwards in onPostExecute on the main thread.
     */
    protected boolean addAsyncStep(final Runnable txnStep){
        return stepList.add(new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                if(finished){
                    cancel(true);
                }else{
                    stepIndex++;
                }
            }

            @Override
            protected String doInBackground(String... params) {
                // The flags are reset and read on the worker thread. A step that calls
                // startActivity sets hasStartActivity synchronously before its Runnable returns,
                // so the check below sees it.
                hasStartStepActivity = false;
                hasStartActivity = false;
                try {
                    txnStep.run();
                }catch (Exception e){
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                    return null;
                }
                if(hasStartActivity){
                    hasStartStepActivity = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                // Runs on the main thread after the background step. A finished transaction, or a
                // step that started a screen, leaves the chain waiting.
                if(!finished && !hasStartStepActivity){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            runOneTxnStep();
                        }
                    });
                }
            }

        });
    }

    //insert a new AsyncTask to the step list
    protected boolean insertAsyncStep(final Runnable txnStep){
        // Background-thread version of insertStep, using the same insertion rule.
        AsyncTask<String, String, String> asyncTask = new AsyncTask<String, String, String>() {

            @Override
            protected void onPreExecute() {
                if (finished) {
                    cancel(true);
                } else {
                    stepIndex++;
                }
            }

            @Override
            protected String doInBackground(String... params) {
                hasStartStepActivity = false;
                hasStartActivity = false;
                try {
                    txnStep.run();
                } catch (Exception e) {
                    e.printStackTrace();
                    finish(RESULT_CANCELED);
                    return null;
                }
                if (hasStartActivity) {
                    hasStartStepActivity = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                if (!finished && !hasStartStepActivity) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            runOneTxnStep();
                        }
                    });
                }
            }

        };
        // Same position rule as insertStep: directly after the running step, or appended at either
        // end of the run.
        if (stepList.size() == 0 || stepIndex >= stepList.size() || stepIndex <=0) {
            return stepList.add(asyncTask);
        } else {
            stepList.add(stepIndex, asyncTask);
            return true;
        }
    }

    /**
     * Passes the current PubBean to activities of this app that do not carry one yet
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Every screen start, including those made by the startActivity overloads, marks this
        // screen as no longer on top. finish then skips its screenshot.
        topActivity = false;
        // Only intents that name a component in this app's own package receive the current
        // pubBean, and an intent that already carries "PUBBEAN" keeps its own. Implicit intents
        // have no component and are left untouched.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals( getBaseContext().getPackageName() ) && !intent.hasExtra("PUBBEAN")) {
            intent.putExtra("PUBBEAN", pubBean );
        }
        super.startActivityForResult(intent, requestCode);
    }
    /**
     * Simple logic same as android method startActivityForResult
     */
    public void startActivity(final Intent intent, final int requestCode) {
        // The flag is set on the calling thread before the start is posted. The calling step's
        // wrapper therefore sees it as soon as the Runnable returns, even though the screen opens
        // later on the main thread.
        hasStartActivity = true;
        try{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(intent, requestCode);
                }
            });
        }catch (Exception e){
            Log.e( "失败原因", e.getMessage());
            finish(RESULT_CANCELED);
        }
    }

    /**
     * Simple logic same as android method startActivityForResult
     */
    public void startActivity(Class<?> target, final Bundle bundle, final int requestCode) {
        hasStartActivity = true;

        try{
            // The bundle, when given, is copied into the intent. pubBean is added later by
            // startActivityForResult unless the bundle already set "PUBBEAN".
            final Intent intent = new Intent(this, target);
            if ( bundle != null ) {
                intent.putExtras(bundle);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startActivityForResult(intent, requestCode);
                }
            });

        }catch (Exception e){
            // This catch covers building and posting the intent. The start itself runs later in
            // the posted Runnable, so its errors do not reach here.
            Log.e(TAG, target.getName() + "调用失败");
            Log.e( "失败原因", e.getMessage());
            finish(RESULT_CANCELED);
        }

    }

    /**
     * Logs the returned data of a child activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only logs the result code and the keys of the returned extras; the returned data is not
        // read here.
        Log.i(TAG, "onActivityResult: requestCode=" + requestCode
                + ";resultCode=" + resultCode + ";data=" + data);

        if (data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Log.i(TAG, "data：" + key);
                }
            }
        }

        // After this reset, a step that runs next is judged only by the screens it starts itself.
        hasStartActivity = false;
    }

    /**
     * backward compatible
     */
    public void finish(int resultCode) {
        // Wraps pubBean under "PUBBEAN", so the caller receives the transaction data with every
        // result code.
        Intent intent = new Intent();
        intent.putExtra("PUBBEAN", pubBean);
        finish(resultCode, intent.getExtras());
    }

    public void finish(final int resultCode, final Bundle bundle) {
        // finished is set at once on the calling thread, so no further step starts even before the
        // UI-thread part runs.
        finished = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int finalResultCode = resultCode;
                // The counter threshold overrides the requested result, including RESULT_OK.
                if(pbocFinishRunTimes >= 30){
                    //PBOC超时，则控制交易为ResultCancel
                    finalResultCode = RESULT_CANCELED;
                }
                // A screenshot is taken only for a successful end while this screen is still on
                // top and has a layout recorded.
                if (finalResultCode == RESULT_OK && topActivity && currentLayoutResID != 0) {
                    // finish()执行时，当前显示的Activity是咱自己app中的页面，则截图保留
                    Bitmap shot = takeScreenShot();
                    if (shot != null) {
                        lastBitmap = shot;
                    }
                }

                Intent intent = new Intent();
                // setResult is always made. With isHoldActivity the screen stays open and only the
                // result and the timeout are updated.
                intent.putExtras(bundle);
                setResult(finalResultCode, intent);
                clearTimeout();
                if (!isHoldActivity) {
                    Log.d(TAG, "finish");
                    finish();
                }
            }
        });
    }


    /**
     * 截屏，去掉状态栏
     */
    protected Bitmap takeScreenShot() {
        // Captures the window through the decor view's drawing cache and crops off the strip above
        // the visible frame's top. Example: a 720 by 1280 display with frame.top at 48 yields a
        // bitmap taken from y 48 with height 1232. If the cached bitmap is smaller than the
        // display in either direction, or any call throws, the method returns null.
        try {
            View view = getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap decorBitmap = view.getDrawingCache();

            Bitmap screenBitmap;
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            int statusBarHeight = frame.top;
            DisplayMetrics display = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(display);
            int width = display.widthPixels;
            int height = display.heightPixels;
            if (width > decorBitmap.getWidth() || height > decorBitmap.getHeight()) {
                return null;
            } else {
                screenBitmap = Bitmap.createBitmap(decorBitmap, 0,
                        statusBarHeight, width, height
                                - statusBarHeight);
            }

            view.destroyDrawingCache();
            return screenBitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Advances the six-digit trace counter stored in ParamsUtil. An unreadable stored value counts
     * as 1, so the next value is "000002". "000041" becomes "000042", and "999999" wraps to
     * "000000" through the modulo.
     */
    public synchronized void addTraceNo() {
        int traceNo = 0;
        String count = ParamsUtil.getString(AppParam.System.traceNo);
        try {
            traceNo = Integer.parseInt(count);
        } catch (Exception e) {
            traceNo = 1;
            e.printStackTrace();
        }
        traceNo++;
        traceNo = traceNo % 1000000;
        ParamsUtil.setString(AppParam.System.traceNo, String.format("%06d",
                traceNo));
    }

    /**
     * Same increment, wrap and six-digit format as addTraceNo, applied to the batch counter. This
     * method is static and not synchronized.
     */
    public static void addBatchNo() {
        int batchNo = 0;
        String count = ParamsUtil.getString(AppParam.System.batchNo);
        try {
            batchNo = Integer.parseInt(count);
        } catch (Exception e) {
            batchNo = 1;
            e.printStackTrace();
        }
        batchNo++;
        batchNo = batchNo % 1000000;
        ParamsUtil.setString(AppParam.System.batchNo, String.format("%06d",
                batchNo));
    }

    /**
     * Same increment, wrap and format rule, applied to the invoice counter.
     */
    public static void addInvoiceNo() {
        int invoiceNo = 0;
        String count = ParamsUtil.getString(AppParam.System.invoice);
        try {
            invoiceNo = Integer.parseInt(count);
        } catch (Exception e) {
            invoiceNo = 1;
            e.printStackTrace();
        }
        invoiceNo++;
        invoiceNo = invoiceNo % 1000000;
        ParamsUtil.setString(AppParam.System.invoice, String.format("%06d",
                invoiceNo));
    }

    /**
     * Prefixes the hex text with "FF" and the area code. Example: source "6000" with area code
     * "12" gives "FF126000". delAreaCode removes exactly four characters, so it reverses this only
     * for a two-character area code.
     */
    protected String addAreaCode(String source, String areaCode) {
        if (source == null || areaCode == null) {
            return null;
        }

        StringBuffer buffer = new StringBuffer();
        buffer.append("FF").append(areaCode).append(source);
        return buffer.toString();
    }

    /**
     * Byte form: hex-encodes the source, adds the prefix and decodes back, so the area code must
     * be hex text.
     */
    protected byte[] addAreaCode(byte[] source, String areaCode) {
        if (source == null || areaCode == null) {
            return null;
        }
        String tmp = BytesUtils.bytesToHex(source);
        return BytesUtils.hexStringToBytes(addAreaCode(tmp, areaCode));
    }

    /**
     * Strips the first four hex characters, which are two bytes. Shorter input yields null.
     */
    protected String delAreaCode(String source) {
        if (source == null) {
            return null;
        }

        if (source.length() < 4) {
            return null;
        }

        return source.substring(4);
    }

    /**
     * Inputs under two bytes give null. Otherwise the first two bytes are dropped by way of the
     * string form.
     */
    protected byte[] delAreaCode(byte[] source) {
        if (source == null) {
            return null;
        }
        if (source.length < 2) {
            return null;
        }
        String tmp = BytesUtils.bytesToHex(source);

        return BytesUtils.hexStringToBytes(delAreaCode(tmp));
    }

    /**
     * add tpdu info to data package after manage with isopack
     *
     * @param source isopack package
     * @param tpdu   tpdu info
     * @return tpdu + source
     */
    protected String addTpdu(String source, String tpdu) {
        if (source == null || tpdu == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        buffer.append(tpdu).append(source);
        return buffer.toString();

    }

    /**
     * add tpdu info to data package after manage with isopack
     *
     * @param source isopack package
     * @param tpdu   tpdu info
     * @return tpdu + source
     */
    protected byte[] addTpdu(byte[] source, String tpdu) {
        // The TPDU is hex text, so it is joined in string form and the result is decoded back to
        // bytes.
        if (source == null || tpdu == null) {
            return null;
        }
        String tmp = BytesUtils.bytesToHex(source);
        return BytesUtils.hexStringToBytes(addTpdu(tmp, tpdu));
    }

    /**
     * delete tpud info which add to data package after manage with isopack
     *
     * @param source
     * @return removed tpdu pack
     */
    protected String delTpdu(String source) {
        // Removes ten hex characters, a five-byte TPDU. It reverses addTpdu only when the TPDU
        // given there was ten characters long.
        if (source == null) {
            return null;
        }

        if (source.length() < 10) {
            return null;
        }

        return source.substring(10);
    }

    /**
     * delete tpud info which add to data package after manage with isopack
     *
     * @param source
     * @return removed tpdu pack
     */
    protected byte[] delTpdu(byte[] source) {
        // Five bytes is the minimum length; shorter arrays give null.
        if (source == null) {
            return null;
        }
        if (source.length < 5) {
            return null;
        }
        String tmp = BytesUtils.bytesToHex(source);

        return BytesUtils.hexStringToBytes(delTpdu(tmp));
    }


    /**
     * Fills pubBean from stored terminal parameters and the clock. BmpTraceNo joins a yyMMddHHmmss
     * timestamp with the trace number, and the session id joins shop id, date and time. The trace
     * counter is read as stored, so addTraceNo must run first if a new number is wanted.
     */
    protected void initPubBean() {
        pubBean.setPosID(ParamsUtil.getString(AppParam.System.posId));
        pubBean.setShopID(ParamsUtil.getString(AppParam.System.shopId));
        pubBean.setShopName(ParamsUtil.getString(AppParam.System.shopName));
        pubBean.setTraceNo(ParamsUtil.getString(AppParam.System.traceNo));
        pubBean.setBatchNo(ParamsUtil.getString(AppParam.System.batchNo));
        pubBean.setInvoice(ParamsUtil.getString(AppParam.System.invoice));
        pubBean.setCountNo(ParamsUtil.getString(AppParam.System.countno));
        pubBean.setBmpTraceNo(TimeUtils.getTimeNow("yyMMddHHmmss") + ParamsUtil.getString(AppParam.System.traceNo));
        pubBean.setDate(TimeUtils.getCurrentDate());
        pubBean.setTime(TimeUtils.getCurrentTime());
        pubBean.setCurrencyCode("156");
        pubBean.setCurrentOperNo(ParamsUtil.getString(AppParam.System.oper_no));
        pubBean.setSessionId(pubBean.getShopID() + pubBean.getDate() + pubBean.getTime());

    }

    /**
     * Applies the same filling to the caller's bean but leaves its currency code alone. As a
     * result, in doReverse the currency code restored afterwards by reverseToPubBean is the one
     * used.
     */
    protected void initPubBean(PubBean lastBean) {
        lastBean.setPosID(ParamsUtil.getString(AppParam.System.posId));
        lastBean.setShopID(ParamsUtil.getString(AppParam.System.shopId));
        lastBean.setShopName(ParamsUtil.getString(AppParam.System.shopName));
        lastBean.setTraceNo(ParamsUtil.getString(AppParam.System.traceNo));
        lastBean.setBatchNo(ParamsUtil.getString(AppParam.System.batchNo));
        lastBean.setInvoice(ParamsUtil.getString(AppParam.System.invoice));
        lastBean.setCountNo(ParamsUtil.getString(AppParam.System.countno));
        lastBean.setBmpTraceNo(TimeUtils.getTimeNow("yyMMddHHmmss") + ParamsUtil.getString(AppParam.System.traceNo));
        lastBean.setDate(TimeUtils.getCurrentDate());
        lastBean.setTime(TimeUtils.getCurrentTime());
        lastBean.setCurrentOperNo(ParamsUtil.getString(AppParam.System.oper_no));
        lastBean.setSessionId(lastBean.getShopID() + lastBean.getDate() + lastBean.getTime());

    }

    /**
     * Replays a pending reversal when the stored flag is set. The trace counter is advanced first,
     * so the rebuilt bean gets a new trace number from initPubBean, while reverseToPubBean keeps
     * the original number as the old trace. Only a stored PRE_SALE starts PreReversalActivity,
     * with request code 99. Any other type leaves the record and the flag as they are.
     */
    public void doReverse(){
        if (getReversalFlg()){
            ReverseWater reverseWater = ReverseWaterDb.getWater();
            if(reverseWater!=null) {
                // The stored type is an enum ordinal, read back by position. Reordering TransType
                // therefore changes how existing records are read, and an ordinal beyond the
                // enum's size throws.
                AppConstant.TransType reverseTType = AppConstant.TransType.values()[reverseWater.getTransType()];
                LoggerUtils.d("开始冲正: transType= "+ reverseTType +", payType="+reverseWater.getPayType());

                addTraceNo();
                CommBean commBean = new CommBean();
                // This local bean shadows the oldPubBean field, which is left unchanged.
                PubBean oldPubBean = new PubBean();
                initPubBean(oldPubBean);
                reverseToPubBean(reverseWater,oldPubBean);
                if (AppConstant.TransType.PRE_SALE == reverseTType) {
                    //预授权冲正
                    Intent i = new Intent(this, PreReversalActivity.class);
                    i.putExtra("PUBBEAN", oldPubBean);
                    i.putExtra("COMMBEAN", commBean);
                    // Uses the overload that sets hasStartActivity, so when called from a step the
                    // chain waits for the reversal screen to return.
                    startActivity(i, 99);
                }
            }
        }
    }

    /**
     * A null record throws before anything is stored. The flag is raised only after the database
     * call returns, so a throwing insert leaves the flag as it was.
     */
    public void addReverseWater(ReverseWater reverseWater) throws Exception{
        if(reverseWater==null){
            throw new Exception("交易流水为空");
        }
        ReverseWaterDb.addWater(reverseWater);
        setReversalFlg(true);
        LoggerUtils.i("冲正流水保存成功！");
    }

    /**
     * Updates the stored pending reversal with each argument that is non-null; a null argument
     * keeps the stored value. When no record is stored, nothing is written.
     */
    public void updateReverseWater(String res, String field55, String field61)
            throws Exception {
        ReverseWater reverseWater = ReverseWaterDb.getWater();
        if(reverseWater!=null){
            if (res != null) {
                reverseWater.setResponse(res);
            }
            if (field55 != null) {
                reverseWater.setField55(field55);
            }
            if(field61!=null){
                reverseWater.setField61(field61);
            }
            ReverseWaterDb.update(reverseWater);
        }
        LoggerUtils.i("冲正流水更新成功！");
    }

    /**
     * The flag is kept in ParamsUtil under "isReversal"; getReversalFlg reads it with a default of
     * false.
     */
    public void setReversalFlg(boolean bool){
        ParamsUtil.setBoolean("isReversal", bool);
    }

    public boolean getReversalFlg(){
        return ParamsUtil.getBoolean("isReversal",false);
    }
    /**
     * Resets the flag and the "haveReversalNum" counter and empties the reversal table, so
     * doReverse has nothing left to replay.
     */
    public void clearReversal(){
        ParamsUtil.setBoolean("isReversal", false);
        ParamsUtil.setInt("haveReversalNum", 0);
        ReverseWaterDb.clearWater();
        LoggerUtils.i("清除冲正流水成功！");
    }


    /****
     * 交易对象转换数据库对象
     * @param pubBean
     * @return
     */
    public ReverseWater getReverseWater(PubBean pubBean){
        // Copies pubBean into a new reversal record with the response preset to "98". Field 55 is
        // not copied here; updateReverseWater can set it later. Any exception, for example from a
        // null transaction type, yields null instead of a partial record.
        ReverseWater reverseWater = new ReverseWater();
        try{
            reverseWater.setTransType(pubBean.getTransType().ordinal());
            reverseWater.setPayType(pubBean.getPayType());
            reverseWater.setSessionId(pubBean.getSessionId());
            reverseWater.setPan(pubBean.getPan());
            reverseWater.setProcCode(pubBean.getProcessCode());
            reverseWater.setAmount(pubBean.getAmount());
            reverseWater.setTrace(pubBean.getTraceNo());
            reverseWater.setExpDate(pubBean.getExpDate());
            reverseWater.setInputMode(pubBean.getCardInputMode());
            reverseWater.setCardSerialNo(pubBean.getPanSn());
            reverseWater.setServerCode(pubBean.getServerCode());
            reverseWater.setOldAuthCode(pubBean.getAuthCode());
            reverseWater.setResponse("98");
            reverseWater.setCurrencyCode(pubBean.getCurrencyCode());
            reverseWater.setField57(pubBean.getField57());
            reverseWater.setField61(pubBean.getField61());
            reverseWater.setField62(pubBean.getField62());
            reverseWater.setBmpTrace(pubBean.getBmpTraceNo());
            reverseWater.setOrderNo(pubBean.getOrderNo());
            reverseWater.setAddition(pubBean.getReserve1());
            return reverseWater;
        }catch (Exception e){
            LoggerUtils.e("冲正转化异常！");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reverse mapping used by doReverse. The stored trace goes to OldTrace rather than TraceNo, so
     * the caller's current trace number is kept. Returns true unless a bad ordinal or a null
     * argument throws.
     */
    public boolean reverseToPubBean(ReverseWater reverseWater , PubBean pubBean) {

        pubBean.setTransType(AppConstant.TransType.values()[reverseWater.getTransType()]);
        pubBean.setPayType(reverseWater.getPayType());
        pubBean.setSessionId(reverseWater.getSessionId());
        pubBean.setPan(reverseWater.getPan());
        pubBean.setProcessCode(reverseWater.getProcCode());
        pubBean.setAmount(reverseWater.getAmount());
        pubBean.setOldTrace(reverseWater.getTrace());
        pubBean.setExpDate(reverseWater.getExpDate());
        pubBean.setCardInputMode(reverseWater.getInputMode());
        pubBean.setPanSn(reverseWater.getCardSerialNo());
        pubBean.setServerCode(reverseWater.getServerCode());
        pubBean.setAuthCode(reverseWater.getOldAuthCode());
        pubBean.setCurrencyCode(reverseWater.getCurrencyCode());
        pubBean.setField55(reverseWater.getField55());
        pubBean.setField57(reverseWater.getField57());
        pubBean.setField61(reverseWater.getField61());
        pubBean.setField62(reverseWater.getField62());
        pubBean.setBmpTraceNo(reverseWater.getBmpTrace());
        pubBean.setOrderNo(reverseWater.getOrderNo());
        pubBean.setReserve1(reverseWater.getAddition());
        return true;
    }

    /**
     * 转换数据库对象
     *
     * @param pubBean
     * @return
     */

    public Water getWater(PubBean pubBean) throws Exception {
        // Builds a new transaction record with the date normalized to eight characters. MMdd input
        // is prefixed with the current year. yyMMdd input loses its first two characters before
        // the year is prefixed. Eight characters are kept, and any other length leaves the date
        // unset. Any exception is replaced by a new Exception with no cause attached.
        Water water = new Water();
        try {
            water.setSessionId(pubBean.getSessionId());
            water.setTransType(pubBean.getTransType().ordinal());
            water.setPayType(pubBean.getPayType());
            water.setPan(pubBean.getPan());
            water.setAmount(pubBean.getAmount());
            water.setTrace(pubBean.getTraceNo());
            water.setTime(pubBean.getTime());
            if (!StringUtils.isEmpty(pubBean.getDate())) {
                if (pubBean.getDate().length() == 4) {
                    Calendar ca = Calendar.getInstance(Locale.CHINA);//获取系统的日期
                    int year = ca.get(Calendar.YEAR);//获取年份
                    water.setDate(year + pubBean.getDate());
                } else if (pubBean.getDate().length() == 6) {
                    Calendar ca = Calendar.getInstance(Locale.CHINA);//获取系统的日期
                    int year = ca.get(Calendar.YEAR);//获取年份
                    water.setDate(year + pubBean.getDate().substring(2));
                } else if (pubBean.getDate().length() == 8) {
                    water.setDate(pubBean.getDate());
                }
            }
            water.setExpDate(pubBean.getExpDate());
            water.setIisInfo(pubBean.getIssuerCode());
            water.setSettleDate(pubBean.getSettleDate());
            water.setInputMode(pubBean.getCardInputMode());
            // The server code is written to the card serial number column. waterToPubBean reads
            // that column back into the server code, so the value survives a round trip.
            water.setCardSerialNo(pubBean.getServerCode());
            if(!StringUtils.isEmpty(pubBean.getTrackData2()))
                water.setTrack2(pubBean.getTrackData2());
            if(!StringUtils.isEmpty(pubBean.getTrackData3()))
                water.setTrack3(pubBean.getTrackData3());
            water.setReferNum(pubBean.getSystemRefNum());
            water.setAuthCode(pubBean.getAuthCode());
            water.setRespCode(pubBean.getResCode());
            water.setFuncCode(pubBean.getMessageID());
            water.setOper(pubBean.getCurrentOperNo());
            water.setTc(pubBean.getTC());
            water.setAtc(pubBean.getATC());
            water.setTvr(pubBean.getTVR());
            water.setTsi(pubBean.getTSI());
            water.setAid(pubBean.getAID());
            water.setAppLabel(pubBean.getAppLabel());
            water.setAppName(pubBean.getAppName());
            water.setMsgId(pubBean.getMessageID());
            water.setProcCode(pubBean.getProcessCode());
            water.setSerCode24(pubBean.getServerCode());
            water.setBatchNum(pubBean.getBatchNo());
            water.setInvoice(pubBean.getInvoice());
            water.setOldTrace(pubBean.getOldTrace());
            water.setOldAuthCode(pubBean.getOldAuthCode());
            water.setOldRefNum(pubBean.getOldRefnum());
            water.setOldInvoice(pubBean.getOldInvoice());
            water.setOldAmount(pubBean.getOldAmount());
            water.setInterOrg(pubBean.getInternationOrg());

            water.setItemCode(pubBean.getBmpTraceNo());
            water.setCodeOrderNo(pubBean.getCodeOrderNo());
            water.setCodeRefundOrderNo(pubBean.getCodeRefundOrderNo());
            water.setPreferentialAmount(pubBean.getPreAmount());//优惠金额
            water.setRealPayAmount(pubBean.getRealAmount());//实付金额
            // Every record built here starts with status and send flag at 0; findLastSuccWater
            // skips records whose status is still 0.
            water.setStatus(0);
            water.setSendFlag(0);
            return water;
        } catch (Exception e) {
            LoggerUtils.e("流水转化异常！");
            throw new Exception("getWater 越界");
        }
    }

    //pubBean to water
    public static boolean pubBeanToWater(Water water,PubBean pubBean) {
        // Same mapping as getWater, but onto an existing record, so fields not written here, such
        // as status and send flag, keep their values. Unlike getWater, it also copies the
        // electronic invoice text. Failures return false instead of throwing, possibly after part
        // of the record was written.
        try{
            water.setSessionId(pubBean.getSessionId());
            water.setTransType(pubBean.getTransType().ordinal());
            water.setPayType(pubBean.getPayType());
            water.setPan(pubBean.getPan());
            water.setAmount(pubBean.getAmount());
            water.setTrace(pubBean.getTraceNo());
            water.setTime(pubBean.getTime());
            if (!StringUtils.isEmpty(pubBean.getDate())) {
                if (pubBean.getDate().length() == 4) {
                    Calendar ca = Calendar.getInstance(Locale.CHINA);//获取系统的日期
                    int year = ca.get(Calendar.YEAR);//获取年份
                    water.setDate(year + pubBean.getDate());
                } else if (pubBean.getDate().length() == 6) {
                    Calendar ca = Calendar.getInstance(Locale.CHINA);//获取系统的日期
                    int year = ca.get(Calendar.YEAR);//获取年份
                    water.setDate(year + pubBean.getDate().substring(2));
                } else if (pubBean.getDate().length() == 8) {
                    water.setDate(pubBean.getDate());
                }
            }
            water.setExpDate(pubBean.getExpDate());
            water.setIisInfo(pubBean.getIssuerCode());
            water.setSettleDate(pubBean.getSettleDate());
            water.setInputMode(pubBean.getCardInputMode());
            water.setCardSerialNo(pubBean.getServerCode());
            // Empty track data leaves the record's stored track value in place.
            if(!StringUtils.isEmpty(pubBean.getTrackData2()))
                water.setTrack2(pubBean.getTrackData2());
            if(!StringUtils.isEmpty(pubBean.getTrackData3()))
                water.setTrack3(pubBean.getTrackData3());
            water.setReferNum(pubBean.getSystemRefNum());
            water.setAuthCode(pubBean.getAuthCode());
            water.setRespCode(pubBean.getResCode());
            water.setFuncCode(pubBean.getMessageID());
            water.setOper(pubBean.getCurrentOperNo());
            water.setTc(pubBean.getTC());
            water.setAtc(pubBean.getATC());
            water.setTvr(pubBean.getTVR());
            water.setTsi(pubBean.getTSI());
            water.setAid(pubBean.getAID());
            water.setAppLabel(pubBean.getAppLabel());
            water.setAppName(pubBean.getAppName());
            water.setMsgId(pubBean.getMessageID());
            water.setProcCode(pubBean.getProcessCode());
            water.setSerCode24(pubBean.getServerCode());
            water.setBatchNum(pubBean.getBatchNo());
            water.setInvoice(pubBean.getInvoice());
            water.setOldTrace(pubBean.getOldTrace());
            water.setOldAuthCode(pubBean.getOldAuthCode());
            water.setOldRefNum(pubBean.getOldRefnum());
            water.setOldInvoice(pubBean.getOldInvoice());
            water.setOldAmount(pubBean.getOldAmount());
            water.setInterOrg(pubBean.getInternationOrg());
            water.setItemCode(pubBean.getBmpTraceNo());
            water.setCodeOrderNo(pubBean.getCodeOrderNo());
            water.setCodeRefundOrderNo(pubBean.getCodeRefundOrderNo());
            water.setPreferentialAmount(pubBean.getPreAmount());//优惠金额
            water.setRealPayAmount(pubBean.getRealAmount());//实付金额
            water.setElecInvoice(pubBean.getElecInvoiceStr());
            return true;
        }catch (Exception e){
            LoggerUtils.e("数据转化异常！");
            e.printStackTrace();
            return false;
        }

    }

    //water to pubBean
    public static boolean waterToPubBean(Water water ,PubBean pubBean) {
        // Fills pubBean from a stored record, including its status. Returns false on failure,
        // possibly with the bean half filled.
        try{
            /**基本信息*/
            pubBean.setSessionId(water.getSessionId());
            pubBean.setTransType(AppConstant.TransType.values()[water.getTransType()]);
            pubBean.setStatus(water.getStatus());
            pubBean.setPayType(water.getPayType());//支付方式
            pubBean.setPan(water.getPan());
            pubBean.setAmount(water.getAmount());
            pubBean.setTraceNo(water.getTrace());
            pubBean.setTime(water.getTime());
            pubBean.setDate(water.getDate());
            /**卡信息*/
            pubBean.setExpDate(water.getExpDate());
            pubBean.setSettleDate(water.getSettleDate());
            pubBean.setCardInputMode(water.getInputMode());
            pubBean.setServerCode(water.getCardSerialNo());
            // Only non-null track values overwrite the bean's track data.
            if(water.getTrack2()!=null)
                pubBean.setTrackData2(water.getTrack2());
            if(water.getTrack3()!=null)
                pubBean.setTrackData3(water.getTrack3());
            /**响应信息**/
            pubBean.setSystemRefNum(water.getReferNum());
            pubBean.setAuthCode(water.getAuthCode());
            pubBean.setResCode(water.getRespCode());
            pubBean.setIssuerCode(water.getIisInfo());
            pubBean.setBatchNo(water.getBatchNum());
            pubBean.setInvoice(water.getInvoice());
            // Field61 is the old batch text followed by the old trace text.
            pubBean.setField61(water.getOldBatch()+water.getOldTrace());
            pubBean.setOldInvoice(water.getOldInvoice());
            pubBean.setOldAuthCode(water.getOldAuthCode());
            pubBean.setOldRefnum(water.getOldRefNum());
            pubBean.setCurrentOperNo(water.getOper());
            pubBean.setInternationOrg(water.getInterOrg());
            pubBean.setOldDate(water.getOldDate());
            pubBean.setTC(water.getTc());
            pubBean.setATC(water.getAtc());
            pubBean.setTVR(water.getTvr());
            pubBean.setTSI(water.getTsi());
            pubBean.setAID(water.getAid());
            pubBean.setAppLabel(water.getAppLabel());
            pubBean.setAppName(water.getAppName());
            pubBean.setBmpTraceNo(water.getItemCode());
            pubBean.setCodeOrderNo(water.getCodeOrderNo());
            pubBean.setCodeRefundOrderNo(water.getCodeRefundOrderNo());
            pubBean.setPreAmount(water.getPreferentialAmount());//优惠金额
            pubBean.setRealAmount(water.getRealPayAmount());//实付金额
            pubBean.setElecInvoiceStr(water.getElecInvoice());
            pubBean.setReserve1(water.getAddition());
            return true;
        }catch (Exception e){
            LoggerUtils.e("数据转化异常！");
            e.printStackTrace();
            return false;
        }

    }


    /**
     * A null record throws before the database is touched.
     */
    protected void addWater(Water water) throws Exception{
        if(water==null){
            throw new Exception("交易流水为空");
        }
        WaterDb.addWater(water);
        LoggerUtils.i("流水保存成功！");
    }

    protected void updateWater(Water water) throws Exception {
        if(water==null){
            throw new Exception("交易流水为空");
        }
        WaterDb.update(water);
        LoggerUtils.i("更新交易流水成功！");
    }


    protected Water findWaterByInvoice(String invoice) throws Exception {
        return WaterDb.findByInvoice(invoice);
    }

    protected Water findWaterByReferNum(String refernum) throws Exception {
        return WaterDb.findByRefNum(refernum);
    }

    protected Water findWaterBySessionId(String sessionId) throws Exception {
        return WaterDb.findBySessionId(sessionId);
    }

    protected Water findWaterByBmpTrace(String bmpTrace) throws Exception{
        return WaterDb.findByBmpTrace(bmpTrace);
    }

    /**
     * Returns the first record for this order number whose type is one of the scan or bill types
     * listed below. Records of other types with the same order number are ignored. If none
     * matches, the method returns null.
     */
    protected Water findWaterByCodeOrderNo(String codeOrderNo) throws Exception{
        List<Water> waters = WaterDb.findByCodeOrderNo(codeOrderNo);
        if (waters == null){
            return null;
        }
        for (Water water : waters) {
            if (water.getTransType() == AppConstant.TransType.ZH_WEIXIN_SCAN.ordinal()||
                    water.getTransType() == AppConstant.TransType.ZH_ALIPAY_SCAN.ordinal()||
                    water.getTransType() == AppConstant.TransType.ZH_YINLIAN_SCAN.ordinal()||
                    water.getTransType() == AppConstant.TransType.ZH_QBCP_SCAN.ordinal()||
                    water.getTransType() == AppConstant.TransType.ZH_WEIXIN_BILL.ordinal()||
                    water.getTransType() == AppConstant.TransType.ZH_ALIPAY_BILL.ordinal()||
                    water.getTransType() == AppConstant.TransType.ZH_YINLIAN_BILL.ordinal()||
                    water.getTransType() == AppConstant.TransType.ZH_QBCP_BILL.ordinal()||
                    water.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_WEIXIN.ordinal()||
                    water.getTransType() == AppConstant.TransType.SCAN_PAY_BILL_ZHIFUBAO.ordinal()||
                    water.getTransType() == AppConstant.TransType.SCAN_PAY_WEIXIN.ordinal()||
                    water.getTransType() == AppConstant.TransType.SCAN_PAY_ZHIFUBAO.ordinal()||
                    water.getTransType() == AppConstant.TransType.SCAN_PAY_YINLIAN.ordinal())
                return water;
        }

        return null;
    }

    protected Water findWaterByRefundCodeOrderNo(String codeRefundOrderNo) throws Exception{
        Water water = WaterDb.findByRefundCodeOrderNo(codeRefundOrderNo);
        return water;
    }


    /**
     * Returns the first record, in the order WaterDb gives for the "ID" argument, whose status is
     * above 0. Records still at the initial status 0 are skipped, and null is returned when none
     * qualifies.
     */
    protected Water findLastSuccWater() throws Exception{
        List<Water> waters = WaterDb.findWaters(null, null, null, null, "ID");
        for (int i = 0; i < waters.size(); i++) {
            Water water = waters.get(i);
            if(water.getStatus().intValue()>0){
                return water;
            }
        }

        return null;
    }

    /**
     * check if the host response matches the request (msgid, trace no, pos id).
     */
    protected boolean checkHostResponse(JSONObject bodyData) {
        // Compares the response with pubBean on message type, trace number and POS id, and shows a
        // toast for the first mismatch. Returns false when there is no body or no pubBean.
        if (bodyData == null || pubBean == null) {
            return false;
        }
        // check msgid
        String MsgIdInPubBean = pubBean.getMessageID();

        if (!StringUtils.isEmpty(MsgIdInPubBean)) {
            // The expected response type is the request type with its third digit raised by 1,
            // done by adding 0x10 to the second BCD byte. Example: "0200" packs to 02 00, becomes
            // 02 10, and unpacks to "0210". An empty request type skips this check.
            byte[] tmp = Utils.asc2Bcd(MsgIdInPubBean);
            String msgid_byte = null;
            if (tmp != null) {
                tmp[1] = (byte) (tmp[1] + 0x10);
                msgid_byte = Utils.bcd2Asc(tmp);
                String MsgIdInResAsc = Isojson.getBit(bodyData, 0);
                if (!MsgIdInResAsc.equals(msgid_byte)) {
                    ToastUtils.toastOnUiThread(this, "数据包校验错，MSGID不匹配!");
                    return false;
                }
            }
        }

        // check trace no
        String traceNoInpubBean = pubBean.getTraceNo();
        if (!StringUtils.isEmpty(traceNoInpubBean)) {
            // The trace check is skipped when either the bean or the response lacks field 11.
            String traceNoInResAsc = Isojson.getBit(bodyData, 11);
            if (traceNoInResAsc != null) {
                if (!traceNoInpubBean.equals(traceNoInResAsc)) {
                    ToastUtils.toastOnUiThread(this, "主机返回流水号不匹配!");
                    return false;
                }
            }
        }

        // check pos id
        String posIdInPubBean = pubBean.getPosID();
        // Unlike the trace check, a set POS id must be echoed in field 41. A response without that
        // field compares against null and fails.
        if (posIdInPubBean != null) {
            String posIdInResAsc = Isojson.getBit(bodyData, 41);
            if (!posIdInPubBean.equals(posIdInResAsc)) {
                ToastUtils.toastOnUiThread(this, "主机返回终端号不匹配!");
                return false;
            }
        }

        return true;

    }


    /**
     * Builds newLen zeros by formatting 0 with zero padding; for example, 5 gives "00000". Used
     * below to mask fields at their original length.
     */
    public String getZeroFilledString(int newLen) {

        LoggerUtils.d("Fill " + newLen + "zero in return string");

        return String.format("%0" + newLen + "d", 0);

    }


    /**
     * encrypt sensitive fields (2, 14, 35, 36) into field 60
     */
    protected void EncryptSensitiveData(JSONObject jsonObj) {
        // Moves sensitive field values into an encrypted block appended to field 60 and replaces
        // each field with zeros of the same length, so field lengths stay unchanged. Each present
        // field also passes its flag to setBitMap0 and adds its value, ending in "F", to the
        // sensitive data.
        TransactionSensitiveData txnData = new TransactionSensitiveData();
        int ecnyNum = 0;
        LoggerUtils.d("EncryptSensitiveData3");
        String fldData = Isojson.getBit(jsonObj, 2);
        if (fldData != null) {
            ecnyNum++;
            txnData.setBitMap0((byte) 0x80);
            txnData.addSensitiveData(fldData+"F");
            Isojson.setBit(jsonObj, 2, getZeroFilledString(fldData.length()));
        }
        LoggerUtils.d("EncryptSensitiveData4");
        String fldData14 = Isojson.getBit(jsonObj, 14);
        if (fldData14 != null) {
            ecnyNum++;
            txnData.setBitMap0((byte) 0x40);
            txnData.addSensitiveData(fldData14+"F");
            Isojson.setBit(jsonObj, 14, getZeroFilledString(fldData14.length()));
        }
        LoggerUtils.d("EncryptSensitiveData5");
        String fldData2 = Isojson.getBit(jsonObj, 35);
        if (fldData2 != null) {
            ecnyNum++;
            txnData.setBitMap0((byte) 0x10);

            // Track 2 is cut to at most 37 characters, loses a trailing "F", and is padded to even
            // length with "0". Only the first 32 characters are encrypted; the rest stays readable
            // behind 32 zeros. Example: 37 characters without "F" pad to 38, so 32 go into the
            // block and the field becomes 32 zeros plus the last 6 characters.
            if (fldData2.length() > 37) {
                fldData2 = fldData2.substring(0, 37);
            }
            if (fldData2.endsWith("F")) {
                fldData2 = fldData2.substring(0, fldData2.length() - 1);
                LoggerUtils.d("trimed fldData length = " + fldData2.length());
            }

            if (fldData2.length() % 2 == 1) {
                fldData2 += "0";
            }
            String newFldData = "";
            if (fldData2.length() > 32) {
                txnData.addSensitiveData(fldData2.substring(0, 32)+"F");
                newFldData = getZeroFilledString(32) +
                        fldData2.substring(32, fldData2.length());
                LoggerUtils.d("New Field35 = " + newFldData);
            } else {
                txnData.addSensitiveData(fldData2+"F");
                newFldData = getZeroFilledString(fldData2.length());
                LoggerUtils.d("New Field35 = " + newFldData);
            }
            Isojson.setBit(jsonObj, 35, newFldData);
        }
        LoggerUtils.d("EncryptSensitiveData6");
        String fldData3 = Isojson.getBit(jsonObj, 36);
        if (fldData3 != null) {
            ecnyNum++;
            txnData.setBitMap0((byte) 0x08);

            String newFldData = "";
            // Track 3 follows the same rule with a 104-character limit. Its masked value is also
            // added to the block after the encrypted part.
            if (fldData3.length() > 104) {
                fldData3 = fldData3.substring(0, 104);
            }
            if (fldData3.endsWith("F")) {
                fldData3 = fldData3.substring(0, fldData3.length() - 1);
            }

            if (fldData3.length() % 2 == 1) {
                fldData3 += "0";
            }

            if (fldData3.length() > 32) {
                txnData.addSensitiveData(fldData3.substring(0, 32)+"F");
                newFldData = getZeroFilledString(32) +
                        fldData3.substring(32, fldData3.length());
            } else {
                txnData.addSensitiveData(fldData3+"F");
                newFldData = getZeroFilledString(fldData3.length());
            }
            txnData.addSensitiveData(newFldData+"F");
            Isojson.setBit(jsonObj, 36, newFldData);
        }
        LoggerUtils.d("EncryptSensitiveData7");
        // Runs only when at least one field was taken. Field 60 is rebuilt as "A002", then the old
        // field 60 text, then the encrypted data. It is written back only if field 60 already
        // existed, so a message without field 60 keeps its masked fields but gets no encrypted
        // block.
        if (ecnyNum > 0) {
            LoggerUtils.d("EncryptSensitiveData8");
            fldData = Isojson.getBit(jsonObj, 60);
            String newFldData = "A002" + fldData;

            LoggerUtils.d("newFldData 1 = " + newFldData);

            {
                newFldData += txnData.calcEncryptedData();
            }
            LoggerUtils.d("newFldData 2 = " + newFldData);
            if (fldData != null) {
                LoggerUtils.d("EncryptSensitiveData9");
                Isojson.setBit(jsonObj, 60, newFldData);
            }
        }
        LoggerUtils.d("EncryptSensitiveData10");
    }


    /**
     * Copies each non-empty response field into pubBean and leaves the other bean values
     * unchanged. Field 4 must be numeric, because Long.valueOf throws otherwise.
     */
    protected void saveResp(JSONObject bodyData) {
        String str = Isojson.getBit(bodyData, 2);
        if (!StringUtils.isEmpty(str)){
            pubBean.setPan(str);
        }
        str = Isojson.getBit(bodyData, 3);
        if (!StringUtils.isEmpty(str)){
            pubBean.setProcessCode(str);
        }
        str = Isojson.getBit(bodyData, 4);
        if (!StringUtils.isEmpty(str)){
            pubBean.setAmount(Long.valueOf(str));
        }
        if(!StringUtils.isEmpty(Isojson.getBit(bodyData, 12))){
            pubBean.setTime(Isojson.getBit(bodyData, 12));
        }
        // Field 13 carries four characters, and the current year is prefixed. This gives the
        // eight-character form that getWater keeps unchanged.
        if(!StringUtils.isEmpty(Isojson.getBit(bodyData, 13))){
            String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
            pubBean.setDate(year+Isojson.getBit(bodyData, 13));
        }
        str = Isojson.getBit(bodyData, 14);
        if (!StringUtils.isEmpty(str)){
            pubBean.setExpDate(str);
        }

        str = Isojson.getBit(bodyData, 37);
        if (!StringUtils.isEmpty(str)){
            pubBean.setSystemRefNum(str);
        }
        str = Isojson.getBit(bodyData, 38);
        if (!StringUtils.isEmpty(str)){
            pubBean.setAuthCode(str);
        }
        str = Isojson.getBit(bodyData, 39);
        if (!StringUtils.isEmpty(str)){
            pubBean.setResCode(str);
        }
        // Fields 48 and 57 are first read as raw bytes, so an empty field leaves the stored value
        // unchanged.
        byte[] cb = Isojson.getBitByte(bodyData, 48);
        if (cb != null && cb.length > 0) {
            pubBean.setField48(Isojson.getBit(bodyData, 48));
        }
        byte[] cb1 = Isojson.getBitByte(bodyData, 57);
        if (cb1 != null && cb1.length > 0) {
            pubBean.setField57(Isojson.getBit(bodyData, 57));
        }
    }

    /**
     * Software MAC over a hex message whose last 8 bytes are the MAC slot. dataLen leaves those 8
     * bytes out; for example, 40 hex characters are 20 bytes, so the first 12 bytes are used. The
     * bytes are folded by XOR into an 8-byte block, byte i landing at position i mod 8, so byte 9
     * lands at position 1.
     */
    protected String genMac_soft(String raw) {

        if (raw == null || raw.length() <= 0)
            return null;
        int dataLen = raw.length() / 2 - 8;
        byte[] tmp = new byte[dataLen + 8];
        // fill packet with 0
        Arrays.fill(tmp, (byte) 0);
        // fill with mac packet
        System.arraycopy(Utils.asc2Bcd(raw), 0, tmp, 0, dataLen);
        // source holds only the first dataLen bytes of the packed message. The zero fill and the
        // extra eight bytes never reach it.
        byte[] source = Utils.subBytes(tmp, 0, tmp.length - 8);
        Log.i(TAG, " mac data=" + BytesUtils.bytesToHex(source));

        // The key is stored as hex text in ParamsUtil, and only its length is logged.
        byte[] Key = BytesUtils.hexStringToBytes(ParamsUtil.getString(AppParam.System.Bmp_WorkKey));
        Log.i(TAG, " mac key length=" + (Key == null ? 0 : Key.length));
        try {
            byte[] mac = new byte[8];

            int i;
            for (i = 0; i < source.length; i++) {
                mac[i & 0x7] ^= source[i];
            }
            // The halves are the ASCII codes of the block's hex characters, not the binary block,
            // so each half is 8 bytes long.
            byte[] left = BytesUtils.bytesToHex(mac).substring(0, 8).getBytes();
            byte[] right = BytesUtils.bytesToHex(mac).substring(8, 16).getBytes();

            // The left half is encrypted with the work key, XORed with the right half below, then
            // encrypted again.
            byte[] mac_tmp = SecurityUtil.DES3(left, Key);
            // mac xor
            for (i = 0; i < 8; i++) {
                mac_tmp[i & 0x7] ^= right[i];
            }
            // mac des
            byte[] macblock = BytesUtils.bytesToHex(SecurityUtil.DES3(mac_tmp, Key)).substring(0, 8).getBytes();
            if (macblock != null) {
                Log.i(TAG, " mac =" + BytesUtils.bytesToHex(macblock));
                return BytesUtils.bytesToHex(macblock);
            }
        } catch (DeviceSecurityException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Same slicing and XOR folding as genMac_soft, but the 8-byte block goes to the PIN pad's
     * calcMAC with the stored master key index. The device result is returned as hex text. A null
     * result or a device or remote error gives null.
     */
    protected String genMac(String raw) {

        if (raw == null || raw.length() <= 0)
            return null;
        int dataLen = raw.length() / 2 - 8;
        byte[] tmp = new byte[dataLen+8];
        // fill packet with 0
        Arrays.fill(tmp, (byte)0);
        // fill with mac packet
        System.arraycopy(Utils.asc2Bcd(raw), 0, tmp, 0, dataLen);
        byte[] source = Utils.subBytes(tmp, 0, tmp.length-8);
        Log.d(TAG, " mac data=" + StringUtil.byte2HexStr(source));
        try {
            byte[] mac = new byte[8];

            int i;
            for (i=0;i<source.length;i++){
                mac[i&0x7] ^= source[i];
            }

            byte[] result = DeviceHelper.getPinpad().calcMAC(ParamsUtil.getInt(AppParam.System.mkeyIndex), mac);
            if (result != null) {
                return Utils.bcd2Asc(result);
            }

        } catch (DeviceSecurityException e) {
            e.printStackTrace();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /***
     * @param messageStr 传全部包，报文格式，不带TPDU
     */
    protected boolean checkMAC(String messageStr, String remoteMac) {
        // Recomputes the MAC over the whole message with its last 16 hex characters, the 8-byte
        // MAC, replaced by zeros. It compares the result with remoteMac as an exact,
        // case-sensitive string. An empty remote MAC passes without any check, and a null local
        // MAC fails.
        if (!StringUtils.isEmpty(remoteMac)) {
            String localMac = messageStr.substring(0,
                    messageStr.length() - 16);
            localMac += "0000000000000000";
            localMac = genMac(localMac);

            if (null == localMac || !localMac.equals(remoteMac)) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    // 检查非接或插卡读卡器中是否有卡
    public boolean isCardExist() {
        // True if either the contactless reader or the insert reader reports a card; a missing
        // reader counts as no card. An exception leaves the result false even if one reader had
        // already reported a card.
        boolean isCardExist = false;
        try {
            IRFCardReader rfCardReader = DeviceHelper.getRFCardReader();
            IInsertCardReader insertCardReader = DeviceHelper.getInsertCardReader();
            boolean isRfCardExist = false;
            if( rfCardReader != null && rfCardReader.isExist()){
                isRfCardExist = true;
            }
            boolean isInsertCardExist = false;
            if( insertCardReader != null && insertCardReader.isCardIn()){
                isInsertCardExist = true;
            }
            LoggerUtils.d( "isCardExist isRfCardExist:" + isRfCardExist );
            LoggerUtils.d( "isCardExist isInsertCardExist:" + isInsertCardExist );
            if(isRfCardExist || isInsertCardExist){
                isCardExist = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isCardExist;
    }

    /**
     * 关闭非接指示灯，并提示拔出IC卡
     */
    public void DispOutICC()
    {
        // Goes through the startActivity overload, so the step chain waits until the prompt screen
        // returns with request code 101.
        Led.turnOffRfCardLedAll();
        startActivity(DispOutIccActivity.class, null, 101);
    }

    public enum SoundResource {
        TRANS_OK ,
        TRANS_FIAL,
        ONCARD,
        OFFCARD,
        LOAD_OK
    }

    /**
     * Each call creates a new MediaPlayer for the chosen raw resource and releases it when
     * playback completes.
     */
    public void playSound(SoundResource soundResource){
        MediaPlayer media= null;
        if(soundResource == SoundResource.TRANS_OK){
            media = MediaPlayer.create(this, R.raw.trans_ok);
        }else if( soundResource == SoundResource.TRANS_FIAL){
            media = MediaPlayer.create(this, R.raw.trans_fail);
        }else if( soundResource == SoundResource.ONCARD){
            media = MediaPlayer.create(this, R.raw.card_on);
        }else if( soundResource == SoundResource.OFFCARD){
            media = MediaPlayer.create(this, R.raw.card_off);
        }else if( soundResource == SoundResource.LOAD_OK){
            media = MediaPlayer.create(this, R.raw.card_load_ok);
        }
        media.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        media.start();
    }
    /****
     * 交易对象转换冲正对象
     * @param pubBean
     * @return
     */
    public static boolean pubBeanToReversal(PubBean pubBean , ReversalBean reversalBean){
        // Copies pubBean into a reversal bean with the response code preset to "98", the same
        // preset getReverseWater uses. Returns false on failure, possibly after part of the bean
        // was written.
        try{
            reversalBean.setSessionId(pubBean.getSessionId());
            reversalBean.setTransType(pubBean.getTransType());
            reversalBean.setStatus(pubBean.getStatus());
            reversalBean.setPayType(pubBean.getPayType());
            reversalBean.setPan(pubBean.getPan());
            reversalBean.setProcessCode(pubBean.getProcessCode());
            reversalBean.setAmount(pubBean.getAmount());
            reversalBean.setTraceNo(pubBean.getTraceNo());
            reversalBean.setTime(pubBean.getTime());
            reversalBean.setDate(pubBean.getDate());
            reversalBean.setExpDate(pubBean.getExpDate());
            reversalBean.setCardInputMode(pubBean.getCardInputMode());
            reversalBean.setPanSn(pubBean.getPanSn());
            reversalBean.setServerCode(pubBean.getServerCode());
            reversalBean.setTrackData2(pubBean.getTrackData2());
            reversalBean.setTrackData3(pubBean.getTrackData3());
            reversalBean.setSystemRefNum(pubBean.getSystemRefNum());
            reversalBean.setShopID(pubBean.getShopID());
            reversalBean.setPosID(pubBean.getPosID());
            reversalBean.setAuthCode(pubBean.getAuthCode());
            reversalBean.setResCode("98");
            reversalBean.setBatchNo(pubBean.getBatchNo());
            reversalBean.setInvoice(pubBean.getInvoice());
            reversalBean.setField61(pubBean.getField61());
            reversalBean.setCurrentOperNo(pubBean.getCurrentOperNo());
            reversalBean.setInternationOrg(pubBean.getInternationOrg());
            reversalBean.setCodeOrderNo(pubBean.getCodeOrderNo());
            reversalBean.setCodeRefundOrderNo(pubBean.getCodeRefundOrderNo());
            reversalBean.setPreAmount(pubBean.getPreAmount());//优惠金额
            reversalBean.setRealAmount(pubBean.getRealAmount());//实付金额
            reversalBean.setReserve1(pubBean.getReserve1());
            reversalBean.setReserve2(pubBean.getReserve2());

            return true;
        }catch (Exception e){
            LoggerUtils.e("数据转化异常！");
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Inverse of pubBeanToReversal. The trace number goes to both TraceNo and OldTrace, and field
     * 55 is copied although pubBeanToReversal does not set it.
     */
    public static boolean reversalToPubBean(ReversalBean reversalBean ,PubBean pubBean) {

        try{
            pubBean.setSessionId(reversalBean.getSessionId());
            pubBean.setTransType(reversalBean.getTransType());
            pubBean.setStatus(reversalBean.getStatus());
            pubBean.setPayType(reversalBean.getPayType());
            pubBean.setPan(reversalBean.getPan());
            pubBean.setProcessCode(reversalBean.getProcessCode());
            pubBean.setAmount(reversalBean.getAmount());
            pubBean.setTraceNo(reversalBean.getTraceNo());
            pubBean.setTime(reversalBean.getTime());
            pubBean.setDate(reversalBean.getDate());
            pubBean.setExpDate(reversalBean.getExpDate());
            pubBean.setCardInputMode(reversalBean.getCardInputMode());
            pubBean.setPanSn(reversalBean.getPanSn());
            pubBean.setServerCode(reversalBean.getServerCode());
            pubBean.setTrackData2(reversalBean.getTrackData2());
            pubBean.setTrackData3(reversalBean.getTrackData3());
            pubBean.setSystemRefNum(reversalBean.getSystemRefNum());
            pubBean.setShopID(reversalBean.getShopID());
            pubBean.setPosID(reversalBean.getPosID());
            pubBean.setAuthCode(reversalBean.getAuthCode());
            pubBean.setResCode(reversalBean.getResCode());
            pubBean.setOldTrace(reversalBean.getTraceNo());
            pubBean.setBatchNo(reversalBean.getBatchNo());
            pubBean.setInvoice(reversalBean.getInvoice());
            pubBean.setField55(reversalBean.getField55());
            pubBean.setField61(reversalBean.getField61());
            pubBean.setCurrentOperNo(reversalBean.getCurrentOperNo());
            pubBean.setInternationOrg(reversalBean.getInternationOrg());
            pubBean.setCodeOrderNo(reversalBean.getCodeOrderNo());
            pubBean.setCodeRefundOrderNo(reversalBean.getCodeRefundOrderNo());
            pubBean.setPreAmount(reversalBean.getPreAmount());//优惠金额
            pubBean.setRealAmount(reversalBean.getRealAmount());//实付金额
            pubBean.setReserve1(reversalBean.getReserve1());
            pubBean.setReserve2(reversalBean.getReserve2());

            return true;
        }catch (Exception e){
            LoggerUtils.e("数据转化异常！");
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Stores the whole reversal bean as Gson JSON text under "reversalData" in ParamsUtil,
     * replacing any earlier value. getReversalData reads the same key back into a ReversalBean.
     */
    public void setReversalData(ReversalBean reversalBean){
        Gson gson = new Gson();
        ParamsUtil.setString("reversalData",gson.toJson(reversalBean));
        LoggerUtils.d("set reversal");
    }

    public ReversalBean getReversalData(){
        Gson gson = new Gson();
        LoggerUtils.d("get reversal");
        return gson.fromJson(ParamsUtil.getString("reversalData"),ReversalBean.class);
    }
}
