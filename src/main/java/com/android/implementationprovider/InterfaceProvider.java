/*
 * Serves interface calls made through ContentProvider.call: the method string names an interface,
 * the arg string names a method, and the extras carry the arguments. call asks the subclass's
 * getImplementation for an object implementing that interface, rebuilds the parameter types from
 * numeric codes with getClassType, reads each argument from keys p0, p1 and so on, invokes the
 * method by reflection and packs the return value with setReturnObject. Exceptions come back as
 * bundles from setExceptionWithinFramework or setException rather than being thrown. The numeric
 * codes must match those written by ProviderProxy on the calling side.
 */
package com.android.implementationprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public abstract class InterfaceProvider extends ContentProvider {

    private static final String TAG = "ImplementationProvider";

    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * Returns the object whose methods call invokes; type is the loaded interface, cName its name,
     * and impType the caller's "impl type" value, 0 when absent. The result must be an instance of
     * type or call reports a failure.
     */
    public abstract Object getImplementation(Class<?> type, String cName, int impType);

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The table operations do nothing here: query, getType and insert return null, update and
        // delete return 0; only call does work.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Bundle call(String className, String methodName, Bundle param) {
        try {
            // Loads without initialising the class; an unknown name throws ClassNotFoundException,
            // reported as framework code 1 with the class name.
            Class clasz = Class.forName(className, false,
                    InterfaceProvider.class.getClassLoader());
            if (clasz == null) {
                throw new SecurityException("the interface [" + className
                        + "] is not found");
            }
            
            // 取得接口的实现类
            Object implementation = getImplementation(clasz, className,
                    param.getInt("impl type", 0));
            // Only interfaces are served, and the implementation must be an instance of that
            // interface, so a null implementation fails too; the SecurityException lands in the
            // generic catch and returns code 0.
            if (!clasz.isInterface() || !clasz.isInstance(implementation)) {
                throw new SecurityException("the interface [" + className
                        + "] is not found");
            }
            if(clasz.getDeclaredMethods() == null) {
                Log.e(TAG, "=====the interface [" + implementation.getClass().getSimpleName()
                        + "] is empty=====");
                throw new SecurityException("the interface ["
                        + implementation.getClass().getSimpleName()
                        + "] is empty");
            }
            Object result = null;
            
            // 取得参数个数  
            int pNum = param.getInt("num of param");
            // With no arguments the lookup uses getDeclaredMethod, which searches only the
            // interface's own methods; the branch below uses getMethod, which also finds inherited
            // public ones.
            if (pNum == 0) {
                Method method = clasz.getDeclaredMethod(methodName);
                result = method.invoke(implementation);
            } else {

                // 取得参数类型
                int[] types = param.getIntArray("class types of this method");
                // types holds one code per declared parameter and ProviderProxy writes the same
                // count into "num of param", so both loops cover every slot. Example: for
                // m(String, int[]) the caller sends {0, 18}, giving {String.class, int[].class}.
                Class[] cParam = new Class[types.length];
                for (int i = 0; i < pNum; i++) {
                    cParam[i] = getClassType(param, types[i], i);
                }

                // 取得使用数组来为引用类型参数赋值
                Object[] args = new Object[pNum];
                for (int i = 0; i < pNum; i++) {
                    // 28 为代理接口参数，通过 Binder 传递
                    if (types[i] != 28) {
                        // Bundle.get returns the stored value boxed, such as an Integer for code
                        // 1; Method.invoke unboxes it for primitive parameters.
                        args[i] = param.get("p" + i);
                    } else {
                        // Code 28 arguments arrive as binders; the caller's runtime class name
                        // sits under the unindexed key, and when it is absent the argument is
                        // passed as null.
                        String name = param.getString("c name of _p");
                        if (name == null) {
                            args[i] = null;
                            continue;
                        }
                        // build receives the parameter type resolved from the indexed name and the
                        // binder sent as p<i>; a null result also leaves the argument null.
                        Object tmpObj = ProxyInterfaceBuilder.build(
                                cParam[i],
                                param.getBinder("p" + i));
                        if (tmpObj == null) {
                            args[i] = null;
                        } else {
                            args[i] = tmpObj;
                        }
                    }
                }
                // The resolved types must match a public method exactly, or NoSuchMethodException
                // returns code 2 with the method name.
                Method met = clasz.getMethod(methodName, cParam);
                result = met.invoke(implementation, args);
            }
            // Success: invoking case 0, then the return value under "r type" and "r object".
            Bundle reselt = new Bundle();
            reselt.putInt("r invoking case", 0);
            setReturnObject(reselt, result);
            return reselt;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return setExceptionWithinFramework(1, className);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return setExceptionWithinFramework(2, methodName);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return setExceptionWithinFramework(3, methodName);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            // The implementation itself threw: the cause's full stack trace is rendered to text
            // and sent as the code 4 message.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            e.getCause().printStackTrace(new PrintStream(baos));
            return setExceptionWithinFramework(4, new StringBuffer()
                    .append(new String(baos.toByteArray())).toString());
            
        } catch (Exception e) {
            // Anything else, including the SecurityException checks above, a ClassCastException
            // from a return value or a null extras bundle, is reported as code 0 with the
            // exception class name and a message naming the interface, method and exception
            // message.
            e.printStackTrace();
            return setException(
                    e.getClass().getName(),
                    new StringBuffer().append("框架在调用").append(className)
                            .append("接口的").append(methodName).append("方法时")
                            .append("收到错误[").append(e.getMessage())
                            .append("]").toString());
        }
    }

    public boolean check(RemoteClient caller) {
        return true;
    }
    
    /**
     * Builds the failure bundle for codes 1 to 4 that ProviderProxy.run switches on: it logs codes
     * 1 to 3 and returns a default, and throws for code 4.
     */
    private Bundle setExceptionWithinFramework(int type, String msg) {
        Bundle bundle = new Bundle();
        // R invoking case , 0 正常，-2 有异常
        bundle.putInt("r invoking case", -2);
        // R exception，1类不存在，2接口不存在，3接口无法访问，4运行抛出未处理异常
        bundle.putInt("r exception", type);
        bundle.putString("r exception msg", msg);
        return bundle;
    }
    
    /**
     * Failure bundle for code 0, carrying the exception class name that ProviderProxy.run puts
     * into the RuntimeException it throws.
     */
    private Bundle setException(String name, String msg) {
        Bundle bundle = new Bundle();
        bundle.putInt(
                "r invoking case", // R invoking case , 
                -2); // 0 正常，-2 有异常
        bundle.putInt(
                "r exception",// R exception，0 框架调用时收到其他错误
                0);
        bundle.putString("r exception name", name);
        bundle.putString("r exception msg", msg);
        return bundle;
    }
    
    // 类型编号与 ProviderProxy 中 setClassType 使用的编号对应
    private Class getClassType(Bundle param, int type, int i) {
        switch (type) {
        case 0:
            return String.class;
        case 1:
            return int.class;
        case 5:
            return short.class;
        case 3:
            return Bundle.class;
        case 6:
            return long.class;
        case 7:
            return float.class;
        case 8:
            return double.class;
        case 9:
            return boolean.class;
        case 10:
            return CharSequence.class;
        case 23:
            return boolean[].class;
        case 13:
            return byte[].class;
        case 14:
            return String[].class;
        case 24:
            return CharSequence[].class;
        case 15:
            return IBinder.class;
        case 4:
            return Object.class;
        case 16:
            return Parcelable[].class;
        case 17:
            return Object[].class;
        case 18:
            return int[].class;
        case 19:
            return long[].class;
        case 20:
            return byte.class;
        case 26:
            return Size.class;
        case 27:
            return SizeF.class;
        case 11:
            return List.class;
        case 2:
            return Map.class;
        // Proxy-interface parameters resolve from the declared type name the caller sent under the
        // indexed key; a name that fails to load becomes a SecurityException, reported by call as
        // code 0.
        case 28:
            String name = param.getString("c name of _p" + i);
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new SecurityException("ClassNotFound");
            }
        // Other codes, such as 21 for Serializable declared types, load the name stored under "c
        // name of _s" plus the index.
        default:
            name = param.getString("c name of _s" + i);
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                throw new SecurityException("ClassNotFound");
            }
        }
    }
    
    /**
     * Stores result under "r object" with the Bundle method matching its runtime class and sets "r
     * type"; null stores -1 and no object.
     */
    private void setReturnObject(Bundle param, Object result) {
        if(result == null) {
            param.putInt("r type", -1);
            return;
        }
        Class cls = result.getClass();
        param.putInt("r type", 0);
        // Bundle is tested before Parcelable and String before CharSequence, so each of these gets
        // its own typed put.
        if (result instanceof String) {
            param.putString("r object", (String)result);
        } else if (result instanceof Integer) {
            param.putInt("r object", ((Integer)result).intValue());
        } else if (result instanceof Bundle) {
            param.putBundle("r object", (Bundle) result);
        } else if (result instanceof Parcelable) {
            param.putParcelable("r object", (Parcelable) result);
        } else if (result instanceof Short) {
            param.putShort("r object", ((Short)result).shortValue());
        } else if (result instanceof Long) {
            param.putLong("r object", ((Long)result).longValue());
        } else if (result instanceof Float) {
            param.putFloat("r object", ((Float)result).floatValue());
        } else if (result instanceof Double) {
            param.putDouble("r object", ((Double)result).doubleValue());
        } else if (result instanceof Boolean) {
            param.putBoolean("r object", ((Boolean)result).booleanValue());
        } else if (result instanceof CharSequence) {
            param.putCharSequence("r object", (CharSequence) result);
        } else if (result instanceof boolean[]) {
            param.putBooleanArray("r object", (boolean[]) result);
        } else if (result instanceof byte[]) {
            param.putByteArray("r object", (byte[]) result);
        } else if (result instanceof String[]) {
            param.putStringArray("r object", (String[]) result);
        } else if (result instanceof CharSequence[]) {
            param.putCharSequenceArray("r object", (CharSequence[]) result);
        } else if (result instanceof IBinder) {
            param.putBinder("r object", (IBinder) result);
        } else if (result instanceof Parcelable[]) {
            param.putParcelableArray("r object", (Parcelable[]) result);
        } else if (result instanceof int[]) {
            param.putIntArray("r object", (int[]) result);
        } else if (result instanceof long[]) {
            param.putLongArray("r object", (long[]) result);
        } else if (result instanceof Byte) {
            param.putByte("r object", ((Byte)result).byteValue());
        } else if (result instanceof Size) {
            param.putSize("r object", (Size) result);
        } else if (result instanceof SizeF) {
            param.putSizeF("r object", (SizeF) result);
        } else if (result instanceof List || result instanceof Map) {
            // A List or Map that is not Serializable fails this cast with ClassCastException,
            // which call reports as code 0.
            param.putSerializable("r object", (Serializable) result);
        } else if (result instanceof Serializable) {
            if (Serializable.class.isAssignableFrom(cls)) {
                param.putSerializable("r object", ((Serializable)result));
                // Other Serializable results are marked type 21 with their class name; a value
                // matching no branch keeps type 0 with no object, which the caller receives as
                // null.
                param.putInt("r type", 21);
                param.putString("c name of _s", cls.getName());
            } else {
                throw new RuntimeException("unable to marshal value "
                        + cls.getName());
            }
        }
    }
    
}
