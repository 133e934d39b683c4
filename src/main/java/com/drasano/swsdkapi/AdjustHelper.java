/*
 * Drives the Adjust SDK entirely through reflection, so the app compiles and runs whether or not
 * that library is on the classpath. adjust_init builds an AdjustConfig from the values SwsdkAPI
 * supplies. It can also turn on verbose logging and an app secret, then hands the config to
 * Adjust.onCreate. Only when that whole chain returns normally does isInitSuccess become true. The
 * lifecycle and tracking methods read that shared flag first, so they do nothing until adjust_init
 * has succeeded, and every reflection failure is caught and printed rather than thrown to the
 * caller.
 */
package com.drasano.swsdkapi;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AdjustHelper {
    /**
     * Only read inside adjust_init, so it must be set before that call to get verbose Adjust
     * logging while SwsdkAPI.isDebug is false.
     */
    public static boolean isForceLogging = false;  //强制开启日志
    /**
     * Shared gate for every other method here; stays false if the token is null, a class or method
     * is missing, or any step of adjust_init throws.
     */
    private static boolean isInitSuccess=false;

    public static void adjust_init(Context pContext){
        // Without an app token there is nothing to configure, so the method returns before any
        // reflection and the helper stays uninitialized.
        if(SwsdkAPI.getAdjustAppToken()==null){
            SwsdkAPI.debugLog("AdjustHelper:AdjustAppToken is null! return");
            return;
        }
        // A missing Adjust library shows up as ClassNotFoundException, which is only written
        // through debugLog; every other failure is printed as a stack trace.
        try {
            //class
            Class<?> AdjustConfigC = Class.forName("com.adjust.sdk.AdjustConfig");
            Class<?> AdjustC = Class.forName("com.adjust.sdk.Adjust");

            //config
            Constructor<?> AdjustConfigCtor = AdjustConfigC.getConstructor(Context.class, String.class, String.class);
            // The environment string is fixed to production whatever isDebug says; debug only
            // changes the log level below.
            Object config = AdjustConfigCtor.newInstance(pContext, SwsdkAPI.getAdjustAppToken(), "production");

            if(SwsdkAPI.isDebug || isForceLogging) {
                //get adjust config logger
                Field logger =  AdjustConfigC.getDeclaredField("logger");
                // The logger field is not public, so access checks are lifted before reading it
                // from this config instance.
                logger.setAccessible(true);
                Object mLogger = logger.get(config);

                //LogLevel:VERBOSE
                Class<?> LoggerC = Class.forName("com.adjust.sdk.Logger");
                Class<?> LogLevelC = Class.forName("com.adjust.sdk.LogLevel");
                // LogLevel is known only at run time, so the VERBOSE constant is fetched by name
                // through a raw Enum.valueOf.
                Object LogLevelVERBOSE = Enum.valueOf((Class<Enum>) LogLevelC, "VERBOSE");

                //public void setLogLevel(LogLevel logLevel, boolean isProductionEnvironment)
                Method setLogLevel = LoggerC.getMethod("setLogLevel", new Class[]{LogLevelC , boolean.class});
                // Passes false for isProductionEnvironment, per the signature quoted above, even
                // though the config itself was built with production.
                setLogLevel.invoke(mLogger,LogLevelVERBOSE,false);
            }

            // All five secret parts go through Long.parseLong; a null or non-numeric part throws
            // NumberFormatException, which the generic handler catches, so onCreate is skipped and
            // isInitSuccess stays false.
            if(SwsdkAPI.getAdjustAppSercetId()!=null) {
                //设置Adjust Secret
                Method setAppSecret = AdjustConfigC.getMethod("setAppSecret", new Class[]{long.class, long.class, long.class, long.class, long.class});
                setAppSecret.invoke(config, Long.parseLong(SwsdkAPI.getAdjustAppSercetId()),
                        Long.parseLong(SwsdkAPI.getAdjustAppSercetInfo1()),
                        Long.parseLong(SwsdkAPI.getAdjustAppSercetInfo2()),
                        Long.parseLong(SwsdkAPI.getAdjustAppSercetInfo3()),
                        Long.parseLong(SwsdkAPI.getAdjustAppSercetInfo4()));
            }

            //public static void onCreate(AdjustConfig config)
            Method onCreateAdjust = AdjustC.getMethod("onCreate" , AdjustConfigC);
            // Must come after every config setter, since the SDK receives the config at this
            // point; the receiver is null because onCreate is static.
            onCreateAdjust.invoke(null, config);

            // Set last, so an exception in any step above leaves the flag false.
            isInitSuccess=true;

        } catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: AdjustHelper: Class not found");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            // Reached when the SDK method itself throws; its real cause is wrapped inside this
            // exception.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onResume(){
        SwsdkAPI.debugLog("AdjustHelper:onResume");
        // Lifecycle forwarding is skipped silently before a successful init, unlike the track
        // methods, which log an error.
        if(!isInitSuccess)return;
        try {
            //class
            Class<?> AdjustC = Class.forName("com.adjust.sdk.Adjust");

            //public static void onResume()
            Method onResumeAdjust = AdjustC.getMethod("onResume");
            // Static call, so the receiver is null; the class and method are looked up again on
            // every call rather than cached.
            onResumeAdjust.invoke(null);

        } catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: AdjustHelper: Class not found");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void onPause(){
        SwsdkAPI.debugLog("AdjustHelper:onPause");
        // Same silent gate as onResume.
        if(!isInitSuccess)return;
        try {
            //class
            Class<?> AdjustC = Class.forName("com.adjust.sdk.Adjust");

            //public static void onPause()
            Method onPauseAdjust = AdjustC.getMethod("onPause");
            onPauseAdjust.invoke(null);

        } catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: AdjustHelper: Class not found");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void  trackEvent(String event_name){
        SwsdkAPI.debugLog("AdjustHelper:trackEvent:"+event_name);
        // Events sent before init are dropped, not queued; nothing replays them after a later
        // successful init.
        if(!isInitSuccess){
            SwsdkAPI.debugLog("Error:AdjustHelper is not init!!");
            SwsdkAPI.debugLog("Error:please log event after SWSDK init success callback!!");
            return;
        }
        try {
            //class
            Class<?> AdjustEventC = Class.forName("com.adjust.sdk.AdjustEvent");
            Class<?> AdjustC = Class.forName("com.adjust.sdk.Adjust");

            //public AdjustEvent(String eventToken)
            Constructor<?> AdjustEventCtor = AdjustEventC.getConstructor(String.class);
            // event_name becomes the AdjustEvent eventToken, so callers must pass the token;
            // trackEvent("abc123") tracks the event whose token is abc123.
            Object event = AdjustEventCtor.newInstance(event_name);

            //public static void trackEvent(AdjustEvent event)
            Method trackEvent = AdjustC.getMethod("trackEvent" , AdjustEventC);
            trackEvent.invoke(null, event);

        } catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: AdjustHelper: Class not found");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void  trackRevenueEvent(String event_name,double revenue, String currency){
        SwsdkAPI.debugLog("AdjustHelper:trackRevenueEvent:"+event_name+" "+revenue+" "+currency);
        if(!isInitSuccess){
            SwsdkAPI.debugLog("Error:AdjustHelper is not init!!");
            SwsdkAPI.debugLog("Error:please log event after SWSDK init success callback!!");
            return;
        }
        try {
            //class
            Class<?> AdjustEventC = Class.forName("com.adjust.sdk.AdjustEvent");
            Class<?> AdjustC = Class.forName("com.adjust.sdk.Adjust");

            //public AdjustEvent(String eventToken)
            Constructor<?> AdjustEventCtor = AdjustEventC.getConstructor(String.class);
            Object event = AdjustEventCtor.newInstance(event_name);

            //public void setRevenue(double revenue, String currency)
            Method setRevenue = AdjustEventC.getMethod("setRevenue" , new Class[]{double.class, String.class});
            // Revenue must be attached before trackEvent below hands the event over; for example
            // ("abc123", 0.99, "USD") records 0.99 USD on that event.
            setRevenue.invoke(event, revenue,currency);

            //public static void trackEvent(AdjustEvent event)
            Method trackEvent = AdjustC.getMethod("trackEvent" , AdjustEventC);
            trackEvent.invoke(null, event);

        } catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: AdjustHelper: Class not found");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
