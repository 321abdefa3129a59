/*
 * Binds to a service in a fixed package through one shared instance, then hands the resulting
 * IServiceManager, or news of a lost connection, to the IServiceConnector given at registration.
 * register must run before unregister, because unregister uses the stored context.
 */
package com.elrero.npsdk.bind;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elrero.npsdk.api.IServiceManager;

public class SmartService {
    private static final String TAG = "SmartService";
    private static final String SERVICE_PACKAGE_NAME = "com.elrero.psdk";
    private Context mContext;
    private IServiceConnector mIServiceConnector;

    /**
     * The callbacks read mIServiceConnector when they run, so after unregister clears it no
     * further notifications are delivered.
     */
    ServiceConnection conn = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            if (mIServiceConnector != null) {
                mIServiceConnector.onServiceDisconnected();
            }
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            IServiceManager manager = IServiceManager.Stub.asInterface(service);

            if (mIServiceConnector != null) {
                mIServiceConnector.onServiceConnected(manager);
            }
        }
    };

    /**
     * Created when the class loads; getInstance returns this same object every time, so the
     * context and connector are shared by all callers.
     */
    private static SmartService mSmartService = new SmartService();

    public static SmartService getInstance() {
        return mSmartService;
    }

    public void register(Context context, IServiceConnector iServiceConnector) {
        mContext = context;
        mIServiceConnector = iServiceConnector;

        // The intent names only a package, with no action or component.
        Intent intent = new Intent();
        intent.setPackage(SERVICE_PACKAGE_NAME);

        boolean  bret;
        // BIND_AUTO_CREATE starts the service if it is not running. The returned flag is only
        // logged and is not passed back to the caller.
        bret = mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        Log.i(TAG, "bindService bret = " + bret);
    }

    public void unregister() {
        if (conn != null) {
            mContext.unbindService(conn);
            mContext = null;
            mIServiceConnector = null;
        }
    }
}
