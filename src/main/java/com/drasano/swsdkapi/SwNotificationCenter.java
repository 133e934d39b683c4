/*
 * Delivers SDK events to listeners inside the app process through LocalBroadcastManager, using the
 * name() of each NotificationType constant as the Intent action. Observers register a
 * BroadcastReceiver for one type, and postNotification sends an Intent with that action and the
 * data map copied into string extras, so a receiver reads values by key from the intent's extras.
 */
package com.drasano.swsdkapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class SwNotificationCenter {

    /**
     * Renaming a constant changes the action string, so the poster and the observer must both use
     * the same constant.
     */
    public enum NotificationType {
        SdkInitSuccess, SdkInitFail,
        LoginInitSuccess, LoginInitFail,
        LoginGetUserSuccess,LoginGetUserFail,
        LoginNewUserSuccess,LoginNewUserFail,
        LoginRestoreUserSuccess,LoginRestoreUserFail,
        LogTutorialCompleteSuccess,LogTutorialCompleteFail,
        LogLevelSuccess, LogLevelFail,
        LogIapPurchaseSuccess, LogIapPurchaseFail,
        LogViPurchaseSuccess, LogViPurchaseFail,
        LogFtueSuccess, LogFtueFail,
    }

    public static void addObserver(Context context,NotificationType type, BroadcastReceiver callback) {
        LocalBroadcastManager.getInstance(context).registerReceiver(callback,
                new IntentFilter(type.name()));
    }

    public static void removeObserver(Context context,BroadcastReceiver callback) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(callback);
    }

    public static void postNotification(Context context,NotificationType type,HashMap<String,String> dataDict) {
        SwsdkAPI.debugLog("APICallback:on" + type.name());
        Intent intent = new Intent(type.name());
        // With a null dataDict the intent carries no extras, so getExtras() on the receiving side
        // returns null.
        if (dataDict != null)
        {
            for (Map.Entry<String, String> entry : dataDict.entrySet())
            {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }

        // Only receivers registered at this moment match; they are called later on the main
        // thread, not inside this call.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
