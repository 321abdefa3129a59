package com.braletec.cashier;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.braletec.cashier.Constants.AppConstant;
import com.braletec.cashier.Constants.AppParam;
import com.braletec.cashier.database.DBHelper;
import com.braletec.cashier.device.abcpos.DeviceHelper;
import com.braletec.cashier.device.abcpos.DeviceSecurityException;
import com.braletec.cashier.device.sunmi.SunmiPrintHelper;
import com.braletec.cashier.service.CommPosService;
import com.braletec.cashier.utils.DemoUncaughtExceptionHandler;
import com.braletec.cashier.utils.LogcatHelper;
import com.braletec.cashier.utils.ParamsUtil;
import com.braletec.utils.ActivityManager;
import com.braletec.utils.LoggerUtils;
import com.elrero.npsdk.api.IServiceManager;
import com.elrero.npsdk.bind.IServiceConnector;
import com.elrero.npsdk.bind.SmartService;
import com.vellerel.print.service.VellerelPrinter;
import com.vellerel.print.service.PrintBinder;
import com.zacloud.deviceservice.aidl.IDeviceService;

import java.util.List;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.service.PosprinterService;

import org.xutils.x;

public class MyApplication extends Application {
    public static final boolean ISDEBUG = false;

    public static final String PARAM = "myAppParam";
    public static boolean isBindComPosService = false;
    public static SharedPreferences sp;
    private static MyApplication instance;
    ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LoggerUtils.e(name.getPackageName() + " is disconnected");
            deviceService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            LoggerUtils.e("ServiceConnected() [" + name.getPackageName() + "]");
            deviceService = IDeviceService.Stub.asInterface(binder);
            LoggerUtils.e("connected");

