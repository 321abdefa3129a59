/*
 * Builds a pop-up maintenance menu over a host Activity with four actions: check for an app
 * update, request an update with a user-entered verification code, upload a chosen log file, and
 * close. Each network action runs on a new worker thread, stores the raw reply in a shared field,
 * and posts a MsgType message to a handler that parses the reply and shows dialogs, toasts or
 * progress on the handler's thread. Confirming an offered update starts a DownloadManager
 * download, which a polling thread reports as percentages through the same handler. A second
 * handler bound to the main looper runs an optional timeout that finishes the Activity. The popups
 * and dialogs are static, so getInstance must run before showMenu, and the static dismiss() closes
 * them and clears the stored instance.
 */
package com.braletec.smarttms;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.braletec.smarttms.dialog.CommDialog;
import com.braletec.smarttms.dialog.ConfirmDialog;
import com.braletec.smarttms.dialog.MyAlertInputDialog;
import com.braletec.smarttms.dialog.ProcessDialog;
import com.braletec.smarttms.util.AppUtils;
import com.braletec.smarttms.util.Contants;
import com.braletec.smarttms.util.HttpUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Acts as the click listener for all four menu buttons, so one onClick dispatches on the clicked
 * view's id.
 */
public class SmartTmsMenu implements View.OnClickListener {
    /**
     * Timer message codes are used only on timsHandler, never on the MsgType handler.
     */
    protected static final int WHAT_TIME = 32767;
    protected static final int WHAT_TIMEOUT = 32766;
    private int transType = 0;
    private String terId;
    private String merId;
    /**
     * Timeout length in seconds; zero or less stops restartTimeout from scheduling anything.
     */
    private int TimeOut = 60;
    /**
     * Number of WHAT_TIME ticks since the last clearTimeout; compared against TimeOut in tick
     * mode.
     */
    private int PassTime = 0;
    protected Handler timsHandler;
    /**
     * Chooses the timer mode: zero schedules one WHAT_TIMEOUT after TimeOut seconds, a positive
     * value schedules repeating WHAT_TIME ticks of this many milliseconds.
     */
    protected int IntervalTimeMs = 0;
    private String sn;


    private LinearLayout layout_2;
    private Button bt_check_update;
    private Button bt_vercode_update;
    private Button bt_upload_log;
    private Button bt_exit;

    /**
     * Receives MsgType messages from worker threads and the HTTP callbacks and performs the
     * matching UI work.
     */
    private Handler handler;

    private Activity activity;

    /**
     * These four are static so the static dismiss() and disDialog() can reach them; each new
     * instance replaces them in initView, and dismiss() sets them to null.
     */
    private static PopupWindow popupWindow;
    private static PopupWindow filePopupWindow;
    private static CommDialog commDialog;
    private String url;
    private String name;
    private String passwd;
    /**
     * Last raw server reply, written on a worker thread and read by the unpack methods only after
     * the message posted after the write arrives.
     */
    private String recv;
    private String logdir;
    private static ProcessDialog processDialog;
    /**
     * Kept as a field so the confirm button built in showMsg can later read serverPackUrl and
     * serverAppName from the reply that was shown.
     */
    private JSONObject jsonObject;

    private Thread currentThread;

    /**
     * Message codes for handler; COMM_* and other codes passed through the HttpUtil callback's
     * showmsg are forwarded unchanged, so they must match the cases handled below.
     */
    public static class MsgType {
        public final static int ERR_MSG = 0x00;
        public final static int UNPACK_CHECKUPDATE_MSG = 1;
        public final static int UNPACK_VERCODE_MSG = 2;
        public final static int UPLOAD_LOG = 3;

        public final static int TRANS_VERCODE_UPDATE = 91;
        public final static int TRANS_CHECKUPDATE = 92;
        public final static int TRANS_UPLOAD_LOG = 93;
        public final static int DIALOG_MSG = 71;

