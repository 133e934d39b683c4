/*
 * Wraps the AppsFlyer SDK through reflection so the app works with or without that library
 * present. appsflyerInit fetches the AppsFlyerLib singleton, initializes it with the dev key from
 * SwsdkAPI and no conversion listener, turns off IMEI and Android ID collection, sets debug
 * logging and starts tracking. isInitSuccess flips to true only after all of that returns. The
 * three named track methods each build a map of af_ keys and funnel into
 * trackCustomEventWithValue, which alone talks to the SDK, and every entry point checks the shared
 * flag first.
 */
package com.drasano.swsdkapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class AppsflyerHelper {
    /**
     * Only read inside appsflyerInit, so it must be set before that call to take effect.
     */
    public static boolean isForceLogging = false;  //强制开启日志
    /**
     * Only appsflyerInit assigns it, and only to true; every tracking method returns early while
     * it is false.
     */
    private static boolean isInitSuccess=false;

    public static void appsflyerInit(Activity activity){
        SwsdkAPI.debugLog("AppsflyerHelper:appsflyerInit");
        // A null dev key ends init before any reflection, leaving every tracking call disabled.
        if(SwsdkAPI.getAppsFlyerDevKey()==null){
            SwsdkAPI.debugLog("AppsflyerHelper:AppsFlyerDevKey is null! return");
            return;
        }
        try {
            //class
            Class<?> AppsFlyerLibC = Class.forName("com.appsflyer.AppsFlyerLib");
            Class<?> AppsFlyerConversionListenerC = Class.forName("com.appsflyer.AppsFlyerConversionListener");

            //Method AppsFlyerLib.getInstance()
            Method getInstanceAppsFlyer = AppsFlyerLibC.getMethod("getInstance");

            // getInstance is static, so invoke gets a null receiver; trackCustomEventWithValue
            // fetches the same singleton again.
            Object appsFlyerLibObj =  getInstanceAppsFlyer.invoke(null);

            //method init(String string, AppsFlyerConversionListener appsFlyerConversionListener, Context context)
            Method init = AppsFlyerLibC.getMethod("init", new Class[]{String.class, AppsFlyerConversionListenerC, Context.class});
            // Null goes in for the AppsFlyerConversionListener parameter, so no conversion
            // listener is registered here; the activity's application context is passed as the
            // Context.
            init.invoke(appsFlyerLibObj, SwsdkAPI.getAppsFlyerDevKey(), null , activity.getApplicationContext());

            //method setCollectIMEI(boolean setCollectIMEI)
            Method setCollectIMEI = AppsFlyerLibC.getMethod("setCollectIMEI", new Class[]{boolean.class});
            // Collection switches are set after init but before startTracking below, so they are
            // in place before tracking begins.
            setCollectIMEI.invoke(appsFlyerLibObj, false);

            //method setCollectAndroidID(boolean setCollectAndroidID)
            Method setCollectAndroidID = AppsFlyerLibC.getMethod("setCollectAndroidID", new Class[]{boolean.class});
            setCollectAndroidID.invoke(appsFlyerLibObj, false);

            //public void setDebugLog(boolean setDebugLog)
            Method setDebugLog = AppsFlyerLibC.getMethod("setDebugLog", new Class[]{boolean.class});
            // Debug logging follows isDebug or isForceLogging as they stand at this moment.
            setDebugLog.invoke(appsFlyerLibObj, SwsdkAPI.isDebug || isForceLogging);

            //public void startTracking(Application mApp)
            Method startTracking = AppsFlyerLibC.getMethod("startTracking", new Class[]{Application.class});
            // Called last so tracking starts with all the settings above; it takes the
            // Application, not the Activity.
            startTracking.invoke(appsFlyerLibObj, activity.getApplication());

            // Any failure before this leaves the flag false, even if init already ran inside the
            // SDK.
            isInitSuccess=true;

        } catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: AppsflyerHelper class not found");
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

    public static void trackTutorialCompletion(Context context) {
        SwsdkAPI.debugLog("AppsflyerHelper:trackTutorialCompletion");
        if(!isInitSuccess){
            SwsdkAPI.debugLog("Error:AppsflyerHelper is not init!!");
            SwsdkAPI.debugLog("Error:please log event after SWSDK init success callback!!");
            return;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // The only value sent with af_tutorial_completion is af_success=true.
        eventValue.put("af_success", true);

        trackCustomEventWithValue(context, "af_tutorial_completion", eventValue);
    }

    public static void trackLevelAchieved(Context context, int level) {
        SwsdkAPI.debugLog("AppsflyerHelper:trackLevelAchieved:"+level);
        if(!isInitSuccess){
            SwsdkAPI.debugLog("Error:AppsflyerHelper is not init!!");
            SwsdkAPI.debugLog("Error:please log event after SWSDK init success callback!!");
            return;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // level is boxed to an Integer and af_score is fixed at 0, so trackLevelAchieved(ctx, 5)
        // sends af_level_achieved with {af_level=5, af_score=0}.
        eventValue.put("af_level", level);
        eventValue.put("af_score", 0);
        trackCustomEventWithValue(context, "af_level_achieved", eventValue);
    }

    public static void trackIapPurchase(Context context, String productId,
                                        double unitPrice, String currency) {
        SwsdkAPI.debugLog("AppsflyerHelper:trackIapPurchase:"+productId+" "+unitPrice+" "+currency);
        if(!isInitSuccess){
            SwsdkAPI.debugLog("Error:AppsflyerHelper is not init!!");
            SwsdkAPI.debugLog("Error:please log event after SWSDK init success callback!!");
            return;
        }
        Map<String, Object> eventValue = new HashMap<String, Object>();
        // productId fills both af_content_type and af_content_id; (ctx, "gems_100", 4.99, "USD")
        // sends af_purchase with af_revenue=4.99, af_currency=USD and both content keys set to
        // gems_100.
        eventValue.put("af_revenue", unitPrice);
        eventValue.put("af_content_type", productId);
        eventValue.put("af_content_id", productId);
        eventValue.put("af_currency", currency);

        trackCustomEventWithValue(context, "af_purchase", eventValue);
    }

    public static void trackCustomEventWithValue(Context context, String event_name,
                                          Map<String,Object> event_value) {
        SwsdkAPI.debugLog("AppsflyerHelper:trackCustomEventWithValue:"+event_name+" "+event_value);
        // Checked again here because this method is public and callable directly, not only through
        // the wrappers above.
        if(!isInitSuccess){
            SwsdkAPI.debugLog("Error:AppsflyerHelper is not init!!");
            SwsdkAPI.debugLog("Error:please log event after SWSDK init success callback!!");
            return;
        }

        try {
            //class
            Class<?> AppsFlyerLibC = Class.forName("com.appsflyer.AppsFlyerLib");

            //Method AppsFlyerLib.getInstance()
            Method getInstanceAppsFlyer = AppsFlyerLibC.getMethod("getInstance");

            // Re-fetches the singleton on each call instead of keeping a reference from init.
            Object appsFlyerLibObj =  getInstanceAppsFlyer.invoke(null);

            //public void trackEvent(final Context context, final String eventName, Map<String, Object> eventValue)
            Method trackEvent = AppsFlyerLibC.getMethod("trackEvent", new Class[]{Context.class, String.class, Map.class});
            // The map is passed through as given; a null event_value reaches the SDK as null.
            trackEvent.invoke(appsFlyerLibObj, context , event_name , event_value);

        } catch (ClassNotFoundException e) {
            SwsdkAPI.debugLog("No Sdk detected: AppsflyerHelper class not found");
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
