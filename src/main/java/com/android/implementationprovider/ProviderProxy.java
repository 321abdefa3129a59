package com.android.implementationprovider;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

public class ProviderProxy {
    private static final String TAG = "ImplementProxy";

    private Context context = null;
    private String authority = null;
    public ProviderProxy(Context c, String a) {
        context = c;
        authority = a;
    }
    
    /**
     * Handler for one proxy; setProvider and setTClass must both run before the first call, as
     * create does, because run reads authority and classEntity.
     */
    static class MethodProxy<T> implements InvocationHandler {
        private Context context = null;
        private Class<T> classEntity = null;
        private ContentResolver resolver = null;
        private String authority;
        /**
         * Sent as "impl type" on every call and passed by InterfaceProvider to getImplementation;
         * 0 unless the two-argument constructor sets it.
         */
        private int type = 0;

        public MethodProxy(final Context context) {
            this.context = context;
            this.resolver = context.getContentResolver();
        }

        public MethodProxy(final Context context, int type) {
            this.context = context;
            this.resolver = context.getContentResolver();
            this.type = type;
        }

        public void setProvider(String authority) {
            this.authority = authority;
        }

        public void setTClass(Class<T> entityClass) {
            this.classEntity = entityClass;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object args[])
                throws Throwable {
            // equals, hashCode and toString run on this handler locally instead of going to the
            // provider; an exception there is printed and yields null.
            if (Object.class.equals(method.getDeclaringClass())) {
                try {
                    return method.invoke(this, args);
                } catch (Throwable e) {
                    e.printStackTrace();
                    return null;
                }
            }

            return run(method, args, type);
        }

        private Object run(Method method, Object args[], int type) {
            Bundle param = new Bundle();
            param.putInt("impl type", type);
            // Proxy passes null args for a method without parameters, which is sent as zero
            // parameters.
            if (args == null) {
                param.putInt("num of param", 0);
            } else {
                param.putInt("num of param", args.length);
                int[] types = setClassType(param, method.getParameterTypes());
                setArgs(param, types, args);
            }
            Uri uri = Uri.parse(new StringBuffer()
                    .append("content://").append(authority).toString());
            // The extras reach InterfaceProvider.call as its parameter bundle.
            Bundle result = this.resolver.call(uri, classEntity.getName(),
                    method.getName(), param);
            // A null reply is treated like code 1, missing class, so it logs and returns a
            // default.
            if (result == null) {
                result = new Bundle();
                result.putInt("r exception", 1);
                result.putString("r exception msg", classEntity.getName());
                result.putInt("r invoking case", -2);
            }
            // r invoking case: 0 正常，-2 有异常，其余为框架泄漏
            switch (result.getInt("r invoking case")) {
                case 0:
                    // Proxy unboxes this for a primitive return type; an absent object, from a
                    // null or void result, returns null, which Proxy rejects with
                    // NullPointerException when the return type is primitive.
                    return result.get("r object");
                case -2:
                    // Every inner branch returns or throws, so case -2 never reaches the outer
                    // default.
                    switch (result.getInt("r exception")) {
                        // Codes 1 to 3 do not throw; the caller receives setReturnDefaut's value,
                        // such as 0 for an int method.
                        case 1:
                            Log.w(TAG,
                                    new StringBuffer()
                                            .append("提供者没有这个类[")
                                            .append(result.getString("r exception msg"))
                                            .append("]，请尽快更新提供者！！")
                                            .toString());
                            return setReturnDefaut(method.getReturnType());
                        case 2:
                            Log.w(TAG,
                                    new StringBuffer()
                                            .append("提供者的没有这个接口[")
                                            .append(result.getString("r exception msg"))
                                            .append("]，请尽快更新提供者！！")
                                            .toString());
                            return setReturnDefaut(method.getReturnType());
                        case 3:
                            Log.w(TAG,
                                    new StringBuffer()
                                            .append("提供者的这个接口[")
                                            .append(result.getString("r exception msg"))
                                            .append("]与您的不一致，请尽快更新提供者！！")
                                            .toString());
                            return setReturnDefaut(method.getReturnType());
                        case 4:
                            Log.e(TAG,
                                    new StringBuffer()
                                            .append("提供者出现错误， 错误类型为[")
                                            .append(result.getString("r exception name"))
                                            .append("]。\n错误描述如下:\n")
                                            .append(result.getString("r exception msg"))
                                            .toString());
                            // Code 4 means the implementation itself threw; its stack trace is
                            // logged and a RuntimeException reaches the caller.
                            throw new RuntimeException("提供者执行错误");
                        // Code 0 from InterfaceProvider.setException and any unknown code end
                        // here, with the exception name and message in the thrown text.
                        default:
                            StringBuffer sb = new StringBuffer();
                            sb.append("提供者出现错误， 错误类型为[");
                            sb.append(result.getString("r exception name"));
                            sb.append("]。\n错误描述如下:\n");
                            sb.append(result.getString("r exception msg"));
                            Log.d(TAG, sb.toString());
                            throw new RuntimeException(sb.toString());
                    }
                default:
                    throw new NullPointerException(
                            "框架泄漏，请提供详细信息给框架开发人员调试！！");
            }
        }

