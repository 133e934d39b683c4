/*
 * Reads Android system properties through reflection, because android.os.SystemProperties is
 * hidden from the public SDK. The class is loaded through the given context's class loader. get
 * returns a property string and getInt returns an int with a default from the caller. Any other
 * reflective failure falls back to "" or to that default, while IllegalArgumentException is
 * rethrown.
 */
package com.qualelio.syc.libsyc.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertiesExt {
    private static String className = "android.os.SystemProperties";

    public static String get(Context context, String key) {
        String ret = "";

        try {
            ClassLoader cl = context.getClassLoader();
            @SuppressWarnings("rawtypes")
			Class SystemProperties = cl.loadClass(className);

            Class[] paramTypes = new Class[1];
            paramTypes[0] = String.class; // java.lang.String

            Method get = SystemProperties.getMethod("get", paramTypes);

            Object[] params = new Object[1];
            params[0] = key;

            // The target is a static method, so invoke ignores the receiver passed in.
            ret = (String) get.invoke(SystemProperties, params);

        } catch (IllegalArgumentException iAE) {
            // This is rethrown to the caller. The catch must stay ahead of the Exception catch
            // because IllegalArgumentException is a subclass of Exception.
            throw iAE;

        } catch (Exception e) {
            ret = "";
        }

        return ret;
    }

    public static int getInt(Context context, String key, int def) {
        // The default is boxed so that ret can also hold the Integer that invoke returns.
        Integer iDef = Integer.valueOf(def);
        Integer ret = iDef;

        try {
            ClassLoader cl = context.getClassLoader();

            @SuppressWarnings("rawtypes")
            Class SystemProperties = cl.loadClass(className);

            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class; // java.lang.String
            paramTypes[1] = Integer.TYPE; // int

            Method getInt = SystemProperties.getMethod("getInt", paramTypes);

            Object[] params = new Object[2];
            params[0] = key;
            // def is autoboxed here, and reflection unboxes it to match the int parameter.
            params[1] = def;

            ret = (Integer) getInt.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;

        } catch (Exception e) {
            // For example, if the class cannot be loaded, the caller's default is returned.
            ret = iDef;
        }
        return ret.intValue();
    }
}
