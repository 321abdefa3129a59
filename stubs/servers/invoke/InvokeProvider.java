/*
 * Stand-in for the payment app on the terminal that serves the content provider
 * com.landicorp.invoke.provider (the third-party invoke service ThirdInvoke calls through
 * ProviderProxy; it runs face payment, INVOKE_APP_CODE 35): an InterfaceProvider whose
 * IThirdInvoke takes the transaction, waits for the person at its camera (console: face, or
 * face cancel) and answers the listener with i_resultCode "0", or "1" and i_reason.
 */
package servers.invoke;

import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.android.implementationprovider.InterfaceProvider;
import com.vellerel.invoke.library.ThirdInvoke;

import org.robolectric.Robolectric;

public class InvokeProvider extends InterfaceProvider {
    private static ThirdInvoke.OnResultListener waiting;
    private static Bundle trans;

    /** Installs the app on the terminal (its provider answers the authority). */
    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.landicorp.invoke.provider";
        Robolectric.buildContentProvider(InvokeProvider.class).create(info);
    }

    /** The person looks at the camera (true), or cancels on the payment app (false). */
    public static synchronized boolean answer(boolean paid) {
        if (waiting == null) {
            return false;
        }
        Bundle result = new Bundle();
        result.putString("i_transName", trans.getString("i_transName"));
        result.putString("i_amount", trans.getString("i_amount"));
        result.putString("i_resultCode", paid ? "0" : "1");
        result.putString("i_reason", paid ? "交易成功" : "用户取消");
        ThirdInvoke.OnResultListener listener = waiting;
        waiting = null;
        System.out.println("[face] " + result.getString("i_reason"));
        listener.onSuccess(result);
        return true;
    }

    @Override
    public Object getImplementation(Class<?> type, String cName, int impType) {
        return new ThirdInvoke.IThirdInvoke() {
            @Override
            public void init(Bundle params, ThirdInvoke.OnResultListener listener) {
                listener.onSuccess(new Bundle());
            }

            @Override
            public void startTrans(Bundle params, ThirdInvoke.OnResultListener listener) {
                synchronized (InvokeProvider.class) {
                    trans = params;
                    waiting = listener;
                }
                System.out.println("[face] " + params.getString("i_transName") + " 金额 " + params.getString("i_amount")
                        + "，请正视摄像头");
            }
        };
    }
}