        // 类型编号与 InterfaceProvider 中 getClassType 使用的编号对应
        private int[] setClassType(Bundle param, Class<?>[] cParam) {
            // Writes one code per declared parameter into "class types of this method" and returns
            // the same array for setArgs; InterfaceProvider.getClassType maps each code back to a
            // Class.
            int[] types = new int[cParam.length];
            for (int i = 0; i < cParam.length; i++) {
                Class c = cParam[i];
                if (c == String.class) {
                    types[i] = 0;
                } else if (c == int.class) {
                    types[i] = 1;
                } else if (c == short.class) {
                    types[i] = 5;
                } else if (c == Bundle.class) {
                    types[i] = 3;
                } else if (c == long.class) {
                    types[i] = 6;
                } else if (c == float.class) {
                    types[i] = 7;
                } else if (c == double.class) {
                    types[i] = 8;
                } else if (c == boolean.class) {
                    types[i] = 9;
                } else if (c == CharSequence.class) {
                    types[i] = 10;
                } else if (c == boolean[].class) {
                    types[i] = 23;
                } else if (c == byte[].class) {
                    types[i] = 13;
                } else if (c == String[].class) {
                    types[i] = 14;
                } else if (c == CharSequence[].class) {
                    types[i] = 24;
                } else if (c == Parcelable[].class) {
                    types[i] = 16;
                } else if (c == int[].class) {
                    types[i] = 18;
                } else if (c == long[].class) {
                    types[i] = 19;
                } else if (c == byte.class) {
                    types[i] = 20;
                } else if (c == Size.class) {
                    types[i] = 26;
                } else if (c == SizeF.class) {
                    types[i] = 27;
                } else if (c == List.class) {
                    types[i] = 11;
                } else if (c == Map.class) {
                    types[i] = 2;
                } else if (ProxyInterface.class.isAssignableFrom(c)) {
                    Log.d(TAG, "=====ProxyInterface====");
                    // ProxyInterface subtypes are sent as code 28 with the declared type name
                    // under the indexed key; the argument itself goes over as a binder in
                    // putArgByClassType.
                    types[i] = 28;
                    param.putString("c name of _p" + i, c.getName());
                } else if (c != null && c instanceof Serializable) {
                    // c is a Class object, which is itself Serializable, so the test above passes
                    // for any non-null c; this check decides whether the declared type is
                    // Serializable. A type no earlier branch matched, such as a plain Parcelable
                    // or Object, must pass it or the call fails here before anything is sent.
                    if (Serializable.class.isAssignableFrom(c)) {
                        types[i] = 21;
                        param.putString("c name of _s" + i,
                                c.getName());
                    } else {
                        throw new RuntimeException("unable to marshal value "
                                + c.getName());
                    }
                }
            }
            param.putIntArray("class types of this method", types);
            return types;
        }

        /**
         * types and args have the same length here, both taken from the method's parameters.
         */
        private void setArgs(Bundle param, int[] types, Object args[]) {
            for (int i = 0; i < types.length; i++) {
                putArgByClassType(param, i, types[i], args[i]);
            }
        }
        