        public final static int COMM_CONNECT = 81;
        public final static int COMM_SEND = 82;
        public final static int COMM_RECV = 83;
        public final static int COMM_DISMISS = 84;
        public final static int PROCESS = 99;
    }

    private SmartTmsMenu() {

    }


    /**
     * The init order matters: listeners attach to buttons created in initView, and setTimeOut
     * needs timsHandler from initTimeHandler because restartTimeout first clears that handler.
     */
    private SmartTmsMenu(
            Activity activity,
            String url,
            String name, String passwd,
            String merId, String terId,
            String sn,
            String logdir) {
        this.url = url;
        this.name = name;
        this.passwd = passwd;
        this.activity = activity;
        this.merId = merId;
        this.terId = terId;
        this.sn = sn;
        this.logdir = logdir;
        initView();
        initListener();
        initHandler();
        initTimeHandler();
        // A timeout of zero clears any pending timer and leaves it off until a connection starts.
        setTimeOut(0);
    }

    private static SmartTmsMenu smartTmsMenu;

    /**
     * Builds a new instance on every call instead of reusing one, so each call also replaces the
     * static popup and dialogs.
     */
    public static SmartTmsMenu getInstance(Activity mActivity,
                                           String url,
                                           String name, String passwd,
                                           String merId, String terId,
                                           String sn,
                                           String logdir) {
        smartTmsMenu = new SmartTmsMenu(mActivity, url, name, passwd, merId, terId, sn, logdir);
        return smartTmsMenu;
    }

    private void initView() {
        layout_2 = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.smart_tms_menu_layout, null);
        bt_check_update = (Button) layout_2.findViewById(R.id.check_update);
        bt_vercode_update = (Button) layout_2.findViewById(R.id.vercode_update);
        bt_upload_log = (Button) layout_2.findViewById(R.id.upload_file);
        bt_exit = (Button) layout_2.findViewById(R.id.exit);

        // The 600 by 680 size is only a start; both orientation branches below override it.
        popupWindow = new PopupWindow(layout_2, 600, 680);
        popupWindow.setFocusable(true);
        // Portrait fills the screen; landscape uses 600 dp wide converted to pixels, e.g. density
        // 2.0 gives 600 * 2.0 + 0.5 = 1200 after truncation, with full height.
        if (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            float density = activity.getResources().getDisplayMetrics().density;
            popupWindow.setWidth((int) (600 * density + 0.5f));
            popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        Drawable bg = ContextCompat.getDrawable(activity, R.drawable.bg_filter_down);
        popupWindow.setBackgroundDrawable(bg);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Fresh dialogs for this instance; showDialog and showProcess recreate them if dismiss()
        // has set them to null.
        commDialog = new CommDialog(activity);
        processDialog = new ProcessDialog(activity);
    }

    private void initListener() {
        bt_exit.setOnClickListener(this);
        bt_upload_log.setOnClickListener(this);
        bt_vercode_update.setOnClickListener(this);
        bt_check_update.setOnClickListener(this);
    }

