// Stand-in for the AppsFlyer SDK, an ad attribution service reached only by reflection
// (AppsflyerHelper): it prints its settings and each event it is given.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        System.out.println("AppsFlyer init " + devKey);
        return this;
    }

    public void setCollectIMEI(boolean collect) {
        System.out.println("AppsFlyer collect IMEI " + collect);
    }

    public void setCollectAndroidID(boolean collect) {
        System.out.println("AppsFlyer collect Android ID " + collect);
    }

    public void setDebugLog(boolean debug) {
        System.out.println("AppsFlyer debug log " + debug);
    }

    public void startTracking(Application application) {
        System.out.println("AppsFlyer tracking " + application.getPackageName());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        System.out.println("AppsFlyer event " + eventName + " " + eventValues);
    }
}