        private void putArgByClassType(Bundle param, int i, int type,
                Object arg) {
            // Each cast unboxes or narrows arg to the type its code was chosen for;
            // InterfaceProvider reads the value back with Bundle.get under the same p<i> key.
            switch (type) {
            case 0:
                param.putString("p" + i, (String) arg);
                return;
            case 1:
                param.putInt("p" + i, (Integer) arg);
                return;
            case 5:
                param.putShort("p" + i, (Short) arg);
                return;
            case 3:
                param.putBundle("p" + i, (Bundle) arg);
                return;
            case 4:
                param.putParcelable("p" + i, (Parcelable) arg);
                return;
            case 6:
                param.putLong("p" + i, (Long) arg);
                return;
            case 7:
                param.putFloat("p" + i, (Float) arg);
                return;
            case 8:
                param.putDouble("p" + i, (Double) arg);
                return;
            case 9:
                param.putBoolean("p" + i, (Boolean) arg);
                return;
            case 10:
                param.putCharSequence("p" + i, (CharSequence) arg);
                return;
            case 23:
                param.putBooleanArray("p" + i, (boolean[]) arg);
                return;
            case 13:
                param.putByteArray("p" + i, (byte[]) arg);
                return;
            case 14:
                param.putStringArray("p" + i, (String[]) arg);
                return;
            case 24:
                param.putCharSequenceArray("p" + i,
                        (CharSequence[]) arg);
                return;
            case 16:
                param.putParcelableArray("p" + i, (Parcelable[]) arg);
                return;
            case 18:
                param.putIntArray("p" + i, (int[]) arg);
                return;
            case 19:
                param.putLongArray("p" + i, (long[]) arg);
                return;
            case 20:
                param.putByte("p" + i, (Byte) arg);
                return;
            case 26:
                param.putSize("p" + i, (Size) arg);
                return;
            case 27:
                param.putSizeF("p" + i, (SizeF) arg);
                return;
            case 11:
            // List and Map parameters are sent as Serializable, so the argument's runtime class
            // must implement Serializable or the cast throws ClassCastException.
            case 2:
                param.putSerializable("p" + i, (Serializable) arg);
                return;
            case 28:
                // arg must be non-null here; its runtime class name goes under the unindexed key
                // InterfaceProvider checks, and the argument is wrapped in a
                // DealProxyInterfaceBinder sent as p<i>.
                String cName = arg.getClass().getName();
                param.putString("c name of _p", cName);
                DealProxyInterfaceBinder binder = new DealProxyInterfaceBinder(
                        (ProxyInterface) arg);
                param.putBinder("p" + i, binder);
                return;
            default:
                // Code 21 parameters are sent as Serializable.
                param.putSerializable("p" + i, (Serializable) arg);
            }
        }

        /**
         * Fallback return value for framework codes 1 to 3: zero for numeric primitives, false for
         * boolean, an empty Bundle, empty arrays and zero Size or SizeF; String, CharSequence,
         * List, Map and any other type get null.
         */
        private Object setReturnDefaut(Class<?> clasz) {
            if (clasz == String.class) {
                return null;
            }
            if (clasz == int.class) {
                return 0;
            }
            if (clasz == short.class) {
                return (short) 0;
            }
            if (clasz == Bundle.class) {
                return new Bundle();
            }
            if (clasz == long.class) {
                return 0l;
            }
            if (clasz == float.class) {
                return 0f;
            }
            if (clasz == double.class) {
                return 0d;
            }
            if (clasz == boolean.class) {
                return false;
            }
            if (clasz == CharSequence.class) {
                return null;
            }
            if (clasz == boolean[].class) {
                return new boolean[0];
            }
            if (clasz == byte[].class) {
                return new byte[0];
            }
            if (clasz == String[].class) {
                return new String[0];
            }
            if (clasz == CharSequence[].class) {
                return new CharSequence[0];
            }
            if (clasz == Parcelable[].class) {
                return new Parcelable[0];
            }
            if (clasz == int[].class) {
                return new int[0];
            }
            if (clasz == long[].class) {
                return new long[0];
            }
            if (clasz == byte.class) {
                return (byte) 0;
            }
            if (clasz == Size.class) {
                return new Size(0, 0);
            }
            if (clasz == SizeF.class) {
                return new SizeF(0f, 0f);
            }
            if (clasz == List.class) {
                return null;
            }
            if (clasz == Map.class) {
                return null;
            }
            if (clasz != null && clasz instanceof Serializable) {
                return null;
            }
            return null;
        }
    }

    /**
     * Builds the proxy with entityObject's class loader; entityObject must be an interface, as
     * Proxy.newProxyInstance requires, and its calls carry impl type 0.
     */
    public <T> T create(final Class<T> entityObject) {
        InvocationHandler call = new MethodProxy<T>(this.context);
        ((MethodProxy<T>) call).setProvider(authority);
        ((MethodProxy<T>) call).setTClass(entityObject);

        Object object = Proxy.newProxyInstance(entityObject.getClassLoader(),
                new Class[] { entityObject }, call);
        return (T) object;
    }
    
    /**
     * Same as create(Class) but sends type as "impl type" on every call.
     */
    public <T> T create(final Class<T> entityObject, int type) {
        InvocationHandler call = new MethodProxy<T>(this.context, type);
        ((MethodProxy<T>) call).setProvider(authority);
        ((MethodProxy<T>) call).setTClass(entityObject);

        Object object = Proxy.newProxyInstance(entityObject.getClassLoader(),
                new Class[] { entityObject }, call);
        return (T) object;
    }

}
