/*
 * Acts as the single entry point a game calls for startup, login, event logging and support
 * screens, with every public static method forwarding to one lazily created instance that holds
 * the shared state. Startup reads a JSON config and a save file and starts the helper classes. A
 * background task then waits until util reports that the advertising id lookup is complete, and
 * only after that do the login and internal logging methods act. A successful "init" login reply
 * stores the track id, which every REST logging path and the heartbeat also require, so the call
 * order is sdk_init, then loginInit, then the logging calls. Replies arrive through the login,
 * REST and heartbeat callbacks and become SwNotificationCenter success or failure notifications,
 * while the main activity's resume and pause start and stop the heartbeat.
 */
package com.drasano.swsdkapi;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the three callback interfaces so it can pass itself to CallLoginAPI, CallRestAPI and
 * HeartBeatTask, and the activity lifecycle interface so that sdk_init can register it with the
 * Application.
 */
public class SwsdkAPI implements CallLoginAPI.loginAPICallBack, CallRestAPI.restAPICallBack, HeartBeatTask.HeartBeatCallBack
        , Application.ActivityLifecycleCallbacks{

    /**
     * Each of these five strings has three roles: it is a levelType accepted by logLevel, a key of
     * levelDurationDict and of the save file, and the "typ" value sent with each level event, so
     * all three uses must stay in step.
     */
    public static final String SWLevelUser = "level_user";
    public static final String SWLevelMap = "level_map";
    public static final String SWLevelPvp = "level_pvp";
    public static final String SWLevelGuild = "level_guild";
    public static final String SWLevelKingdom = "level_kingdom";

    //variable declaration
    private String sdkVersion = "2.0.12";
    /**
     * Created on first use by getInstance and assigned nowhere else, so every static method reads
     * and writes the same fields.
     */
    private static SwsdkAPI s_instance;
    /**
     * Set by sdk_init or setActivity; the lifecycle callbacks compare against it so that only this
     * activity's resume and pause drive the heartbeat, and the support screens open on it.
     */
    private Activity appMainActivity;       //main activity of the app
    private String swAppKey;
    private String swIOSAppId;
    private String iosAppId;
    private String swAndroidAppId;     //SW's app id

    private String appsFlyerDevKey;
    private String helpshiftAppKey;
    private String helpshiftDomainName;
    private String helpshiftAndroidAppId;

    private String adjustAppToken;
    private String adjustAppSercetId;
    private String adjustAppSercetInfo1;
    private String adjustAppSercetInfo2;
    private String adjustAppSercetInfo3;
    private String adjustAppSercetInfo4;

    /**
     * accessToken starts from the save file's "token" and is replaced by every successful login
     * reply; trackID stays null until a login reply arrives, and userID and restoreCode stay null
     * until a getuser, newuser or restoreuser reply.
     */
    private String accessToken;
    private String trackID;
    private String userID;
    private String restoreCode;
    /**
     * Maps each level type to the time, treated as milliseconds since the epoch, from which the
     * next level event's duration is measured; it is loaded from the save file at startup and
     * rewritten each time a level is sent.
     */
    private Map<String, Long> levelDurationDict;

    /**
     * Becomes true only when an "init" login reply is parsed; REST logging, access logging and the
     * heartbeat all return early while it is false, and sdk_init resets it.
     */
    private boolean isTrackIdRetrieved = false;
    /**
     * Set on the main thread when the startup wait ends; the login calls, the internal logging
     * methods and the clipboard copy do nothing until then.
     */
    private boolean isSDKInitCompleted = false;
    /**
     * Turned on by a "forceLogging" key in the save file or a "forceLogging" asset; it makes
     * debugLog print even when isDebug is false, and the same flag is also set on AdjustHelper and
     * AppsflyerHelper.
     */
    private boolean isForceLogging = false;

    /**
     * The running heartbeat task, or null while paused or before login init; only startHeartBeat
     * and stopHeartBeat replace it.
     */
    private HeartBeatTask heartBeatTask;
    private Context appContext;

    /**
     * Holds the generated id, reads and writes the save file, and builds the base parameter maps
     * that every login and REST request starts from.
     */
    private GeneralUtil util = new GeneralUtil();

    //for debugging
    public static boolean isDebug = false;

    /**
     * debugLog appends the SDK version to this prefix to form the log tag.
     */
    private static String logTAG = "SwsdkAPI v";
    /**
     * Sent as the "int" field of each heartbeat request; it is public and static, so any caller
     * can change it at runtime.
     */
    public static int HEARTBEAT_INTERVAL = 120;

    //error codes
    private static final String SWSDK_ERROR_CODE_SDK_INIT_FAIL = "-1";
    /**
     * These values go into the "code" entry of failure maps: "-1" when startup throws and "1000"
     * when a reply cannot be parsed; codes the server sends are passed on as text.
     */
    private static final String SWSDK_ERROR_CODE_SDK_NOT_INIT = "-2";
    private static final String SWSDK_ERROR_CODE_LOGIN_NOT_INIT = "-3";
    private static final String SWSDK_ERROR_CODE_SERVER_ERR = "1000";

    /**
     * All public statics route through here, so config and login getters called before sdk_init
     * return null rather than failing.
     */
    public static SwsdkAPI getInstance() {
        if (s_instance == null) {
            s_instance = new SwsdkAPI();
        }
        return s_instance;
    }

    /**
     * Private so that getInstance is the only way to create the object.
     */
    private SwsdkAPI() {

    }

    /**
     * Prints only when isDebug is set or force logging was turned on at startup.
     */
    public static void debugLog(String message) {
        if (isDebug || getInstance().isForceLogging)
            largeLog(logTAG + getSdkVersion(), message);
    }

    /**
     * Logs the text in 4000-character pieces in order, recursing on the rest; a 9000-character
     * message, for example, is logged as pieces of 4000, 4000 and 1000.
     */
    private static void largeLog(String tag, String content) {
        if (content.length() > 4000) {
            Log.d(tag, content.substring(0, 4000));
            largeLog(tag, content.substring(4000));
        } else {
            Log.d(tag, content);
        }
    }

    /**
     * Call sdk_init before any other product functions are called.
     *
     * @param activity
     */
    public static void sdk_init(Activity activity) {
        // No JSON is passed, so the config is read from the app's assets.
        getInstance().internal_sdk_init(activity);
    }

    /**
     * Call sdk_init before any other product functions are called.
     * Call this function to pass the config as a json string
     *
     * @param activity
     */
    public static void sdk_initWithJson(Activity activity, String jsonConfig) {
        // A null or empty jsonConfig falls back to the asset config, exactly as sdk_init does.
        getInstance().internal_sdk_init(activity, jsonConfig);
    }

    /**
     * Call loginInit to retrieve access token or track id
     */
    public static void loginInit() {
        // Ends with LoginInitSuccess or LoginInitFail; on success it also unlocks the REST logging
        // calls, sends the access event and starts the heartbeat.
        getInstance().internal_loginInit();
    }

    /**
     * Call loginGetUser to obtain user id with restore code
     */
    public static void loginGetUser() {
        // Sends the stored access token; a successful reply fills userID and restoreCode as well
        // as the track id and token.
        getInstance().internal_loginGetUser();
    }

    public static void loginNewUser() {
        // Unlike the other login calls, this one sends only the general parameters, without the
        // stored access token.
        getInstance().internal_loginNewUser();
    }

    /**
     * Call loginRestoreUser to restore user
     *
     * @param code
     */
    public static void loginRestoreUser(String code) {
        // The code is added to the general login parameters under "code"; a successful reply
        // replaces the track id, token, user id and restore code.
        getInstance().internal_loginRestoreUser(code);
    }

    /**
     * Call logFtue to record ftue behaviour
     *
     * @param step
     */
    public static void logFtue(int step) {
        // Needs both sdk_init and loginInit to have completed; otherwise it only logs an error.
        getInstance().internal_logFtue(step);
    }

    /**
     * Call logIapPurchase to complete purchase step with iap receipt
     *
     * @param productId
     * @param value
     * @param iapReceipt
     */
    public static void logIapPurchase(String productId, double value, String iapReceipt, String currency) {
        // Goes to AppsflyerHelper and to the "purchase" REST endpoint; a currency other than "usd"
        // in any letter case only logs a warning.
        getInstance().internal_logIapPurchase(productId, value, iapReceipt, currency);
    }

    /**
     * Call logViPurchase to complete purchase step with items purchased by user's virtual items
     *
     * @param productId
     * @param value
     * @param currency
     * @param qty
     * @param tag
     */
    public static void logViPurchase(String productId, double value, String currency, int qty, String tag) {
        // Goes only to the "vi" REST endpoint, not to AppsflyerHelper.
        getInstance().internal_logViPurchase(productId, value, currency, qty, tag);
    }

    /**
     * This is legacy method. Please use the following method with level type as following
     *
     * @param level player levels
     */
    public static void logLevel(int level) {
        // Recorded as a user level, the same as logLevel(level, SWLevelUser).
        getInstance().internal_logLevel(level, SWLevelUser);
    }

    /**
     * Call logLevel to record players character level achieved info
     * Use either one of the following value for levelType:
     * SWLevelGuild, SWLevelKingdom, SWLevelMap, SWLevelPvp, SWLevelUser
     *
     * @param level     players level
     * @param levelType one of the 5 levelTypes
     */
    public static void logLevel(int level, String levelType) {
        // The duration sent is the time, in whole seconds, since the previous level of the same
        // type or since the stored start time.
        getInstance().internal_logLevel(level, levelType);
    }

    /**
     * Call logTutorialComplete to record completion of tutorial
     */
    public static void logTutorialComplete() {
        // Records completion with AppsflyerHelper and sends "tc" set to "c" to the "tutorial"
        // endpoint.
        getInstance().internal_logTutorialComplete();
    }

    /**
     * Call this event to track when patching of resource starts
     */
    public static void logPatchingStart(){
        debugLog("logPatchingStart");
        // The four patch and unzip methods send fixed event names with no values through the
        // custom event path, which needs sdk_init but not loginInit.
        getInstance().internal_logCustomEvent("0060_6w_patch_start", null);
    }

    /**
     * Call this event to track when patching of resources ends
     */
    public static void logPatchingEnd(){
        debugLog("logPatchingEnd");
        getInstance().internal_logCustomEvent("0100_6w_patch_complete", null);
    }

    /**
     * Call this event to track when resource unzip starts
     * This event is optional and needed when your game unzip is needed
     */
    public static void logResourceUnzipStart(){
        debugLog("logResourceUnzipStart");
        getInstance().internal_logCustomEvent("0110_6w_unzip_start", null);
    }

    /**
     * Call this event to track when resource unzip ends
     * This event is optional and needed when your game unzip is needed
     */
    public static void logResourceUnzipEnd(){
        debugLog("logResourceUnzipEnd");
        getInstance().internal_logCustomEvent("0120_6w_unzip_complete", null);
    }


    /**
     * Call logCustomEvent to route event to appsflyer
     *
     * @param customEventName  the custom event name
     * @param customEventValue the json format string containing the custom event values
     */
    public static void logCustomEvent(String customEventName, String customEventValue) {
        getInstance().internal_logCustomEvent(customEventName, customEventValue);
    }

    /**
     * Call showFaq to show helpshift faq ui to players
     */
    public static void showFaq() {
        // Has no init check; the activity is whatever sdk_init or setActivity last stored, so
        // calling this first passes null.
        HelpshiftHelper.showFaq(getInstance().appMainActivity);
    }

    /**
     * Overload of showContactUs taking a json string as parameter
     *
     * @param json json string of helpshift AuthToken params
     */
    public static void showContactUs(String json) {
        // The JSON is turned into a map by util.jsonObjectToMap and handed to the map overload.
        try {
            JSONObject jsonObject = new JSONObject(json);
            Map<String, Object> map = getInstance().util.jsonObjectToMap(jsonObject);
            showContactUs(map);
        } catch (JSONException e) {
            e.printStackTrace();
            // The contact screen is still shown, with the SDK's own ids as its metadata.
            showContactUs(new HashMap<String, Object>());
        }
    }

    /**
     * Call showContactUs with a map containing authtoken, un and uid info in order to
     * provide appropriate support to player
     *
     * @param authInfoMap map containing un and uid field extracted from helpshift AuthToken field
     */
    public static void showContactUs(Map<String, Object> authInfoMap) {
        // Like showFaq, this does not check that init completed.
        HelpshiftHelper.showContactUs(getInstance().appMainActivity, authInfoMap);
    }

    /**
     * @param adjustEventToken adjust event token string
     */
    public static void logAdjustEvent(String adjustEventToken) {
        // This and logAdjustRevenueEvent forward straight to AdjustHelper with no init or login
        // check.
        AdjustHelper.trackEvent(adjustEventToken);
    }

    /**
     * @param adjustEventToken adjust event token string
     * @param revenueValue adjust revenue value
     * @param currency adjust currency string
     */
    public static void logAdjustRevenueEvent(String adjustEventToken, double revenueValue, String currency) {
        AdjustHelper.trackRevenueEvent(adjustEventToken,revenueValue,currency);
    }

    public static String getSdkVersion() {
        return getInstance().sdkVersion;
    }

    /**
     * These getters read fields filled by loadSdkConfig or by login replies, so they return null
     * until those have run, and optional config values stay null when their key is absent.
     */
    public static String getSwAppKey() {
        return getInstance().swAppKey;
    }

    public static String getSwIOSAppId() {
        return getInstance().swIOSAppId;
    }

    public static String getSwAndroidAppId() {
        return getInstance().swAndroidAppId;
    }

    public static String getIosAppId() {
        return getInstance().iosAppId;
    }

    public static String getAccessToken() {
        return getInstance().accessToken;
    }

    public static String getUserID() {
        return getInstance().userID;
    }

    public static String getRestoreCode() {
        return getInstance().restoreCode;
    }

    public static String getTrackId() {
        return getInstance().trackID;
    }

    /**
     * util was given the save file's "genId" during init, and this returns its current id.
     */
    public static String getGenId() {
        return getInstance().util.getGenID();
    }

    public static String getAppsFlyerDevKey() {
        return getInstance().appsFlyerDevKey;
    }

    public static String getHelpshiftAppKey() {
        return getInstance().helpshiftAppKey;
    }

    public static String getHelpshiftAndroidAppId() {
        return getInstance().helpshiftAndroidAppId;
    }

    public static String getHelpshiftDomainName() {
        return getInstance().helpshiftDomainName;
    }

    public static String getAdjustAppToken() {
        return getInstance().adjustAppToken;
    }

    public static String getAdjustAppSercetId() {
        return getInstance().adjustAppSercetId;
    }

    public static String getAdjustAppSercetInfo1() {
        return getInstance().adjustAppSercetInfo1;
    }

    public static String getAdjustAppSercetInfo2() {
        return getInstance().adjustAppSercetInfo2;
    }

    public static String getAdjustAppSercetInfo3() {
        return getInstance().adjustAppSercetInfo3;
    }

    public static String getAdjustAppSercetInfo4() {
        return getInstance().adjustAppSercetInfo4;
    }

    /**
     * Copy current restore code to ClipBoard
     */
    public static void copyRestoreCodeToClipBoard() {

        // Returns silently before init completes, when there is no context, or before any getuser,
        // newuser or restoreuser reply has set a restore code.
        if (!getInstance().isSDKInitCompleted) {
            return;
        }

        if (s_instance.appContext == null || s_instance.restoreCode == null) {
            return;
        }
        getInstance().util.copyToClipBoard(s_instance.appContext, s_instance.restoreCode);

    }

    //set the activity of underlying android application
    public static void setActivity(Activity activity) {
        // Replaces the activity used for lifecycle matching and support screens without
        // registering lifecycle callbacks again; activity must not be null, since its application
        // context is read at once.
        getInstance().appMainActivity = activity;
        getInstance().appContext = activity.getApplicationContext();
    }

    /**
     * set player's serverID and game id.
     * @param serverID The server ID of the current server of specific Player
     * @param gameId The gameId assigned in order to identify the role ID within specific server and game ID
     */
    public static void setPlayerServerIDGameID(String serverID, String gameId) {
        getInstance().util.setPlayerServerIDGameID(serverID, gameId);
    }

    //init method via activity
    private void internal_sdk_init(Activity activity) {
        internal_sdk_init(activity, null);
    }

    /**
     * Does the startup work in order: lifecycle registration, config, save file, force logging
     * flags, helper start-up, then the background wait that completes init.
     */
    private void internal_sdk_init(Activity activity, String jsonConfig) {
        debugLog("sdk_init");

        // Registers for lifecycle events of every activity in the app; the callbacks then filter
        // on appMainActivity.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        appContext = activity.getApplicationContext();
        appMainActivity = activity;
        // Clears any earlier login so REST logging stays blocked until a new init reply arrives.
        isTrackIdRetrieved = false;
        // Rebuilt empty, then filled from the save file below.
        levelDurationDict = new LinkedHashMap<String, Long>();

        try {
            // A non-empty jsonConfig string takes priority; otherwise the config asset is read.
            if (jsonConfig != null && jsonConfig.length() != 0) {
                loadSdkConfig(jsonConfig);
            } else {
                loadSdkConfig(GeneralUtil.loadJSONFromAsset(appContext));
            }

            // getString and getLong below throw when a key is missing, which lands in the catch
            // and fails the whole init, so the save file must hold "token", "genId" and all five
            // level keys.
            JSONObject saveObj = util.loadSdkSaveFile(appContext);

            accessToken = saveObj.getString("token");
            util.init(saveObj.getString("genId"), appContext);

            levelDurationDict.put(SWLevelUser, saveObj.getLong(SWLevelUser));
            levelDurationDict.put(SWLevelMap, saveObj.getLong(SWLevelMap));
            levelDurationDict.put(SWLevelPvp, saveObj.getLong(SWLevelPvp));
            levelDurationDict.put(SWLevelGuild, saveObj.getLong(SWLevelGuild));
            levelDurationDict.put(SWLevelKingdom, saveObj.getLong(SWLevelKingdom));

            // The key only has to be present, whatever its value; the asset check below sets the
            // same flags, so either source is enough.
            if (saveObj.has("forceLogging")) {
                isForceLogging = true;
                AdjustHelper.isForceLogging = true;
                AppsflyerHelper.isForceLogging = true;
                debugLog("forceLogging enabled");
                isDebug = true;
            }

            if (util.isAssetExists(appContext, "forceLogging")) {
                isForceLogging = true;
                AdjustHelper.isForceLogging = true;
                AppsflyerHelper.isForceLogging = true;
                debugLog("forceLogging enabled");
                isDebug = true;
            }

        } catch (Exception e) {
            // Any failure while loading the config or save file posts SdkInitFail with code "-1"
            // and the exception message, then returns before the helpers start, so
            // isSDKInitCompleted stays false and every gated call keeps returning early.
            e.printStackTrace();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("code", SWSDK_ERROR_CODE_SDK_INIT_FAIL);
            map.put("message", e.getMessage());
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.SdkInitFail, map);
            return;
        }

        // Reached only when the config and save file loaded without an exception.
        AppsflyerHelper.appsflyerInit(activity);
        HelpshiftHelper.helpshift_init(activity);
        AdjustHelper.adjust_init(appContext);

        // The wait runs off the main thread, so sdk_init returns at once; the caller learns of
        // completion from the SdkInitSuccess notification, not from the return.
        new AsyncTask<String, String, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected String doInBackground(String... params) {

                //Block until advertising id retrieval is completed
                try {
                    // Polls every 500 ms, and being a do-while it always sleeps at least once, so
                    // init takes at least half a second even when the id is already available; an
                    // interrupted sleep is caught and init completes without waiting further.
                    do {
                        Thread.sleep(500);
                    } while (!util.getAdidCompleted());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return "";
            }

            @Override
            protected void onPostExecute(String s) {

                // onPostExecute runs on the main thread, so the flag and the success notification
                // are set there; from here on, login and logging calls are accepted.
                isSDKInitCompleted = true;
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.SdkInitSuccess, null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //heartbeat
    private void startHeartBeat() {
        // A resume before login init therefore starts nothing; onLoginAPICompleted calls this
        // again once the track id arrives.
        if (!isTrackIdRetrieved) {
            return;
        }
        // A new task is made only when none exists or the current one has stopped, so repeated
        // resumes never run two heartbeats; stopHeartBeat first clears the stopped one.
        if (heartBeatTask == null || heartBeatTask.isStop()) {
            stopHeartBeat();
            heartBeatTask = new HeartBeatTask(this);
            heartBeatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Does nothing when there is no task; otherwise stops it and drops the reference so
     * startHeartBeat builds a new one.
     */
    private void stopHeartBeat() {
        if (heartBeatTask != null) {
            heartBeatTask.stopTask();
            heartBeatTask = null;
        }
    }

    //login api call
    private void internal_loginInit() {
        debugLog("loginInit");
        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }
        // Sends the stored token, from the save file or the last login reply, with the general
        // parameters; onLoginAPICompleted handles the reply under the name "init".
        CallLoginAPI.callLoginAPI("init", this, swAppKey, getLoginAPIParams());
    }

    private void internal_loginGetUser() {
        debugLog("loginGetUser");
        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }
        CallLoginAPI.callLoginAPI("getuser", this, swAppKey, getLoginAPIParams());
    }

    private void internal_loginNewUser() {
        debugLog("loginNewUser");
        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }
        // No token is added here, unlike init, getuser and restoreuser.
        CallLoginAPI.callLoginAPI("newuser", this, swAppKey, util.getGeneralLoginApiParam());
    }

    private void internal_loginRestoreUser(String restoreCode) {
        debugLog("loginRestoreUser:" + restoreCode);
        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }
        CallLoginAPI.callLoginAPI("restoreuser", this, swAppKey, getLoginRestoreParams(restoreCode));
    }

    //rest api call
    private void internal_logAccess() {
        // Called automatically right after a successful init reply; neither its success nor its
        // failure posts a notification.
        debugLog("logAccess");
        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }

        if (!isTrackIdRetrieved) {
            debugLog("ERROR:LoginInit Incompleted!!, please do loginInit first");
            return;
        }

        CallRestAPI.callRestAPI("access", this, util.getRestApiParam(swAndroidAppId, trackID));
    }

    private void internal_logTutorialComplete() {
        debugLog("logTutorialComplete");

        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }

        if (!isTrackIdRetrieved) {
            debugLog("ERROR:LoginInit Incompleted!!, please do loginInit first");
            return;
        }

        // AppsflyerHelper is called before the REST request, so it records the completion even
        // when the request later fails.
        AppsflyerHelper.trackTutorialCompletion(appContext);

        Map<String, String> restParamMap = util.getRestApiParam(swAndroidAppId, trackID);
        restParamMap.put("tc", "c");

        CallRestAPI.callRestAPI("tutorial", this, restParamMap);

    }

    private void internal_logIapPurchase(String productId, double value, String iapReceipt, String currency) {
        debugLog("logIapPurchase:productId:" + productId + " value:" + value + " currency:" + currency + " receipt:" + iapReceipt);

        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }

        if (!isTrackIdRetrieved) {
            debugLog("ERROR:LoginInit Incompleted!!, please do loginInit first");
            return;
        }

        // The comparison ignores case, so "USD" and "usd" both pass; the purchase is sent either
        // way.
        if (!currency.toLowerCase().equals("usd")) {
            debugLog("logIapPurchase:warning, currency is not usd, it is advised always use \"USD\" in currency and value");
        }

        //appsflyer, purchase
        AppsflyerHelper.trackIapPurchase(appContext, productId, value, currency);

        //rest api, purchase
        Map<String, String> restParamMap = util.getRestApiParam(swAndroidAppId, trackID);
        restParamMap.put("item", productId);
        // IAP value is sent rounded to two decimals with a decimal point whatever the device's
        // locale, for example 4.999 becomes "5.00". The VI purchase path sends the plain double
        // text instead.
        restParamMap.put("val", String.format(Locale.US, "%.2f", value));
        restParamMap.put("receipt", iapReceipt);
        restParamMap.put("currency", currency);

        CallRestAPI.callRestAPI("purchase", this, restParamMap);
    }

    private void internal_logViPurchase(String productId, double value, String currency, int qty, String tag) {
        debugLog("logViPurchase:productId:" + productId + " value:" + value + " qty:" + qty + " currency:" + currency + " tag:" + tag);

        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }

        if (!isTrackIdRetrieved) {
            debugLog("ERROR:LoginInit Incompleted!!, please do loginInit first");
            return;
        }

        Map<String, String> restParamMap = util.getRestApiParam(swAndroidAppId, trackID);
        restParamMap.put("item", productId);
        // For example, a value of 3 is sent as "3.0" and a qty of 2 as "2".
        restParamMap.put("val", String.valueOf(value));
        restParamMap.put("qty", String.valueOf(qty));
        // String.valueOf on a null tag yields the text "null", so a missing tag is sent as that
        // word.
        restParamMap.put("tag", String.valueOf(tag));
        restParamMap.put("currency", currency);

        CallRestAPI.callRestAPI("vi", this, restParamMap);
    }

    private void internal_logFtue(int step) {
        debugLog("logFtue:" + step);

        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }

        if (!isTrackIdRetrieved) {
            debugLog("ERROR:LoginInit Incompleted!!, please do loginInit first");
            return;
        }

        Map<String, String> restParamMap = util.getRestApiParam(swAndroidAppId, trackID);
        // The step is sent as decimal text, for example 7 as "7".
        restParamMap.put("step", String.valueOf(step));
        CallRestAPI.callRestAPI("ftue", this, restParamMap);
    }

    private void internal_logLevel(int level, String levelType) {
        debugLog("logLevel:" + level + " type:"+levelType);

        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }

        if (!isTrackIdRetrieved) {
            debugLog("ERROR:LoginInit Incompleted!!, please do loginInit first");
            return;
        }

        // This runs before the type check, so AppsflyerHelper records the level even when
        // levelType is rejected below and no REST event is sent.
        AppsflyerHelper.trackLevelAchieved(appContext, level);

        // Only the five SWLevel constants are accepted, compared exactly and case-sensitively.
        if (!levelType.equals(SwsdkAPI.SWLevelGuild)
                && !levelType.equals(SwsdkAPI.SWLevelKingdom)
                && !levelType.equals(SwsdkAPI.SWLevelMap)
                && !levelType.equals(SwsdkAPI.SWLevelPvp)
                && !levelType.equals(SwsdkAPI.SWLevelUser)) {

            debugLog("loglevel:Error:incorrect level type found! please use one of the followings:SWLevelGuild/SWLevelKingdom/SWLevelMap/SWLevelPvp/SWLevelUser");
            return;

        }

        if (levelDurationDict == null) {
            debugLog("loglevel:ERROR: levelDurationDict is null!");
            return;
        }

        if (levelDurationDict.get(levelType) == null) {
            debugLog("loglevel:ERROR:cannot find levelType duration!");
            return;
        }

        debugLog("loglevel by time:"+ System.currentTimeMillis());
        Map<String, String> restParamMap = util.getRestApiParam(swAndroidAppId, trackID);

        restParamMap.put("val", String.valueOf(level));
        restParamMap.put("typ", levelType);
        // Integer division truncates to whole seconds: a stored time of 1,000,000 ms and a current
        // time of 1,095,500 ms give a duration of 95.
        long duration = (System.currentTimeMillis() - levelDurationDict.get(levelType)) / 1000;
        restParamMap.put("dur", String.valueOf(duration));

        CallRestAPI.callRestAPI("lvl", this, restParamMap);
        // Resetting after sending makes the next level of this type measure from now; this is a
        // second clock reading, slightly later than the one used for "dur".
        levelDurationDict.put(levelType, System.currentTimeMillis());
        // Saving the new start time lets durations carry across app restarts.
        writeSdkSaveFile();
    }

    private void internal_logheartbeat() {
        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }

        if (!isTrackIdRetrieved) {
            debugLog("ERROR:LoginInit Incompleted!!, please do loginInit first");
            return;
        }
        //rest api
        Map<String, String> restParamMap = util.getRestApiParam(swAndroidAppId, trackID);
        // Hour, minute and second come from one reading of the clock.
        Calendar now = Calendar.getInstance();
        // HOUR_OF_DAY is 0 to 23 in the device's default time zone, and the values are sent
        // without padding, so 09:05:03 goes out as "9", "5" and "3".
        int hh = now.get(Calendar.HOUR_OF_DAY);
        int mm = now.get(Calendar.MINUTE);
        int ss = now.get(Calendar.SECOND);

        restParamMap.put("int", String.valueOf(HEARTBEAT_INTERVAL));
        restParamMap.put("hh", String.valueOf(hh));
        restParamMap.put("mm", String.valueOf(mm));
        restParamMap.put("ss", String.valueOf(ss));

        CallRestAPI.callRestAPI("heartbeat", this, restParamMap);

    }

    private void internal_logCustomEvent(String customEventName, String customEventValue) {
        debugLog("logCustomEvent:" + customEventName + " " + customEventValue);

        if (!isSDKInitCompleted) {
            debugLog("ERROR:Swsdk init Incompleted!!, please do sdkInit first");
            return;
        }

        Map<String, Object> customEventValueMap = new HashMap<String, Object>();

        // A null or empty value leaves the map empty, so the event is sent with no values.
        if (customEventValue != null && customEventValue.length() > 0) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(customEventValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                customEventValueMap = util.jsonObjectToMap(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Unlike the other log methods, this needs only sdk_init, not loginInit.
        AppsflyerHelper.trackCustomEventWithValue(appContext, customEventName, customEventValueMap);
    }

    //Util -----------------------------------------------------------------
    private Map<String, String> getLoginRestoreParams(String code) {
        // Both helpers start from the map returned by util.getGeneralLoginApiParam and add one
        // field: "code" for restore, and "token" for init and getuser.
        Map<String, String> generalLoginApiParam = util.getGeneralLoginApiParam();
        generalLoginApiParam.put("code", code);
        return generalLoginApiParam;
    }

    private Map<String, String> getLoginAPIParams() {
        Map<String, String> generalLoginApiParam = util.getGeneralLoginApiParam();
        generalLoginApiParam.put("token", accessToken);
        return generalLoginApiParam;
    }

    /**
     * Writes the token, the generated id and all five level start times together, so any change
     * rewrites the whole file; an exception while building the object, including one from a
     * missing level entry, skips the write and is only printed.
     */
    private void writeSdkSaveFile() {
        try {
            JSONObject saveObj = new JSONObject();
            saveObj.put("token", accessToken);
            saveObj.put("genId", util.getGenID());
            saveObj.put(SWLevelUser, levelDurationDict.get(SWLevelUser).longValue());
            saveObj.put(SWLevelMap, levelDurationDict.get(SWLevelMap).longValue());
            saveObj.put(SWLevelPvp, levelDurationDict.get(SWLevelPvp).longValue());
            saveObj.put(SWLevelGuild, levelDurationDict.get(SWLevelGuild).longValue());
            saveObj.put(SWLevelKingdom, levelDurationDict.get(SWLevelKingdom).longValue());
            util.writeSdkSaveFile(appContext, saveObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first four keys are required and a missing one throws, failing init; each optional group
     * depends on its first key, and once that key is present the rest of the group is required
     * too, so helpshiftAppKey without helpshiftDomainName fails init.
     */
    private void loadSdkConfig(String configJson) throws JSONException, IOException {
        JSONObject sdkConfigObj = new JSONObject(configJson);
        swAppKey = sdkConfigObj.getString("swAppKey");
        swIOSAppId = sdkConfigObj.getString("swIOSAppId");
        iosAppId = sdkConfigObj.getString("iosAppId");
        swAndroidAppId = sdkConfigObj.getString("swAndroidAppId");

        if (sdkConfigObj.has("appsFlyerDevKey")) {
            appsFlyerDevKey = sdkConfigObj.getString("appsFlyerDevKey");
        }

        if (sdkConfigObj.has("helpshiftAppKey")) {
            helpshiftAppKey = sdkConfigObj.getString("helpshiftAppKey");
            helpshiftDomainName = sdkConfigObj.getString("helpshiftDomainName");
            helpshiftAndroidAppId = sdkConfigObj.getString("helpshiftAndroidAppId");
        }

        if (sdkConfigObj.has("adjustAppToken")) {
            adjustAppToken = sdkConfigObj.getString("adjustAppToken");
        }

        if (sdkConfigObj.has("adjustAppSercetId")) {
            adjustAppSercetId = sdkConfigObj.getString("adjustAppSercetId");
            adjustAppSercetInfo1 = sdkConfigObj.getString("adjustAppSercetInfo1");
            adjustAppSercetInfo2 = sdkConfigObj.getString("adjustAppSercetInfo2");
            adjustAppSercetInfo3 = sdkConfigObj.getString("adjustAppSercetInfo3");
            adjustAppSercetInfo4 = sdkConfigObj.getString("adjustAppSercetInfo4");
        }

        // These lines print only when debugging or force logging is on.
        debugLog("swAppKey:" + swAppKey);
        debugLog("swIOSAppId:" + swIOSAppId);
        debugLog("iosAppId:" + iosAppId);
        debugLog("swAndroidAppId:" + swAndroidAppId);

        debugLog("appsFlyerDevKey:" + appsFlyerDevKey);

        debugLog("helpshiftAppKey:" + helpshiftAppKey);
        debugLog("helpshiftDomainName:" + helpshiftDomainName);
        debugLog("helpshiftAndroidAppId:" + helpshiftAndroidAppId);

        debugLog("adjustAppToken:" + adjustAppToken);
        debugLog("adjustAppSercetId:" + adjustAppSercetId);
        //secret values are not written to the log
        debugLog("adjustAppSercetInfo1:" + (adjustAppSercetInfo1 != null ? "<hidden>" : null));
        debugLog("adjustAppSercetInfo2:" + (adjustAppSercetInfo2 != null ? "<hidden>" : null));
        debugLog("adjustAppSercetInfo3:" + (adjustAppSercetInfo3 != null ? "<hidden>" : null));
        debugLog("adjustAppSercetInfo4:" + (adjustAppSercetInfo4 != null ? "<hidden>" : null));
    }

    //callback
    //login------------------------------------------

    @Override
    public void onLoginAPICompleted(String apiName, String jsonStr) {
        debugLog("onLoginAPICompleted");
        // isError stays true unless the success branch finishes; a reply that cannot be parsed
        // becomes code "1000" with the exception message.
        boolean isError = true;
        String code = "";
        String message = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // A reply carrying an "error" object is a failure, and its numeric code is passed on
            // as text, so 12 becomes "12".
            if (jsonObject.has("error")) {
                JSONObject errorObj = jsonObject.getJSONObject("error");
                code = String.valueOf(errorObj.getLong("code"));
                message = errorObj.getString("message");
                isError = true;
            } else {
                // Only init sets the logged-in flag and starts follow-up traffic; the other three
                // names read the same two fields plus "userid" and "code".
                if (apiName.equals("init")) {
                    trackID = jsonObject.getString("trackid");
                    accessToken = jsonObject.getString("token");
                    // Must be set before the next two calls, both of which return early without
                    // it.
                    isTrackIdRetrieved = true;
                    internal_logAccess();
                    startHeartBeat();

                } else if (apiName.equals("getuser")) {
                    // Fields are assigned one at a time, so a reply missing a later key such as
                    // "code" leaves the earlier fields already updated, skips the save and reports
                    // failure.
                    trackID = jsonObject.getString("trackid");
                    accessToken = jsonObject.getString("token");
                    userID = jsonObject.getString("userid");
                    restoreCode = jsonObject.getString("code");

                } else if (apiName.equals("newuser")) {
                    trackID = jsonObject.getString("trackid");
                    accessToken = jsonObject.getString("token");
                    userID = jsonObject.getString("userid");
                    restoreCode = jsonObject.getString("code");

                } else if (apiName.equals("restoreuser")) {
                    trackID = jsonObject.getString("trackid");
                    accessToken = jsonObject.getString("token");
                    userID = jsonObject.getString("userid");
                    restoreCode = jsonObject.getString("code");
                }

                // Reached for any reply without "error", including an unrecognised apiName, which
                // is saved but posts no notification.
                writeSdkSaveFile();
                isError = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            code = SWSDK_ERROR_CODE_SERVER_ERR;
            message = e.getMessage();
        }

        if (isError) {
            onLoginAPIFail(apiName, code, message);
        } else {

            if (apiName.equals("init")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LoginInitSuccess, null);

            } else if (apiName.equals("getuser")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LoginGetUserSuccess, null);

            } else if (apiName.equals("newuser")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LoginNewUserSuccess, null);

            } else if (apiName.equals("restoreuser")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LoginRestoreUserSuccess, null);

            }
        }
    }

    @Override
    public void onLoginAPIFail(String apiName, String code, String message) {
        // Maps each login name to its failure notification carrying the code and message; an
        // unknown name posts nothing.
        debugLog("onLoginAPIFail:" + code + ":" + message);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("code", code);
        map.put("message", message);

        if (apiName.equals("init")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LoginInitFail, map);
        } else if (apiName.equals("getuser")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LoginGetUserFail, map);
        } else if (apiName.equals("newuser")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LoginNewUserFail, map);
        } else if (apiName.equals("restoreuser")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LoginRestoreUserFail, map);
        }

    }

    //rest api ------------------------------------------
    @Override
    public void onRestAPICompleted(String apiEndPoint, String jsonStr) {
        JSONObject jsonObject;
        boolean isError = true;
        String code = "";
        String message = "";

        try {
            jsonObject = new JSONObject(jsonStr);
            // A reply counts as a success only when it parses and its "error" field is 0:
            // {"error":0,"message":"ok"} succeeds, {"error":3,...} fails with code "3", and a
            // reply without "message" fails with code "1000".
            code = String.valueOf(jsonObject.getLong("error"));
            message = jsonObject.getString("message");
            isError = false;
        } catch (Exception e) {
            e.printStackTrace();
            code = SWSDK_ERROR_CODE_SERVER_ERR;
            message = e.getMessage();
            isError = true;
        }

        if (isError || !code.equals("0")) {
            onRestAPIFail(apiEndPoint, code, message);
        } else {

            // "access" posts no success notification, and "heartbeat" matches none of these names,
            // so it posts none either.
            if (apiEndPoint.equals("access")) {
            } else if (apiEndPoint.equals("ftue")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogFtueSuccess, null);

            } else if (apiEndPoint.equals("purchase")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogIapPurchaseSuccess, null);

            } else if (apiEndPoint.equals("lvl")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogLevelSuccess, null);

            } else if (apiEndPoint.equals("tutorial")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogTutorialCompleteSuccess, null);

            } else if (apiEndPoint.equals("vi")) {
                SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogViPurchaseSuccess, null);

            }

        }

    }

    @Override
    public void onRestAPIFail(String apiEndPoint, String code, String message) {
        debugLog("onRestAPIFail:" + code + ":" + message);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("code", code);
        map.put("message", message);

        // Failures of "access" and "heartbeat" are only written to the debug log above.
        if (apiEndPoint.equals("access")) {
        } else if (apiEndPoint.equals("ftue")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogFtueFail, map);

        } else if (apiEndPoint.equals("purchase")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogIapPurchaseFail, map);

        } else if (apiEndPoint.equals("lvl")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogLevelFail, map);

        } else if (apiEndPoint.equals("tutorial")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogTutorialCompleteFail, map);

        } else if (apiEndPoint.equals("vi")) {
            SwNotificationCenter.postNotification(appContext, SwNotificationCenter.NotificationType.LogViPurchaseFail, map);

        }

    }

    //heartbeat----------------------------------------
    @Override
    public void onShouldSendHeartBeat() {
        // Called from HeartBeatTask; the request still has to pass the init and track id checks.
        internal_logheartbeat();
    }

    //android activity life cycle callback----------------------

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        debugLog("onActivityResumed callback");
        // The check is against the activity stored at init or by setActivity, so other activities
        // in the app do not affect the heartbeat.
        if (activity.equals(appMainActivity)) {
            startHeartBeat();
            AdjustHelper.onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        debugLog("onActivityPaused callback");
        // Pausing stops the heartbeat, so none is sent while the main activity is in the
        // background; the next resume starts a new task.
        if (activity.equals(appMainActivity)) {
            stopHeartBeat();
            AdjustHelper.onPause();

        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }


}