    private void initHandler() {
        // Created with the no-argument constructor, so it uses the looper of the thread building
        // the menu, and messages from worker threads are handled there.
        handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                switch (msg.what) {
                    // The three TRANS_* codes are accepted but cause no action here.
                    case MsgType.TRANS_VERCODE_UPDATE:
                        break;
                    case MsgType.TRANS_CHECKUPDATE:
                        break;
                    case MsgType.TRANS_UPLOAD_LOG:
                        break;
                    case MsgType.ERR_MSG:
                        showMsg((String) msg.obj, false, false);
                        break;
                    case MsgType.UNPACK_CHECKUPDATE_MSG:
                        unpackCheckUpdate();
                        break;
                    case MsgType.UNPACK_VERCODE_MSG:
                        unpackVerCode();
                        break;
                    // The message object is the full path of the chosen log file, and this starts
                    // the upload thread.
                    case MsgType.UPLOAD_LOG:
                        uploadFile((String) msg.obj);
                        break;
                    case MsgType.DIALOG_MSG:
                        midToast((String) msg.obj, true);
                        break;
                    // A connection start arms a 60-second timeout; if no COMM_DISMISS cancels it,
                    // onTimeOut finishes the Activity.
                    case MsgType.COMM_CONNECT:
                        setTimeOut(60);
                        showDialog("连接中...");
                        break;
                    case MsgType.COMM_SEND:
                        showDialog("发送中...");
                        break;
                    case MsgType.COMM_RECV:
                        showDialog("接收中...");
                        break;
                    // Cancels the timeout before hiding the status dialog, so a finished exchange
                    // cannot close the Activity later.
                    case MsgType.COMM_DISMISS:
                        clearTimeout();
                        disDialog();
                        break;
                    // The object is an Integer percent; it goes to the progress dialog first, then
                    // 100 closes all windows through dismiss() and -1 closes the progress dialog
                    // and reports failure.
                    case MsgType.PROCESS:
                        showProcess((Integer) msg.obj);
                        if ((Integer) msg.obj == 100) {
                            dismiss();
                        } else if ((Integer) msg.obj == -1) { // 下载失败或已取消
                            processDialog.dismiss();
                            showMsg("下载失败", false, false);
                        }
                        break;
                }
            }
        };
    }

    /**
     * Saving the new length before restarting means a zero value both cancels the pending timer
     * and prevents a new one.
     */
    protected void setTimeOut(int mTimeout) {
        this.TimeOut = mTimeout;
        restartTimeout();
    }

    /**
     * Ending the host Activity is the only timeout action.
     */
    protected void onTimeOut() {
        activity.finish();
    }

    /**
     * Clearing first keeps at most one timer message pending, so repeated calls restart the count
     * instead of stacking timers.
     */
    protected void restartTimeout() {
        clearTimeout();
        if (TimeOut > 0 && IntervalTimeMs > 0) {
            timsHandler.sendEmptyMessageDelayed(WHAT_TIME, IntervalTimeMs);
        } else if (TimeOut > 0 && IntervalTimeMs == 0) {
            timsHandler.sendEmptyMessageDelayed(WHAT_TIMEOUT, TimeOut * 1000);
        }
    }

    protected void initTimeHandler() {
        PassTime = 0;
        // Bound to the main looper directly, so timer callbacks run on the main thread whatever
        // thread builds the menu.
        timsHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == WHAT_TIME) {
                    // Ticks every IntervalTimeMs until the elapsed seconds exceed TimeOut
                    PassTime++;
                    try {
                        // Integer arithmetic: with IntervalTimeMs 500 and TimeOut 10, tick 21
                        // gives 21 * 500 / 1000 = 10, which is not greater, and tick 22 gives 11,
                        // so the timeout fires on tick 22.
                        if (PassTime * IntervalTimeMs / 1000 > TimeOut) {
                            onTimeOut();
                            return;
                        }
                        // A copy is sent because the delivered Message is recycled by the
                        // framework after handleMessage returns.
                        sendMessageDelayed(Message.obtain(msg), IntervalTimeMs);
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

    /**
     * Passing null removes every pending message and callback on timsHandler, including both timer
     * codes, and the tick count restarts from zero.
     */
    protected void clearTimeout() {
        timsHandler.removeCallbacksAndMessages(null);
        PassTime = 0;
    }

    /**
     * Inflates the custom toast layout; typeMsg picks the ok or fail icon, and the toast is
     * centred then shifted 350 pixels down.
     */
    private void midToast(String msg, boolean typeMsg) {
        View v = activity.getLayoutInflater().inflate(
                R.layout.view_toast_custom,
                (ViewGroup) activity.findViewById(R.id.lly_toast));
        ImageView mTopImg = (ImageView) v.findViewById(R.id.img_logo);
        TextView mTv = (TextView) v.findViewById(R.id.tv_msg);
        if (typeMsg) {
            mTopImg.setImageResource(R.drawable.ok);
        } else {
            mTopImg.setImageResource(R.drawable.fail);
        }
        mTv.setText(msg);
        Toast toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 350);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(v);
        toast.show();
    }

    /**
     * Relies on popupWindow set by initView; after dismiss() sets it to null, a new getInstance
     * call is needed before showing again.
     */
    public void showMenu() {
        popupWindow.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
    }

    /**
     * Posting a Message lets worker threads hand results to handler's thread instead of touching
     * views themselves.
     */
    private void sendMsg(int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }

    private void sendMsg(int what) {
        Message message = new Message();
        message.what = what;
        handler.sendMessage(message);
    }

    /**
     * Reuses the status dialog and only changes its text when it is already showing, so connect,
     * send and receive updates replace each other in one dialog.
     */
    public void showDialog(String msg) {
        if (commDialog == null) {
            commDialog = new CommDialog(activity);
            commDialog.setMessage(msg);
            commDialog.show();
        } else {
            commDialog.setMessage(msg);
            if (!commDialog.isShowing()) {
                commDialog.show();
            }
        }
    }

    public static void disDialog() {
        if (commDialog.isShowing()) {
            commDialog.dismiss();
        }
    }

    /**
     * Only when both isOK and isUpdate are true does the positive button start a download; its URL
     * is the base url, then serverPackUrl, then '?' and the credential query, e.g. base "B" and
     * path "/p" give "B/p?" plus the query, and the file is saved under serverAppName.
     */
    private void showMsg(String msg, boolean isOK, boolean isUpdate) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setLogoImg(R.drawable.dialog_notice).setMsg(msg);
        confirmDialog.setPositiveBtn(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isUpdate && isOK) {
                    try {
                        String query = HttpUtil.map2Url(getMap());
                        String url_update_file = url + jsonObject.getString("serverPackUrl") + "?" + query;
                        downloadAPK(url_update_file, jsonObject.getString("serverAppName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setNegativeBtn(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Returns a new mutable map on each call so callers can add their own keys without affecting
     * other requests.
     */
    private Map<String, String> getMap() {
        Map<String, String> map = new HashMap<>();
        map.put("userName", name);
        map.put("userPassWd", passwd);
        map.put("terId", terId);
        map.put("merId", merId);
        map.put("clientSn", sn);
        return map;
    }


    /**
     * Recreates the progress dialog if dismiss() cleared it, then updates the percent and shows it
     * if hidden.
     */
    public void showProcess(int percent) {
        if (processDialog == null) {
            processDialog = new ProcessDialog(activity);
        }
        processDialog.setProcess(percent);
        if (!processDialog.isShowing()) {
            processDialog.show();
        }
    }

    /**
     * Sends the code with the credentials and this app's package name and version to the
     * verCodeUpdate path on a new thread, then hands the stored reply to handler.
     */
    private void getInfoWithVerCode(final String vercode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = getMap();
                map.put("clientVerCode", vercode);
                map.put("clientPackName", AppUtils.getPackageName(activity));
                map.put("clientPackVersion", AppUtils.getVersionName(activity));
                recv = HttpUtil.TMSpost(url + "/verCodeUpdate", map, new HttpUtil.IResult() {
                    @Override
                    public void showmsg(int type) {
                        sendMsg(type);
                    }

                    @Override
                    public void ok() {
                        // Stops the timeout before asking handler to hide the status dialog.
                        setTimeOut(0);
                        sendMsg(MsgType.COMM_DISMISS);
                    }

                    @Override
                    public void fail() {
                        sendMsg(MsgType.COMM_DISMISS);
                        showMsg("通讯失败", false, false);
                    }
                });
                // A null reply becomes an error dialog; otherwise handler parses recv in
                // unpackVerCode.
                if (recv == null) {
                    sendMsg(MsgType.ERR_MSG, "数据接收失败");
                } else {
                    sendMsg(MsgType.UNPACK_VERCODE_MSG, "");
                }
            }
        }).start();
    }

    /**
     * Prompts for the code and passes the trimmed input straight to the request; cancelling just
     * closes the prompt.
     */
    private void getVerCode() {
        final MyAlertInputDialog myAlertInputDialog = new MyAlertInputDialog(activity)
                .builder()
                .setTitle("请输入验证码").setEditText("");
        myAlertInputDialog.setPositiveButton("确认", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getInfoWithVerCode(myAlertInputDialog.getResult().trim());
                myAlertInputDialog.dismiss();
            }
        }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myAlertInputDialog.dismiss();
            }
        });
        myAlertInputDialog.show();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.exit) {
            // Exit closes every open window and clears the stored instance through the static
            // dismiss().
            SmartTmsMenu.dismiss();
        } else if (id == R.id.upload_file) {
            transType = MsgType.TRANS_UPLOAD_LOG;
            showLogList();
        } else if (id == R.id.vercode_update) {
            transType = MsgType.TRANS_VERCODE_UPDATE;
            getVerCode();
        } else if (id == R.id.check_update) {
            transType = MsgType.TRANS_CHECKUPDATE;
            checkUpdate();
        }
    }

    private String selectedLogFile;

    /**
     * Returns only plain file names from dir, skipping subdirectories; a null dir or a directory
     * that cannot be listed gives an empty list.
     */
    private List<String> GetLogFileName(String dir) {
        File[] files;
        List<String> filenameList = new ArrayList<>();
        if (dir == null) {
            return filenameList;
        }
        files = (new File(dir)).listFiles();
        if (files == null) {
            return filenameList;
        }

        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                continue;
            } else {
                filenameList.add(files[i].getName());
            }
        }
        return filenameList;
    }

    /**
     * Resets the choice, then shows the log directory's files in a second popup sized the same way
     * as the main menu.
     */
    public void showLogList() {
        selectedLogFile = "";
        final List<String> data = GetLogFileName(logdir);

        // Reuses layout_2 for the list layout, so after this it no longer refers to the menu
        // layout.
        layout_2 = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.select_log, null);
        ListView listView = (ListView) layout_2.findViewById(R.id.lv_log);

        listView.setAdapter(new ArrayAdapter<>(activity, R.layout.item_list, R.id.tv_name, data));
        if (activity.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
            filePopupWindow = new PopupWindow(layout_2, 600, 680);
            filePopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            filePopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            filePopupWindow = new PopupWindow(layout_2, 600, 680);
            float density = activity.getResources().getDisplayMetrics().density;
            filePopupWindow.setWidth((int) (600 * density + 0.5f));
            filePopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        }
        filePopupWindow.setFocusable(true);
        filePopupWindow.setOutsideTouchable(true);
        Drawable bg = ContextCompat.getDrawable(activity, R.drawable.bg_filter_down);
        filePopupWindow.setBackgroundDrawable(bg);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int x = wm.getDefaultDisplay().getWidth() / 2;
        int y = popupWindow.getWidth() / 2;
        filePopupWindow.showAtLocation(activity.getWindow().getDecorView(),
                Gravity.CENTER, 0, 0);
        // Picking a row closes the list and posts the path for upload; the path is logdir joined
        // directly to the name, so logdir must end with a separator, e.g. "logs/" and "a.txt" give
        // "logs/a.txt".
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                filePopupWindow.dismiss();
                filePopupWindow = null;
                selectedLogFile = logdir + data.get(position);
                sendMsg(MsgType.UPLOAD_LOG, selectedLogFile);
            }
        });
    }

    /**
     * Each window is closed only if it exists and is showing, and only then set to null; the
     * stored instance is cleared in every case.
     */
    public static void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        if (filePopupWindow != null && filePopupWindow.isShowing()) {
            filePopupWindow.dismiss();
            filePopupWindow = null;
        }
        if (commDialog != null && commDialog.isShowing()) {
            commDialog.dismiss();
            commDialog = null;
        }
        if (processDialog != null && processDialog.isShowing()) {
            processDialog.dismiss();
            processDialog = null;
        }
        smartTmsMenu = null;
    }

    /**
     * Same flow as getInfoWithVerCode without a code, posting to the checkUpdate path; the worker
     * thread is kept in currentThread.
     */
    private void checkUpdate() {
        currentThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> map = getMap();
                map.put("clientPackName", AppUtils.getPackageName(activity));
                map.put("clientPackVersion", AppUtils.getVersionName(activity));
                recv = HttpUtil.TMSpost(url + "/checkUpdate", map, new HttpUtil.IResult() {
                    @Override
                    public void showmsg(int type) {
                        sendMsg(type);
                    }

                    @Override
                    public void ok() {
                        setTimeOut(0);
                        sendMsg(MsgType.COMM_DISMISS);
                    }

                    @Override
                    public void fail() {
                        sendMsg(MsgType.COMM_DISMISS);
                        showMsg("通讯失败", false, false);
                    }
                });
                if (recv == null) {
                    sendMsg(MsgType.ERR_MSG, "数据接收失败");
                } else {
                    sendMsg(MsgType.UNPACK_CHECKUPDATE_MSG, "");
                }
            }
        });
        currentThread.start();
    }

    /**
     * An update is offered only when serverPackVersion is present and serverResp equals the exact
     * literal compared here; if serverPackVersion exists but serverResp does not, getString throws
     * and the catch shows nothing.
     */
    private void unpackCheckUpdate() {
        String msg = "";
        try {
            jsonObject = new JSONObject(recv);

            if (jsonObject.has("serverPackVersion") &&
                    jsonObject.getString("serverResp").equals("sucess")) {
                msg = "应用名称：" + jsonObject.getString("serverAppName") + "\n\n"
                        + "应用版本：" + jsonObject.getString("serverPackVersion");
                showMsg(msg, true, true);
            } else if (jsonObject.has("serverResp")) {
                showMsg(jsonObject.getString("serverResp"), false, false);
            } else {
                showMsg("更新获取失败", false, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private DownloadManager dManager;
    private boolean isDowning;

    /**
     * Removes every download the system query returns, enqueues the package, saves its id under
     * the key "refernece" in the "downloadcomplete" preferences, and starts a polling thread.
     */
    private void downloadAPK(String url, String name) {
        clearTask();
        dManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setDestinationInExternalPublicDir(
                Contants.appDir,
                name);
        request.setMimeType("application/vnd.android.package-archive");
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        final long refernece = dManager.enqueue(request);
        SharedPreferences sPreferences = activity.getSharedPreferences("downloadcomplete",
                Context.MODE_PRIVATE);
        // commit() writes the id synchronously before polling begins.
        sPreferences.edit().putLong("refernece", refernece).commit();
        isDowning = true;
        // Poll the download progress once a second until it completes, fails or is cancelled
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends only when getDownloadPercent sets isDowning to false on success,
                // failure or a missing record; each pass posts the current percent to handler.
                while (isDowning) {
                    try {
                        Thread.sleep(1000);
                        sendMsg(MsgType.PROCESS, getDownloadPercent(refernece));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Reads the download's row and returns 100 on success, -1 on failure or when no row exists,
     * otherwise the rounded-down percent, e.g. 512 of 2048 bytes gives 25.
     */
    private int getDownloadPercent(long downloadId) {
        int progress;
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = dManager.query(query);
        if (cursor.moveToFirst()) {
            int soFarIdx = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            long downloadBytes = cursor.getLong(soFarIdx);
            Log.e("down", " totalBytes = " + totalBytes + " downloadBytes = " + downloadBytes);
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                isDowning = false;
                return 100;
            }
            if (status == DownloadManager.STATUS_FAILED) {
                isDowning = false;
                return -1;
            }
            // Multiplying by 100 in long arithmetic before dividing keeps precision and avoids int
            // overflow for large files.
            progress = (int) ((downloadBytes * 100) / totalBytes);
            return progress;
        }
        // 下载已被取消
        isDowning = false;
        return -1;
    }


    /**
     * Queries all downloads visible to this app and removes each one by its id.
     */
    private void clearTask() {
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Cursor c = dm.query(new DownloadManager.Query());
        if (c != null) {
            while (c.moveToNext()) {
                dm.remove(Long.parseLong(
                        c.getString(c.getColumnIndex(DownloadManager.COLUMN_ID))));
            }
        }
    }


    /**
     * Same parsing rules as unpackCheckUpdate; only the line spacing of the shown message differs.
     */
    private void unpackVerCode() {
        String msg;
        try {
            jsonObject = new JSONObject(recv);

            if (jsonObject.has("serverPackVersion") &&
                    jsonObject.getString("serverResp").equals("sucess")) {
                msg = "应用名称：" + jsonObject.getString("serverAppName") + "\n"
                        + "应用版本：" + jsonObject.getString("serverPackVersion");
                showMsg(msg, true, true);
            } else if (jsonObject.has("serverResp")) {
                showMsg(jsonObject.getString("serverResp"), false, false);
            } else {
                showMsg("更新获取失败", false, false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once for a null or empty path; otherwise a worker thread sends the file as one
     * multipart form field named "file", with the credentials in the URL query.
     */
    private void uploadFile(String selectedLogFile) {
        if (selectedLogFile == null || selectedLogFile.length() == 0) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                super.run();
                String uploadUrl = url + "/uploadFile" + "?" + HttpUtil.map2Url(getMap());
                String end = "\r\n";
                String twoHyphens = "--";
                String boundary = "******";

                HttpURLConnection conn;
                DataOutputStream dos;
                try {
                    URL url = new URL(uploadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary="
                            + boundary);

                    dos = new DataOutputStream(conn.getOutputStream());

                    dos.writeBytes(twoHyphens + boundary + end);
                    // The filename sent is the part after the last '/', or the whole path if it
                    // has none.
                    dos.writeBytes("Content-Disposition: form-data;" + " name=\"file\";" +
                            " filename=\"" + selectedLogFile.substring(selectedLogFile.lastIndexOf('/') + 1) + "\"" + end);
                    dos.writeBytes(end);

                    int readLen = 0;
                    FileInputStream fis = new FileInputStream(selectedLogFile);
                    long total = 0;
                    long length = new File(selectedLogFile).length();
                    int percent = 0;
                    byte[] buf = new byte[1024];
                    while ((readLen = fis.read(buf)) != -1) {
                        total += readLen;
                        dos.write(buf, 0, readLen);
                        // With a 3000-byte file the reads give 34, 68 and then 100, which exits
                        // the loop; because total equals length at that point, all bytes are
                        // already written and 100 is not posted from here.
                        percent = (int) (total * 100 / length);
                        if (percent == 100) {
                            break;
                        }
                        sendMsg(MsgType.PROCESS, percent);
                    }
                    fis.close();
                    dos.writeBytes(end);
                    // The closing boundary line has two hyphens on both sides, which ends the
                    // multipart body.
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
                    dos.flush();

                    InputStream is = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is, "utf-8");
                    BufferedReader br = new BufferedReader(isr);
                    // Only the first line of the response is read and parsed as JSON.
                    recv = br.readLine();
                    dos.close();
                    is.close();

                    JSONObject jsonObject = new JSONObject(recv);
                    Log.e("load result", recv);
                    if (jsonObject.has("serverResp")) {
                        // A serverResp value is shown as a success toast; the later PROCESS 100
                        // closes all windows through dismiss().
                        sendMsg(MsgType.DIALOG_MSG, jsonObject.getString("serverResp"));
                    }
                    sendMsg(MsgType.PROCESS, 100);
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    });
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