            try {
                DeviceHelper.reset();
                DeviceHelper.initDevices(MyApplication.this);
            } catch (RemoteException e) {
                e.printStackTrace();
                LoggerUtils.e("init devices RemoteException=" + e.getMessage());
            } catch (DeviceSecurityException dse) {
                dse.printStackTrace();
                LoggerUtils.e("init devices DeviceSecurityException:" + dse.getMessage());
            }
            linkToDeath(binder);
        }

        private void linkToDeath(IBinder binder) {
            try {
                IBinder.DeathRecipient dr = new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LoggerUtils.d("binder service is dead!!!");
                        deviceService = null;
                        bindAbcService();
                    }
                };
                binder.linkToDeath(dr, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };
    public VellerelPrinter vellerelPrinter;
    public IMyBinder hsPrinter;
    public IServiceManager hsServiceManager;
    /**
     * 连接浩顺打印机服务
     */
    ServiceConnection hsPrinterSerconnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //绑定服务成功
            hsPrinter = (IMyBinder) service;
            Log.e("myBinder", "connect");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("myBinder", "disconnect");
        }
    };
    private IDeviceService deviceService;
    private ServiceConnection composConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LoggerUtils.d("onServiceConnected: " + name.getClassName());
            try {
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LoggerUtils.d("binder service is dead!!!");
                        bindComPosService();
                    }
                }, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LoggerUtils.d("onServiceDisconnected: " + name.getClassName());
        }
    };
    private ServiceConnection lendiConnectService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            //绑定服务成功
            vellerelPrinter = VellerelPrinter.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //绑定服务断开.
            vellerelPrinter = null;
        }
    };

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        //应用初始化工作
        x.Ext.init(this);
        x.Ext.setDebug(BuildConfig.DEBUG);
        initApplication();
    }

    private void initApplication() {
        sp = getSharedPreferences(PARAM, Context.MODE_PRIVATE);
        DBHelper.initDb();

        setDebugMsgPrintable(true);
        onAppUpdate();
        Thread.setDefaultUncaughtExceptionHandler(new DemoUncaughtExceptionHandler(this));
        bindDeviceService();
    }

    public void bindComPosService() {
        LoggerUtils.i("绑定com pos服务");
        Intent intent = new Intent(this, CommPosService.class);
        boolean bound = bindService(intent, composConnection, Context.BIND_AUTO_CREATE);
        LoggerUtils.d("bindService " + bound);
    }

    public void unBindComPosServiced() {
        if (composConnection != null)
            unbindService(composConnection);
    }

    public void startComPosService() {
        LoggerUtils.i("启动com pos服务");
        Intent intent = new Intent(this, CommPosService.class);
        startService(intent);
    }

    public void stopComPosService() {
        LoggerUtils.i("停止com pos服务");
        Intent intent = new Intent(this, CommPosService.class);
        stopService(intent);
    }

    public void bindDeviceService() {
        int type = ParamsUtil.getInt(AppParam.System.firmPosType, 0);
        switch (type) {
            case 0:
            case 1:
            case 2:
                bindAbcService();
                break;
            case AppConstant.CASHIER_CSM30:
                bindCSM30Service();
                break;
            case AppConstant.CASHIER_SUNMI:
                bindSunmiService();
                break;
            case AppConstant.CASHIER_HISENSE:
                bindHisenseService();
                break;
            default:
                break;
        }

        boolean isExternPrinter = ParamsUtil.getBoolean(AppParam.System.isExternPrinter);
        if (isExternPrinter) {
            int externPrintType = ParamsUtil.getInt(AppParam.System.externPrinterType);
            if (externPrintType == AppConstant.PRINTER_HAOSHUN_HS8015C) {
                bindHsPrinterService();
            }
        }
    }

    //绑定农总行服务
    public void bindAbcService() {
        LoggerUtils.i("开始绑定农总行服务, deviceService=" + (deviceService != null));
        if (deviceService != null) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.zacloud.device_service");
        intent.setPackage("com.zacloud.deviceservice");

        boolean sucbind = bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!sucbind) {
            LoggerUtils.i("deviceService false");
        } else {
            LoggerUtils.i("deviceService succ");
        }
    }

    //绑定联迪
    public void bindCSM30Service() {
        LoggerUtils.i("开始绑定联迪打印机服务");
        Intent intent = new Intent();
        intent.setPackage("com.vellerel.print.service");
        intent.setAction("com.vellerel.print.service.landiprinterservice");
        PrintBinder.bindVellerelPrintService(MyApplication.this, intent, lendiConnectService, Context.BIND_AUTO_CREATE);
    }

    //绑定商米
    public void bindSunmiService() {
        LoggerUtils.i("开始绑定商米打印机服务");
        SunmiPrintHelper.getInstance().initSunmiPrinterService(this);
    }

    //绑定浩顺本地打印机
    public void bindHsPrinterService() {
        LoggerUtils.i("开始绑定浩顺打印机服务");
        bindService(new Intent(this, PosprinterService.class), hsPrinterSerconnection, BIND_AUTO_CREATE);
    }

    //绑定海信
    public void bindHisenseService() {
        LoggerUtils.i("开始绑定海信打印机服务");
        SmartService.getInstance().register(this, new IServiceConnector() {
            @Override
            public void onServiceConnected(IServiceManager smartServiceManager) {
                hsServiceManager = smartServiceManager;
                if (hsServiceManager != null) {
                    LoggerUtils.d("-------------Bind SmartService Success----------");
                }
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
    }

    public void unbindService() {
        if (deviceService != null) {
            LoggerUtils.d("-------------unbind service success----------");
            unbindService(connection);
        }
        if (hsPrinter != null) {
            LoggerUtils.d("-------------unbind service success----------");
            unbindService(hsPrinterSerconnection);
        }
    }

    public IDeviceService getDeviceService() {
        return deviceService;
    }

    /**
     * 获取app版本号
     */
    public int getVersionCode() {
        int versionCode = 0;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取省份代码
     */
    public int getProvinceCode() {
        int provincecode = 0;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            provincecode = applicationInfo.metaData.getInt("province", 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return provincecode;
    }

    public String getAppName() {
        String appName = "";
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            appName = applicationInfo.metaData.getString("app_name", "");
        } catch (Exception e) {
            e.printStackTrace();
            appName = "";
        }
        return appName;
    }

    /**
     * 获取app版本名和构建时间
     */
    public String getVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String time = appInfo.metaData.getString("buildTime");
            return packageInfo.versionName + '@' + time;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "None-Versioned";
    }

    private void onAppUpdate() {

    }

    private void setDebugMsgPrintable(boolean flag) {
        LoggerUtils.configPrint(true);
        LogcatHelper.getInstance(this).start();
    }

    public void sendLog(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("TYPE", "1");
        bundle.putString("MESSAGE", msg);

        Intent intent = new Intent("ACTION_MQTT_PUBLISH");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    public void sendFaceBio(String msg) {
        Bundle bundle = new Bundle();
        bundle.putString("TYPE", "2");
        bundle.putString("MESSAGE", msg);

        Intent intent = new Intent("ACTION_MQTT_PUBLISH");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.setPackage(getPackageName());
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    @Override
    public void onTerminate() {
        // 程序终止的时候执行
        exit();
        super.onTerminate();
    }

    public void exit() {
        LoggerUtils.i("app exit!");
        unbindService();
        stopComPosService();

        //关闭所有活动界面
        ActivityManager.finishAllActivity();
    }

    private boolean isServiceRunning(String className) {
        boolean isRunning = false;
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningServiceInfo> runningServiceInfos = am.getRunningServices(100);
        if (runningServiceInfos.size() <= 0) {
            return false;
        }
        LoggerUtils.d("className:" + className);
        for (int i = 0; i < runningServiceInfos.size(); i++) {
            if (runningServiceInfos.get(i).service.getClassName().contains(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }
}
