/*
 * Exposes two static entry points, init and execute, that get an IThirdInvoke implementation from
 * a ProviderProxy bound to one fixed authority and pass the caller's parameter Bundle to its init
 * or startTrans method. Each call wraps the caller's OnResultListener so that every success or
 * error reply is re-posted to the main thread through one shared Handler. If the forwarded call
 * throws, the exception becomes an error Bundle with RESULT_CODE_INVOKE_ADAPTER_ERROR and a
 * message, which is delivered on the main thread. The shared Handler is the only state between
 * calls, and no order between init and execute is enforced here.
 */
package com.vellerel.invoke.library;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.implementationprovider.ProviderProxy;
import com.android.implementationprovider.ProxyInterface;

import static com.vellerel.invoke.library.constants.FrameworkConst.INVOKE_RESULT_CODE;
import static com.vellerel.invoke.library.constants.FrameworkConst.INVOKE_RESULT_MSG;
import static com.vellerel.invoke.library.constants.FrameworkConst.RESULT_CODE_INVOKE_ADAPTER_ERROR;

public final class ThirdInvoke {

    /**
     * 提供者authority
     */
    private static final String AUTHORITY = "com.landicorp.invoke.provider";
    /**
     * Bound to the main Looper when the class loads, so every Runnable posted through it runs on
     * the main thread, whichever thread the reply came from; both entry points share it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Every entry point is static, so instances are never needed.
     */
    private ThirdInvoke() {

    }

    /**
     * A new proxy and implementation are built on each call and nothing is cached. A null listener
     * is accepted, and replies and errors are then dropped.
     */
    public static void init(final Context context, final Bundle params, final OnResultListener listener) {
        ProviderProxy proxy = new ProviderProxy(context, AUTHORITY);
        // Only the call below is inside the try, so an exception thrown while building the proxy
        // or creating the implementation goes to the caller, not to the listener.
        final IThirdInvoke iThirdInvoke = proxy.create(IThirdInvoke.class);
        try {
            iThirdInvoke.init(params, new OnResultListener() {
                public void onSuccess(final Bundle params) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            // Checked inside the posted Runnable at delivery time, so with a null
                            // listener the post still happens but does nothing.
                            if (listener != null) {
                                listener.onSuccess(params);
                            }
                        }
                    });
                }

                public void onError(final Bundle result) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onError(result);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Example: an exception whose message is timeout yields code 7 and the text
            // 调用失败：[timeout]; a null message becomes [null] through string concatenation.
            if (listener != null) {
                final Bundle result = new Bundle();
                result.putInt(INVOKE_RESULT_CODE, RESULT_CODE_INVOKE_ADAPTER_ERROR);
                result.putString(INVOKE_RESULT_MSG, "调用失败：[" + e.getMessage() + "]");
                // On the main thread the error is delivered synchronously, before this method
                // returns; on any other thread it is posted, so the error reaches the listener on
                // the same thread as a normal reply.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onError(result);
                } else {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onError(result);
                        }
                    });
                }
            }
        }
    }

    /**
     * 第三方应用调用接口
     */
    public static void execute(Context context, final Bundle params, final OnResultListener listener) {
        // Same flow as init but forwards to startTrans, with the same rules for a null listener,
        // threading and thrown exceptions.
        ProviderProxy proxy = new ProviderProxy(context, AUTHORITY);
        final IThirdInvoke iThirdInvoke = proxy.create(IThirdInvoke.class);
        try {
            iThirdInvoke.startTrans(params, new OnResultListener() {
                public void onSuccess(final Bundle params) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onSuccess(params);
                            }
                        }
                    });
                }

                public void onError(final Bundle result) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            if (listener != null) {
                                listener.onError(result);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                final Bundle result = new Bundle();
                result.putInt(INVOKE_RESULT_CODE, RESULT_CODE_INVOKE_ADAPTER_ERROR);
                result.putString(INVOKE_RESULT_MSG, "调用失败：[" + e.getMessage() + "]");
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    listener.onError(result);
                } else {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            listener.onError(result);
                        }
                    });
                }
            }
        }
    }

    /**
     * 提供Provider服务的接口
     */
    public interface IThirdInvoke {
        /**
         * Both methods answer through the listener, not a return value, and the wrappers above
         * depend on that to move replies onto the main thread.
         */
        void init(Bundle params, OnResultListener listener);

        void startTrans(Bundle params, OnResultListener listener);
    }

    /**
     * 外部调用数据返回接口
     */
    public interface OnResultListener extends ProxyInterface {
        void onSuccess(Bundle params);

        void onError(Bundle result);
    }
}
