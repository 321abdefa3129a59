/*
 * Client for a remote log collection service reached over an AIDL binder. bind() turns the service
 * action into an explicit intent for the single matching service and binds to it; LoggerConnection
 * then stores the proxy and sets isBinded, which most calls check before they reach the service.
 * Bind results reach OnBindedCallback as 16 connected, 32 bindService refused, 64 no single
 * matching service. Asynchronous setup, start, stop and clear results come back through the
 * listener that setCallback registers and are forwarded to OnLoggerCallback. The expected order is
 * bind, wait for 16, setCallback, setup, start or startSync, and unbind at the end.
 */
package com.evretec.smartposapi.logcollector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evretec.aidl.logger.CollectorConfig;
import com.evretec.aidl.logger.ILogAidlInterface;
import com.evretec.aidl.logger.LogConfig;
import com.evretec.aidl.logger.OnLoggerRunningListenner;
import com.evretec.utils.Log;

import java.util.List;

public class LogCollector {


    /**
     * Action that createExplicitFromImplicitIntent resolves into an explicit intent.
     */
    private static final String SERVICE_ACTION = "com.evretec.logcollector";
    /**
     * The sync calls return this value, and setup, start and stop pass it to the callback, when
     * the remote call throws RemoteException.
     */
    public static final int RESULT_REMOTE_ERROR = 0x11111111;


    /**
     * openRecorder returns LogRecorder_Open_Fail and closeRecorder returns LogRecorder_Close_Fail
     * from this block.
     */
    public static final int LogRecorder_Base_Error = -21000 - 1000; // -22000
    public static final int LogRecorder_Not_Support = LogRecorder_Base_Error - 1; // -22001
    public static final int LogRecorder_Open_Fail = LogRecorder_Base_Error - 2; // -22002
    public static final int LogRecorder_Close_Fail = LogRecorder_Base_Error - 3; // -22003
    public static final int LogRecorder_GetLogFilePath_Error = LogRecorder_Base_Error - 4; // -22004

    public static final int LogRecorder_Other_Error = LogRecorder_Base_Error - 999; // -22999

    private Context context;
    private ServiceConnection logConnection;
    private ILogAidlInterface logAidlInterface;
    /**
     * isBinded follows the live connection and is written from the connection callbacks;
     * bindRequested records that bindService returned true; volatile makes those writes visible to
     * callers on other threads.
     */
    private volatile boolean isBinded;
    private volatile boolean bindRequested;
    /**
     * Read at each event the service reports, so replacing it takes effect without registering the
     * remote listener again.
     */
    private OnLoggerCallback onLoggerCallback;
    private OnBindedCallback onBindedCallback;

    public LogCollector(Context context) {
        this.context = context;
        logConnection = new LoggerConnection();
    }

    /**
     * 绑定成功失败回调
     *
     * @param onBindedCallback 绑定结果回调：16 成功，32 绑定失败，64 服务不存在
     */
    public void bind(OnBindedCallback onBindedCallback) {
        this.onBindedCallback = onBindedCallback;
        Intent implicitIntent = new Intent(SERVICE_ACTION);
        Intent explicitIntent = createExplicitFromImplicitIntent(context, implicitIntent);
        // A null intent means zero or several services answer the action; this is reported as 64
        // and no bind is attempted.
        if (explicitIntent == null) {
            if (this.onBindedCallback != null) {
                this.onBindedCallback.onBinded(64);
            }
            return;
        }
        final Intent serviceIntent = new Intent(explicitIntent);
        boolean binded = context.bindService(
                serviceIntent,
                logConnection,
                Context.BIND_AUTO_CREATE
        );
        // bindService returning true only means the bind was accepted; isBinded turns true later,
        // in onServiceConnected.
        bindRequested = binded;
        if (!binded) {
            if (this.onBindedCallback != null) {
                this.onBindedCallback.onBinded(32);
            }
        }
    }

