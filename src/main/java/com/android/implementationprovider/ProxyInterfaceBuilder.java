package com.android.implementationprovider;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

class ProxyInterfaceBuilder {
    private static final String TAG = "ResponseInterfaceProxy";

    public static class MethodProxy<T> implements InvocationHandler {
        private Class<T> classEntity = null;
        private IBinder responseBinder = null;

        public MethodProxy(Class<T> entity, IBinder binder) {
            classEntity = entity;
            responseBinder = binder;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            Object result = request(method, args);
            return result;
        }

        public Object request(Method method, Object[] args) throws Throwable {
            Parcel dataParcel = Parcel.obtain();

            Class<?>[] paramsTypesClazz = method.getParameterTypes();
            setClassType(paramsTypesClazz, dataParcel);

            if (null != args && args.length > 0) {
                for (int i = 0; i < args.length; i++) {
                    dataParcel.writeValue(args[i]);
                }
            }

            // response start
            Parcel replyParcel = Parcel.obtain();
            request(method, dataParcel, replyParcel);

            int value = replyParcel.readInt();
            Object obj = null;
            if (value == -2) {
                String ClzString = replyParcel.readString();
                Class.forName(ClzString);
            } else {
                obj = replyParcel.readValue(null);
            }
            // response end

            dataParcel.recycle();
            replyParcel.recycle();
            return obj;
        }

        public boolean request(Method method, Parcel _data, Parcel _reply) {
            Parcel data = Parcel.obtain();
            data.writeString(method.getName());
            data.appendFrom(_data, 0, _data.dataSize());

            // response start
            boolean result = false;
            try {
                result = responseBinder.transact(0, data, _reply, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            } finally {
                data.recycle();
            }
            // response end
            return result;
        }

        // Writes the parameter count followed by a type code for each parameter
        private void setClassType(Class<?>[] paramsTypesClazz, Parcel dataParcel) {
            if (null != paramsTypesClazz && paramsTypesClazz.length > 0) {
                dataParcel.writeInt(paramsTypesClazz.length);
            } else {
                dataParcel.writeInt(0);
            }
            for (int i = 0; i < paramsTypesClazz.length; i++) {
                Class<?> clazz = paramsTypesClazz[i];
                if (clazz == String.class) {
                    dataParcel.writeInt(0);
                } else if (clazz == Integer.TYPE) {
                    dataParcel.writeInt(1);
                } else if (clazz == Map.class) {
                    dataParcel.writeInt(2);
                } else if (clazz == Bundle.class) {
                    dataParcel.writeInt(3);
                } else if (clazz == Short.TYPE) {
                    dataParcel.writeInt(5);
                } else if (clazz == Long.TYPE) {
                    dataParcel.writeInt(6);
                } else if (clazz == Float.TYPE) {
                    dataParcel.writeInt(7);
                } else if (clazz == Double.TYPE) {
                    dataParcel.writeInt(8);
                } else if (clazz == Boolean.TYPE) {
                    dataParcel.writeInt(9);
                } else if (clazz == CharSequence.class) {
                    dataParcel.writeInt(10);
                } else if (clazz == List.class) {
                    dataParcel.writeInt(11);
                } else if (clazz == boolean[].class) {
                    dataParcel.writeInt(23);
                } else if (clazz == byte[].class) {
                    dataParcel.writeInt(13);
                } else if (clazz == String[].class) {
                    dataParcel.writeInt(14);
                } else if (clazz == CharSequence[].class) {
                    dataParcel.writeInt(24);
                } else if (clazz == int[].class) {
                    dataParcel.writeInt(18);
                } else if (clazz == long[].class) {
                    dataParcel.writeInt(19);
                } else if (clazz == Byte.TYPE) {
                    dataParcel.writeInt(20);
                } else if (clazz == Size.class) {
                    dataParcel.writeInt(26);
                } else if (clazz == SizeF.class) {
                    dataParcel.writeInt(27);
                } else if (clazz.isArray()
                        && clazz.getComponentType() == Object.class) {
                    dataParcel.writeInt(17);
                    dataParcel.writeString(clazz.getName());
                } else if (Serializable.class.isAssignableFrom(clazz)) {
                    dataParcel.writeInt(21);
                    dataParcel.writeString(clazz.getName());
                } else {
                    throw new RuntimeException("Parcel: unable to marshal value "
                            + clazz.getName());
                }

            }

        }

    }

    public static ProxyInterface build(Class<?> clazz, IBinder binder) {
        if (null == clazz) {
            return null;
        }
        if (null == binder) {
            return null;
        }

        if (clazz.isInterface()
                && ProxyInterface.class
                .isAssignableFrom(clazz)) {
            ProxyInterface proxyInstance = (ProxyInterface) Proxy
                    .newProxyInstance(clazz.getClassLoader(),
                            new Class[]{clazz},
                            new MethodProxy<>(clazz, binder));
            return proxyInstance;
        }
        Log.d(TAG, "===clazz is not Interfaceis or is not AssignableFrom ProxyInterface===");
        return null;
    }
}
