/*
 * Stand-in for the implementation-provider framework's callback binder
 * (com.android.implementationprovider.DealProxyInterfaceBinder, no registry serves it): the server
 * half of the calls ProxyInterfaceBuilder.MethodProxy sends. Transaction 0 carries the method name,
 * the parameter count, a type code per parameter (17 and 21 followed by the class name) and the
 * values (writeValue); the method is called on the target and the reply is 0 and the result
 * (writeValue), or -2 and the name of the exception's class when the call fails.
 */
package com.android.implementationprovider;

import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

public class DealProxyInterfaceBinder extends Binder {
    private static final String TAG = "DealProxyInterface";

    private final ProxyInterface target;

    public DealProxyInterfaceBinder(ProxyInterface target) {
        this.target = target;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 0) {
            return super.onTransact(code, data, reply, flags);
        }
        ClassLoader loader = target.getClass().getClassLoader();
        String name = data.readString();
        try {
            int count = data.readInt();
            Class<?>[] types = new Class<?>[count];
            for (int i = 0; i < count; i++) {
                types[i] = typeOf(data.readInt(), data, loader);
            }
            Object[] args = new Object[count];
            for (int i = 0; i < count; i++) {
                args[i] = data.readValue(loader);
            }
            Method method = target.getClass().getMethod(name, types);
            // The target is usually an anonymous class, whose methods reflection may not call
            // without this.
            method.setAccessible(true);
            Object result = method.invoke(target, args);
            reply.writeInt(0);
            reply.writeValue(result);
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Log.e(TAG, "call " + name + " failed", cause);
            reply.writeInt(-2);
            reply.writeString(cause.getClass().getName());
        }
        return true;
    }

    /**
     * The parameter class for a type code, as ProxyInterfaceBuilder.MethodProxy writes them.
     */
    private static Class<?> typeOf(int code, Parcel data, ClassLoader loader) throws ClassNotFoundException {
        switch (code) {
            case 0:
                return String.class;
            case 1:
                return int.class;
            case 2:
                return Map.class;
            case 3:
                return Bundle.class;
            case 5:
                return short.class;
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
            case 11:
                return List.class;
            case 13:
                return byte[].class;
            case 14:
                return String[].class;
            case 18:
                return int[].class;
            case 19:
                return long[].class;
            case 20:
                return byte.class;
            case 23:
                return boolean[].class;
            case 24:
                return CharSequence[].class;
            case 26:
                return Size.class;
            case 27:
                return SizeF.class;
            case 17: // Object[] subclass, named
            case 21: // Serializable, named
                return Class.forName(data.readString(), false, loader);
            default:
                throw new IllegalArgumentException("unknown parameter type code " + code);
        }
    }
}