    private class LoggerConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Every later remote call goes through this proxy field.
            logAidlInterface = ILogAidlInterface.Stub.asInterface(service);
            isBinded = true;
            // The callback is checked for null here, as in the other branches of bind().
            if (onBindedCallback != null) {
                onBindedCallback.onBinded(16);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The proxy is kept but isBinded is false, so guarded calls treat the service as
            // absent until onServiceConnected runs again.
            isBinded = false;
            Log.d("", "LogService disconnected");
        }
    }

    public void setCallback(OnLoggerCallback onLoggerCallback) {
        this.onLoggerCallback = onLoggerCallback;
        try {
            // logAidlInterface is null until the service has connected and this call is not
            // guarded by isBinded, so it must only run after onBinded(16); a RemoteException is
            // printed and no listener is registered.
            logAidlInterface.setCallback(new OnLoggerRunningListenner.Stub() {
                @Override
                public void onSetup(int state) throws RemoteException {
                    if (LogCollector.this.onLoggerCallback != null) {
                        LogCollector.this.onLoggerCallback.onSetuped(state);
                    }
                }

                @Override
                public void onStarted(int state) throws RemoteException {
                    if (LogCollector.this.onLoggerCallback != null) {
                        LogCollector.this.onLoggerCallback.onStarted(state);
                    }
                }

                @Override
                public void onStoped(int state) throws RemoteException {
                    if (LogCollector.this.onLoggerCallback != null) {
                        LogCollector.this.onLoggerCallback.onStoped(state);
                    }
                }

                @Override
                public void onClear(int state, CollectorConfig config,
                                    List<LogConfig> configs)
                        throws RemoteException {
                    if (LogCollector.this.onLoggerCallback != null) {
                        LogCollector.this.onLoggerCallback.onCleared(state, config, configs);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 参数设置
     *
     * @param collector 日志收集参数配置
     * @param configs   日志列表配置
     */
    public void setup(CollectorConfig collector, LogConfigList configs) {
        // Argument checks run before the connection check, so bad arguments throw
        // IllegalArgumentException even when not connected; a null configs fails with
        // NullPointerException at size().
        if (collector == null) {
            throw new IllegalArgumentException("Collector is null!");
        }
        if (configs.size() <= 0) {
            throw new IllegalArgumentException("LogConfig's size is less than or equals to zero!");
        }
        if (!isBinded) {
            throw new IllegalStateException("Please invoke bind() before setup()," +
                    "and make sure service has been connected");
        }
        // innerList hands over clones sorted by collector type rather than the list's own objects.
        List<LogConfig> listOfConfigs = configs.innerList();
        try {
            Log.d("LogService","SDK给的配置："+collector+","+listOfConfigs);
            // The setup result itself reaches onSetuped only through the listener registered by
            // setCallback; here only a RemoteException is reported, as RESULT_REMOTE_ERROR.
            logAidlInterface.setup(collector, listOfConfigs);
        } catch (RemoteException e) {
            e.printStackTrace();
            if (onLoggerCallback != null) {
                onLoggerCallback.onSetuped(RESULT_REMOTE_ERROR);
            }
        }
    }


    private Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
        // Exactly one match is required; bindService rejects implicit service intents from Android
        // 5.0 (API 21) onward, so the component is filled in here.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String className = serviceInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * 返回绑定服务是否成功
     *
     * @return true-绑定服务成功
     */
    public boolean isBinded() {
        return isBinded;
    }

    public void start() {
        // Not connected is reported at once as 48 through onStarted; with no callback set the call
        // just returns.
        if (!isBinded) {
            if (onLoggerCallback != null) {
                onLoggerCallback.onStarted(48);
            }
            return;
        }
        try {
            // Success arrives later through the listener's onStarted, not here.
            logAidlInterface.start();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (onLoggerCallback != null) {
                onLoggerCallback.onStarted(RESULT_REMOTE_ERROR);
            }
        }
    }

    /**
     * 以同步方式开启Log抓包服务
     *
     * @return 服务返回的结果码，远程调用异常时为 RESULT_REMOTE_ERROR
     */
    public int startSync() {
        try {
            // Not guarded by isBinded, so logAidlInterface must already be set; openRecorder
            // checks isBinded before calling this.
            return logAidlInterface.startSync();
        } catch (RemoteException e) {
            e.printStackTrace();
            return RESULT_REMOTE_ERROR;
        }
    }

    public void stop() {
        if (!isBinded) {
            // Not connected is reported at once as 48 through onStoped.
            if (onLoggerCallback != null) {
                onLoggerCallback.onStoped(48);
            }
            return;
        }

        try {
            Log.e("LogService", "SDK停止服务");
            logAidlInterface.stop();
        } catch (RemoteException e) {
            e.printStackTrace();
            if (onLoggerCallback != null) {
                onLoggerCallback.onStoped(RESULT_REMOTE_ERROR);
            }
        }

    }

    /**
     * 以同步方式关闭Log抓包服务
     *
     * @return 服务返回的结果码，远程调用异常时为 RESULT_REMOTE_ERROR
     */
    public int stopSync() {
        try {
            // Same precondition as startSync; closeRecorder checks isBinded before calling this.
            return logAidlInterface.stopSync();
        } catch (RemoteException e) {
            e.printStackTrace();
            return RESULT_REMOTE_ERROR;
        }
    }

    /**
     * 获取服务当前状态
     *
     * @return true-服务开启着
     * false-服务未开启
     */
    public boolean getStatus() {
        // False covers not connected, service stopped and a RemoteException alike.
        if (!isBinded) {
            return false;
        }
        try {
            return logAidlInterface.getStatus();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }


    public void unbind() {
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the flag; isBinded is cleared either way, so later calls treat the service as
        // gone.
        if (bindRequested) {
            // This flag stays set after onServiceDisconnected, so unbindService still runs.
            context.unbindService(logConnection);
            bindRequested = false;
        }
        isBinded = false;
    }

    /**
     * 清空数据库中的配置参数，下次开启服务时必须重新调用setup()设置参数
     */
    public void clear() {
        // Does nothing when not connected; the service's result comes back through onCleared.
        if (!isBinded) {
            return;
        }
        try {
            logAidlInterface.clear();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取当前日志配置
     */
    public CollectorConfig getCollectorConfig() {
        if (!isBinded) {
            return null;
        }
        try {
            // null means not connected, a RemoteException, or null from the service itself.
            return logAidlInterface.getCollectorConfig();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取要配置的参数列表
     */
    public List<LogConfig> getLogConfigs() {
        if (!isBinded) {
            return null;
        }
        try {
            // null means not connected, a RemoteException, or null from the service itself.
            return logAidlInterface.getLogConfigs();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 获取日志路径
     *
     * @return 日志文件路径
     */
    public String getLogFilePath() {
        String logLoggerPath = "";
        String logLoggerFileName;

        if (!isBinded) {
            return logLoggerPath;
        }

        // Two separate remote calls; a null from either one or an empty config list gives an empty
        // path.
        CollectorConfig collectorConfig = getCollectorConfig();
        List<LogConfig> logConfigs = getLogConfigs();

        if (collectorConfig == null || logConfigs == null || logConfigs.size() == 0) {
            return logLoggerPath;
        }
        // Only the first config's path is used.
        LogConfig logConfig = logConfigs.get(0);

        if (TextUtils.isEmpty(collectorConfig.getLogPath()) || TextUtils.isEmpty(logConfig.getPath())) {
            return logLoggerPath;
        }

        logLoggerPath = collectorConfig.getLogPath();
        logLoggerFileName = logConfig.getPath();

        // Plain concatenation with no separator added: "/sdcard/log/" + "app.txt" gives
        // "/sdcard/log/app.txt", while a log path without a trailing slash runs straight into the
        // file name.
        logLoggerPath += logLoggerFileName;

        return logLoggerPath;
    }


    /**
     * 关闭Logger抓包录制功能
     *
     * @return 0 表示成功；LogRecorder_Close_Fail 表示失败。
     */
    public int closeRecorder() {
        // Success needs the stopSync result 0x100; RESULT_REMOTE_ERROR or any other code gives
        // LogRecorder_Close_Fail, and the isBinded test short-circuits so stopSync is not called
        // while not connected.
        if (!isBinded || LogCollector.this.stopSync() != 0x100) {
            return LogRecorder_Close_Fail;
        }
        return 0;
    }

    /**
     * 开启Logger抓包录制功能
     *
     * @return 0 表示成功；LogRecorder_Open_Fail 表示失败。
     */
    public int openRecorder() {

        // Here success is the code 0x00, unlike 0x100 for stopping.
        if (!isBinded || LogCollector.this.startSync() != 0x00) {
            return LogRecorder_Open_Fail;
        }
        return 0;
    }

    /**
     * Receives result codes forwarded from the service listener, plus 48 from start and stop when
     * not connected and RESULT_REMOTE_ERROR when a local remote call throws.
     */
    public interface OnLoggerCallback {
        /**
         * 数据库中设置值完毕后的回调
         *
         * @param state 结果码
         */
        void onSetuped(int state);

        /**
         * 当服务开启后的回调
         *
         * @param state 结果码
         */
        void onStarted(int state);

        /**
         * 当服务停止后的回调
         *
         * @param state 结果码
         */
        void onStoped(int state);

        /**
         * 清空数据库后的回调
         *
         * @param state     结果码
         * @param collector 清空前日志收集参数
         * @param configs   数据库中清空前的配置列表
         */
        void onCleared(int state, CollectorConfig collector, List<LogConfig> configs);

    }

    /**
     * 16 is delivered from onServiceConnected, after bind() has returned; 32 and 64 are delivered
     * inside bind().
     */
    public interface OnBindedCallback {

        /**
         * 服务绑定后的回调
         *
         * @param code 绑定结果码
         */
        void onBinded(int code);
    }

}
