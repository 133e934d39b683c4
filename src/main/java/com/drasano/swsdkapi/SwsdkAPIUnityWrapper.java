/*
 * Bridges the SDK to a Unity game: Unity calls the static methods, and SDK results go back as
 * UnitySendMessage calls on the GameObject named SwsdkAPI. sdk_initwithJson creates the single
 * wrapper instance, registers its BroadcastReceiver fields with SwNotificationCenter for each of
 * the twenty notification types, and then starts the SDK, so results the SDK posts reach those
 * receivers. Success receivers send an empty string, and fail receivers send a JSON object that
 * failJson builds from the intent's code and message extras. Calls that show SDK UI are posted to
 * the Android UI thread, while openUrl and the version getters run on the calling thread.
 */
package com.drasano.swsdkapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class SwsdkAPIUnityWrapper {
    /**
     * Created lazily by getInstance; the receivers below are instance fields, so they exist only
     * once this object has been built.
     */
    private static SwsdkAPIUnityWrapper s_instance;
    /**
     * Unity routes each UnitySendMessage call to the GameObject with this name in the loaded scene
     * and calls the method named by the second argument, passing the third argument as a string.
     */
    private final String gameObjectName = "SwsdkAPI";

    /**
     * Returns the same instance on every later call; sdk_initwithJson relies on this to have
     * s_instance set before it calls registerCallback.
     */
    public static SwsdkAPIUnityWrapper getInstance() {

            if (s_instance == null) {
                s_instance = new SwsdkAPIUnityWrapper();
            }
        return s_instance;
    }

    //////[Basic]//////
    public static void setDebug(boolean isDebug) {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:setDebug");
        SwsdkAPI.isDebug = isDebug;
    }

    public static void sdk_initwithJson(String SDKConfigJsonString){
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:sdk_initwithJson");
        // Makes sure s_instance exists, since the next line dereferences it.
        getInstance();
        // Receivers must be registered before init starts: LocalBroadcastManager resolves
        // receivers when sendBroadcast is called, so an SdkInitSuccess or SdkInitFail posted
        // during init would otherwise reach no one.
        s_instance.registerCallback();
        // The current Unity activity serves as the context, and the config JSON string is passed
        // through unchanged.
        SwsdkAPI.sdk_initWithJson(UnityPlayer.currentActivity,SDKConfigJsonString);
        // Reports the Unity activity as resumed to the SDK instance right after init, using the
        // same activity that init received.
        SwsdkAPI.getInstance().onActivityResumed(UnityPlayer.currentActivity);

    }

    /**
     * The fail payload for Unity: the code as a JSON number when it is one, else as a string (such
     * as "other error" from a failed connection), and the message as a JSON string.
     */
    private static String failJson(Intent intent) {
        // Worked example: code "-12" matches the regex and is written bare, giving
        // {"code":-12,...}; "1.5" or "other error" fails the regex and is quoted. String.matches
        // must match the whole string, so "12a" is quoted as well.
        String code = intent.getExtras().getString("code");
        // JSONObject.quote wraps the message in double quotes and escapes quotes, backslashes and
        // control characters, so a message that contains a quote still yields valid JSON for the
        // Unity side.
        return "{ \"code\":" + (code.matches("-?\\d+") ? code : JSONObject.quote(code))
                + ",\"message\":" + JSONObject.quote(intent.getExtras().getString("message")) + "}";
    }

    /**
     * Each receiver is built when the wrapper is constructed and reads gameObjectName from the
     * enclosing instance. The Unity method name is the field name without the on prefix and with a
     * lowercase first letter, so a rename on either side must keep the two in step.
     */
    private BroadcastReceiver onSdkInitSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onSdkInitSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"sdkInitSuccess", "");

        }
    };

    /**
     * Every fail receiver forwards failJson(intent), so each fail notification must carry string
     * extras named code and message for Unity to receive a payload.
     */
    private BroadcastReceiver onSdkInitFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onSdkInitFail");
            // getExtras() is null if the notification was posted with no data, which throws in
            // failJson.
            UnityPlayer.UnitySendMessage(gameObjectName,"sdkInitFail", failJson(intent));
        }
    };

    /**
     * Success receivers ignore the intent's extras entirely, so Unity learns only that the step
     * finished.
     */
    private BroadcastReceiver onLoginInitSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginInitSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"loginInitSuccess", "");

        }
    };

    /**
     * Delivers the same code and message JSON shape as every other fail callback, so one Unity
     * handler format can parse all of them.
     */
    private BroadcastReceiver onLoginInitFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginInitFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"loginInitFail", failJson(intent));
        }
    };

    /**
     * Any user data posted as extras with LoginGetUserSuccess is not forwarded; Unity gets an
     * empty string.
     */
    private BroadcastReceiver onLoginGetUserSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginGetUserSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"loginGetUserSuccess", "");

        }
    };

    private BroadcastReceiver onLoginGetUserFail = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginGetUserFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"loginGetUserFail", failJson(intent));
        }
    };

    /**
     * Like the other success receivers, this sends an empty payload regardless of what the SDK put
     * in the intent.
     */
    private BroadcastReceiver onLoginNewUserSuccess  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginNewUserSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"loginNewUserSuccess", "");

        }
    };

    private BroadcastReceiver onLoginNewUserFail  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginNewUserFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"loginNewUserFail", failJson(intent));
        }
    };

    /**
     * Sends an empty payload; restored user details, if any were posted as extras, stay on the
     * Java side.
     */
    private BroadcastReceiver onLoginRestoreUserSuccess  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginRestoreUserSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"loginRestoreUserSuccess", "");

        }
    };

    private BroadcastReceiver onLoginRestoreUserFail  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLoginRestoreUserFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"loginRestoreUserFail", failJson(intent));
        }
    };

    /**
     * The Ftue, TutorialComplete, Level, IapPurchase and ViPurchase receivers below follow the
     * same pairing: an empty payload on success and failJson on failure.
     */
    private BroadcastReceiver onLogFtueSuccess  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogFtueSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"logFtueSuccess", "");

        }
    };

    private BroadcastReceiver onLogFtueFail  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogFtueFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"logFtueFail", failJson(intent));
        }
    };

    private BroadcastReceiver onLogTutorialCompleteSuccess  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogTutorialCompleteSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"logTutorialCompleteSuccess", "");

        }
    };

    private BroadcastReceiver onLogTutorialCompleteFail  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogTutorialCompleteFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"logTutorialCompleteFail", failJson(intent));
        }
    };

    private BroadcastReceiver onLogLevelSuccess  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogLevelSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"logLevelSuccess", "");

        }
    };

    private BroadcastReceiver onLogLevelFail  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogLevelFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"logLevelFail", failJson(intent));
        }
    };

    /**
     * Unity receives no purchase details here, only the fact that logging the purchase succeeded.
     */
    private BroadcastReceiver onLogIapPurchaseSuccess  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogIapPurchaseSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"logIapPurchaseSuccess", "");

        }
    };

    private BroadcastReceiver onLogIapPurchaseFail  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogIapPurchaseFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"logIapPurchaseFail", failJson(intent));
        }
    };

    private BroadcastReceiver onLogViPurchaseSuccess  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogViPurchaseSuccess");
            UnityPlayer.UnitySendMessage(gameObjectName,"logViPurchaseSuccess", "");

        }
    };

    /**
     * Uses the same failJson payload, so a failed connection can arrive as a quoted code string
     * and not a number.
     */
    private BroadcastReceiver onLogViPurchaseFail  = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:onLogViPurchaseFail");
            UnityPlayer.UnitySendMessage(gameObjectName,"logViPurchaseFail", failJson(intent));
        }
    };

    ////[End Basic]//////

    public void registerCallback(){
        // Uses the application context; LocalBroadcastManager.getInstance keeps one manager per
        // process, so postNotification calls made with any context reach these receivers.
        // UnityPlayer.currentActivity must already be set when this runs.
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:registerCallback");
        // Each receiver is registered for exactly one action, so the order of these calls does not
        // affect delivery.
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.SdkInitSuccess,onSdkInitSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.SdkInitFail,onSdkInitFail);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginInitSuccess,onLoginInitSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginInitFail,onLoginInitFail);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginGetUserSuccess,onLoginGetUserSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginGetUserFail,onLoginGetUserFail);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginNewUserSuccess,onLoginNewUserSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginNewUserFail,onLoginNewUserFail);

        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginRestoreUserSuccess,onLoginRestoreUserSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LoginRestoreUserFail,onLoginRestoreUserFail);

        // This block registers the Vi, Iap, Ftue, TutorialComplete and Level pairs in a different
        // order from the fields, which has no effect, since each filter matches a single action.
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogViPurchaseFail,onLogViPurchaseFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogViPurchaseSuccess,onLogViPurchaseSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogIapPurchaseSuccess,onLogIapPurchaseSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogIapPurchaseFail,onLogIapPurchaseFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogFtueFail,onLogFtueFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogFtueSuccess,onLogFtueSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogTutorialCompleteFail,onLogTutorialCompleteFail);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogTutorialCompleteSuccess,onLogTutorialCompleteSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogLevelSuccess,onLogLevelSuccess);
        SwNotificationCenter.addObserver(UnityPlayer.currentActivity.getApplicationContext(), SwNotificationCenter.NotificationType.LogLevelFail,onLogLevelFail);
    }

    public static void showFaq() {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:showFaq");
        // Calls from Unity arrive on Unity's own thread, not the Android UI thread, so SDK UI work
        // is posted with runOnUiThread and showFaq returns before the FAQ appears.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SwsdkAPI.showFaq();
            }
        });
    }

    /**
     * json is captured by the Runnable, so it must stay effectively final.
     */
    public static void showContactUs(String json) {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:showContactUs");
        // Returns at once; the JSON reaches SwsdkAPI.showContactUs later on the UI thread, so
        // nothing is reported back to the caller.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SwsdkAPI.showContactUs(json);
            }
        });
    }

    public static void copyRestoreCodeToClipBoard() {
        SwsdkAPI.debugLog("SwsdkAPIUnityWrapper:copyRestoreCodeToClipBoard");
        // Posted to the UI thread like showFaq, so this method gives Unity no signal about whether
        // the copy happened.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SwsdkAPI.copyRestoreCodeToClipBoard();
            }
        });
    }

    /**
     * Returns true once startActivity returns without throwing, which only means some activity
     * accepted the VIEW intent; any exception, such as ActivityNotFoundException when nothing
     * handles the URI's scheme, is caught and gives false.
     */
    public static boolean openUrl(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Runs on the caller's thread, unlike the UI methods above, and uses the Unity
            // activity as the launching context.
            UnityPlayer.currentActivity.startActivity(intent);
            return true;
        } catch (Exception exc) {
            return false;
        }
    }

    public static String getVersionName() {
        // Stays null when the package lookup throws, so Unity receives null and not a name.
        String versionName = null;
        try {
            // Flags of 0 request only the basic PackageInfo, which already contains versionName
            // and versionCode.
            versionName = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode() {
        // -1 marks a failed lookup, returned when NameNotFoundException is caught below.
        int versionCode = -1;
        try {
            // Repeats the same package lookup as getVersionName and reads the int versionCode
            // field from it.
            versionCode = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

}
