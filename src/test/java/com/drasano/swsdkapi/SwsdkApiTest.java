/*
 * Robolectric tests that drive the SwsdkAPI SDK through its static API and its Unity wrapper, then
 * check the messages sent to Unity and the text that the services started by LocalServices print.
 * Each test starts from cleared SDK and wrapper singletons, debug off, and a freshly resumed
 * GameActivity whose start also empties the printed record. Login calls need a finished init, and
 * event logging needs a finished loginInit; calls made earlier are dropped, as one test checks.
 * The init and loginInit helpers block on the success messages, so later steps run against a ready
 * SDK.
 */
package com.drasano.swsdkapi;

import static com.torrono.moon.Unity.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.qualelio.syc.libsyc.GameActivity;
import com.torrono.moon.Unity;
import com.torrono.moon.standin.LocalServices;

import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SwsdkApiTest {
    /**
     * Config handed to sdk_initwithJson; its swAppKey "app-key" is what the counted LoginService
     * path /app-key/init carries.
     */
    static final String CONFIG = "{\"swAppKey\":\"app-key\",\"swIOSAppId\":\"ios-sw\",\"iosAppId\":\"ios\","
            + "\"swAndroidAppId\":\"android-sw\",\"appsFlyerDevKey\":\"af-key\",\"adjustAppToken\":\"adjust-token\","
            + "\"helpshiftAppKey\":\"hs-key\",\"helpshiftDomainName\":\"hs.example\",\"helpshiftAndroidAppId\":\"hs-app\"}";

    /**
     * Controller of the activity Unity.start resumed; tests read its context and shadow, and pause
     * it to stop the heartbeat.
     */
    private ActivityController<GameActivity> unityActivity;

    @BeforeClass
    public static void startServices() throws Exception {
        // Runs once per class, so every test in it shares the same local services.
        LocalServices.start();
    }

    @Before
    public void setUp() {
        // Clearing both s_instance fields makes the next init build new singletons; otherwise one
        // test's init or login state would carry into the next.
        Unity.set(SwsdkAPI.class, "s_instance", null);
        Unity.set(SwsdkAPIUnityWrapper.class, "s_instance", null);
        // isDebug is static and two tests leave it true, so it is reset here.
        SwsdkAPI.isDebug = false;
        // Unity.start also empties the printed buffer, so contains and count only see this test's
        // output.
        unityActivity = Unity.start();
    }

    /**
     * Blocks until the wrapper forwards sdkInitSuccess to the SwsdkAPI object; Unity.await fails
     * the test after 15 seconds.
     */
    private static void init() {
        SwsdkAPIUnityWrapper.sdk_initwithJson(CONFIG);
        Unity.await(message("SwsdkAPI", "sdkInitSuccess", ""));
    }

    /**
     * loginInit is only honoured after a finished init, so init runs and is awaited first.
     */
    private static void loginInit() {
        init();
        SwsdkAPI.loginInit();
        Unity.await(message("SwsdkAPI", "loginInitSuccess", ""));
    }

    /**
     * The trailing " {" makes the text match only the event of exactly that name, not one whose
     * name merely starts with it.
     */
    private static String tracked(String event) {
        return "TrackingService " + event + " {";
    }

    @Test
    public void initWithJsonReachesUnity() {
        init();
    }

    @Test
    public void initWithoutAppKeyFails() {
        // Without swAppKey, init answers sdkInitFail with code -1, and the printed text names the
        // missing key.
        SwsdkAPIUnityWrapper.sdk_initwithJson("{\"swIOSAppId\":\"ios-sw\"}");
        Unity.await("sdkInitFail, { \"code\":-1,");
        assertTrue(Unity.printed().contains("swAppKey"));
    }

    @Test
    public void initFromAssetsStartsTheServices() {
        // The callback is registered first so that sdk_init's results reach Unity through the
        // wrapper.
        SwsdkAPIUnityWrapper.getInstance().registerCallback();
        // sdk_init takes only the activity, so the sample-* values checked below come from config
        // the SDK loads itself, not from CONFIG.
        SwsdkAPI.sdk_init(unityActivity.get());
        Unity.await(message("SwsdkAPI", "sdkInitSuccess", ""));
        assertEquals("sample-app-key", SwsdkAPI.getSwAppKey());
        assertTrue(Unity.printed().contains("AppsFlyer init sample-appsflyer-dev-key"));
        assertTrue(Unity.printed().contains("Helpshift install sample-helpshift-app-key"));
        assertTrue(Unity.printed().contains("Adjust start sample-adjust-app-token production secret id 1"));
    }

    @Test
    public void loginInitLogsAccessAndStartsTheHeartbeat() {
        // After loginInit, the access event is tracked and the heartbeat starts on its own.
        loginInit();
        Unity.await(tracked("access"));
        Unity.await(tracked("heartbeat"));
    }

    @Test
    public void newUserThenGetUserAndClipboard() {
        init();
        SwsdkAPI.loginNewUser();
        Unity.await(message("SwsdkAPI", "loginNewUserSuccess", ""));
        // The new user's id is kept so that loginGetUser can be shown to return the same user.
        String userId = SwsdkAPI.getUserID();
        SwsdkAPI.loginGetUser();
        Unity.await(message("SwsdkAPI", "loginGetUserSuccess", ""));
        assertEquals(userId, SwsdkAPI.getUserID());

        // The restore code becomes the first item of the primary clip.
        SwsdkAPIUnityWrapper.copyRestoreCodeToClipBoard();
        ClipboardManager clipboard = (ClipboardManager) unityActivity.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(SwsdkAPI.getRestoreCode(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void restoreUserByCodeAndServerErrors() throws Exception {
        init();
        SwsdkAPI.loginNewUser();
        Unity.await(message("SwsdkAPI", "loginNewUserSuccess", ""));
        String userId = SwsdkAPI.getUserID();
        String code = SwsdkAPI.getRestoreCode();

        // An unknown code answers fail with server code 102, and the later valid code brings back
        // the same user id.
        SwsdkAPI.loginRestoreUser("NOSUCHCODE");
        Unity.await(message("SwsdkAPI", "loginRestoreUserFail", "{ \"code\":102,\"message\":\"no user has this restore code\"}"));
        SwsdkAPI.loginRestoreUser(code);
        Unity.await(message("SwsdkAPI", "loginRestoreUserSuccess", ""));
        assertEquals(userId, SwsdkAPI.getUserID());

        // A ServerSocket on port 0 takes a free port and is closed at once, so the endpoint points
        // at a port where connections are refused.
        String endpoint = System.getProperty("swsdk.loginApiEndpoint");
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("swsdk.loginApiEndpoint", "http://127.0.0.1:" + closed.getLocalPort());
        }
        try {
            SwsdkAPI.loginGetUser();
            // A transport failure reports the string code "other error", unlike the numeric codes
            // the server returns.
            Unity.await("loginGetUserFail, { \"code\":\"other error\",\"message\":\"");
        } finally {
            // The endpoint is restored even on failure, so later tests reach the login service.
            System.setProperty("swsdk.loginApiEndpoint", endpoint);
        }
    }

    @Test
    @Config(qualifiers = "de-rDE") // a decimal comma: the IAP value keeps its point
    public void eventsReachTheTrackingService() {
        loginInit();
        SwsdkAPI.setPlayerServerIDGameID("server-7", "role-42");
        SwsdkAPI.logFtue(3);
        Unity.await(message("SwsdkAPI", "logFtueSuccess", ""));
        // 4.999 is rounded to two places and printed as val=5.00.
        SwsdkAPI.logIapPurchase("gem_pack", 4.999, "receipt-1", "USD");
        Unity.await(message("SwsdkAPI", "logIapPurchaseSuccess", ""));
        // The VI value 1.5 is printed as given, without the two-place rounding of the IAP value.
        SwsdkAPI.logViPurchase("sword", 1.5, "gold", 2, "shop");
        Unity.await(message("SwsdkAPI", "logViPurchaseSuccess", ""));
        // Without a type, logLevel reports level_user; the call sends no success message here, so
        // the test waits for the tracked text instead.
        SwsdkAPI.logLevel(5);
        Unity.await("typ=level_user");
        SwsdkAPI.logLevel(2, SwsdkAPI.SWLevelGuild);
        Unity.await("typ=level_guild");
        SwsdkAPI.logTutorialComplete();
        Unity.await(message("SwsdkAPI", "logTutorialCompleteSuccess", ""));

        String printed = Unity.printed();
        // The server and game ids set above appear as ser and gameuid on each tracked event.
        assertTrue(printed.contains("ser=server-7, gameuid=role-42, step=3, event=ftue}"));
        assertTrue(printed.contains("item=gem_pack, val=5.00, receipt=receipt-1, currency=USD, event=purchase}"));
        assertTrue(printed.contains("item=sword, val=1.5, qty=2, tag=shop, currency=gold, event=vi}"));
        assertTrue(printed.contains("AppsFlyer event af_purchase"));
        assertTrue(printed.contains("tc=c, event=tutorial}"));
    }

    @Test
    public void unknownLevelTypeReachesAppsFlyerOnly() {
        loginInit();
        // An unknown level type still yields an AppsFlyer event with af_score 0, but no tracked
        // lvl event.
        SwsdkAPI.logLevel(9, "level_moon");
        // Waiting for the later ftue success gives the level call time to print before its absence
        // is checked.
        SwsdkAPI.logFtue(1);
        Unity.await(message("SwsdkAPI", "logFtueSuccess", ""));
        assertTrue(Unity.printed().contains("AppsFlyer event af_level_achieved {af_level=9, af_score=0}"));
        assertFalse(Unity.printed().contains(tracked("lvl")));
    }

    @Test
    public void callsBeforeInitOrLoginAreDropped() {
        // Before init, both the login and the event are dropped.
        SwsdkAPI.loginInit();
        SwsdkAPI.logFtue(1);
        init();
        // After init but before loginInit, events are still dropped.
        SwsdkAPI.logFtue(2);
        SwsdkAPI.logTutorialComplete();
        SwsdkAPI.loginInit();
        Unity.await(tracked("heartbeat"));
        SwsdkAPI.logFtue(3);
        Unity.await("step=3");
        // Only one init request reached the login service, so the early loginInit sent nothing.
        assertEquals(1, Unity.count("LoginService /app-key/init"));
        // Of the three ftue calls, only step 3, made after login, was tracked.
        assertEquals(1, Unity.count(tracked("ftue")));
        assertFalse(Unity.printed().contains(tracked("tutorial")));
    }

    @Test
    public void heartbeatStopsWhenTheActivityPauses() {
        // The interval is static; the finally block sets it back to 120 so later tests don't
        // inherit the short one.
        SwsdkAPI.HEARTBEAT_INTERVAL = 1;
        try {
            loginInit();
            // Heartbeat lines carry the track id as gudid, which this text counts.
            String beat = "gudid=" + SwsdkAPI.getTrackId();
            Unity.await(tracked("heartbeat"));
            Unity.run(1500);
            // The first beat plus at least two more within 1.5 seconds of running.
            assertTrue(Unity.count(beat) >= 3);
            unityActivity.pause();
            // The 1.2 seconds let any beat already under way print before the count is taken; it
            // must then stay flat for 2.5 seconds.
            Unity.run(1200);
            int beats = Unity.count(beat);
            Unity.run(2500);
            assertEquals(beats, Unity.count(beat));
            assertTrue(Unity.printed().contains("Adjust session paused"));
        } finally {
            SwsdkAPI.HEARTBEAT_INTERVAL = 120;
        }
    }

    @Test
    public void customEventsAdjustAndHelpshift() {
        init();
        // The JSON params reach AppsFlyer as a map, here {boss=dragon}.
        SwsdkAPI.logCustomEvent("boss_defeated", "{\"boss\":\"dragon\"}");
        SwsdkAPI.logResourceUnzipEnd();
        SwsdkAPI.logAdjustEvent("ev1");
        SwsdkAPI.logAdjustRevenueEvent("ev2", 0.99, "USD");
        SwsdkAPIUnityWrapper.showFaq();
        SwsdkAPIUnityWrapper.showContactUs("{\"un\":\"player\"}");

        String printed = Unity.printed();
        assertTrue(printed.contains("AppsFlyer event boss_defeated {boss=dragon}"));
        assertTrue(printed.contains("AppsFlyer event 0120_6w_unzip_complete {}"));
        // The newline shows ev1 was sent with no revenue suffix.
        assertTrue(printed.contains("Adjust event ev1\n"));
        assertTrue(printed.contains("Adjust event ev2 revenue 0.99 USD"));
        assertTrue(printed.contains("Helpshift FAQ shown, contact us 1"));
        assertTrue(printed.contains("Helpshift conversation shown, metadata {un=player}"));
    }

    @Test
    public void urlVersionAndDebug() {
        // setDebug on the wrapper sets the static SwsdkAPI.isDebug.
        SwsdkAPIUnityWrapper.setDebug(true);
        assertTrue(SwsdkAPI.isDebug);
        // openUrl answers true and starts an ACTION_VIEW intent, read back from the activity's
        // shadow.
        assertTrue(SwsdkAPIUnityWrapper.openUrl("https://example.com/news"));
        Intent started = shadowOf(unityActivity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
        assertEquals("1.0.0", SwsdkAPIUnityWrapper.getVersionName());
        assertEquals(1, SwsdkAPIUnityWrapper.getVersionCode());
    }

    @Test
    public void saveFileRules() throws Exception {
        Context app = unityActivity.get().getApplicationContext();
        // A save file without the level fields makes init fail with code -1 and the missing key's
        // name.
        try (FileOutputStream out = app.openFileOutput("sdkSave.json", Context.MODE_PRIVATE)) {
            out.write("{\"token\":\"\",\"genId\":\"g\"}".getBytes());
        }
        SwsdkAPIUnityWrapper.sdk_initwithJson(CONFIG);
        Unity.await("sdkInitFail, { \"code\":-1,\"message\":\"No value for level_user\"}");

        try (FileOutputStream out = app.openFileOutput("sdkSave.json", Context.MODE_PRIVATE)) {
            // Every level field is present this time, so loading the file succeeds.
            out.write(("{\"token\":\"\",\"genId\":\"g\",\"level_user\":0,\"level_map\":0,\"level_pvp\":0,"
                    + "\"level_guild\":0,\"level_kingdom\":0,\"forceLogging\":false}").getBytes());
        }
        // Clearing s_instance again lets the second init build a fresh instance that reads the
        // rewritten file.
        Unity.set(SwsdkAPI.class, "s_instance", null);
        init();
        // After init from this file, isDebug is true and genId is taken from the file.
        assertTrue(SwsdkAPI.isDebug);
        assertEquals("g", SwsdkAPI.getGenId());
    }
}
