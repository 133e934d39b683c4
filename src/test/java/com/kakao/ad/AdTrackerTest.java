/*
 * Robolectric tests of the ad tracker SDK, which the app start already sets up and whose events
 * print as JSON after "AdEventService " and are parsed by event(). LocalServices starts once per
 * class, and each test resumes a new GameActivity. The @After hook resets the initializer flag,
 * the tracker and foreground monitor singletons, the install prefs and the cached ad id time, so
 * the next test's start looks like a fresh install and sends AppInstall again. Tests that break
 * the event URL or switch connectivity restore or override that state themselves. Other tests
 * cover the wifi and foreground observers, ad id caching, crash reports, log levels and the disk
 * cache's trimming and snapshots.
 */
package com.kakao.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.kakao.ad.bootstrap.AppContext;
import com.kakao.ad.bootstrap.NetworkUtil;
import com.kakao.ad.bootstrap.PrefsStore;
import com.kakao.ad.bootstrap.SdkInitializer;
import com.kakao.ad.common.json.Product;
import com.kakao.ad.common.json.Purchase;
import com.kakao.ad.core.AdSdk;
import com.kakao.ad.crash.CrashReport;
import com.kakao.ad.crash.CrashReporter;
import com.kakao.ad.crash.ReportField;
import com.kakao.ad.log.Logger;
import com.kakao.ad.tracker.KakaoAdTracker;
import com.kakao.ad.tracking.AdTracker;
import com.kakao.ad.tracking.AdvertisingIdProvider;
import com.kakao.ad.tracking.DiskCache;
import com.kakao.ad.tracking.ForegroundMonitor;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.qualelio.syc.libsyc.GameActivity;
import com.torrono.moon.Unity;
import com.torrono.moon.standin.LocalServices;
import com.torrono.moon.standin.StoreCatalogue;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AdTrackerTest {
    /**
     * The Robolectric application; AppContext.context must be this same object.
     */
    private Application app;
    private ActivityController<GameActivity> unityActivity;

    @BeforeClass
    public static void startServices() throws Exception {
        LocalServices.start();
    }

    @Before
    public void setUp() {
        unityActivity = Unity.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The next test is a new process on a new install: the app starts the tracker anew. */
    @After
    public void newInstall() throws Exception {
        // The field holds an AtomicBoolean; its value is cleared rather than the field replaced,
        // which lets the next start run initialization again.
        java.lang.reflect.Field initialized = SdkInitializer.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        ((AtomicBoolean) initialized.get(null)).set(false);
        Unity.set(KakaoAdTracker.class, "instance", null);
        Unity.set(ForegroundMonitor.class, "instance", null);
        // Not installed, so the next start sends AppInstall rather than AppLaunch.
        AdTracker.InstallPrefs.setInstalled(false);
        AdTracker.InstallPrefs.setInstallReferrer(null);
        // Clears the cache time that limitedAdTrackingSendsNoAdId sets to now.
        PrefsStore.INSTANCE.putLong("kakao_ad_tracker_cached_time", 0L);
    }

    /** The last event the event stand-in printed that holds the given text, as JSON. */
    private static JSONObject event(String text) throws Exception {
        String line = Unity.line(text);
        // 15 is the length of "AdEventService " including its space, so the substring begins where
        // the JSON does.
        return new JSONObject(line.substring(line.indexOf("AdEventService ") + 15));
    }

    /**
     * A one-item purchase whose total equals the unit price, with a quantity of 1 on both the
     * product and the purchase.
     */
    private static Purchase purchase(String name, double price) {
        Product product = new Product();
        product.name = name;
        product.quantity = 1;
        product.price = price;
        Purchase purchase = new Purchase();
        purchase.tag = "inapp_purchase";
        purchase.products = Collections.singletonList(product);
        // Locale.KOREA gives the currency KRW, which purchaseEvent checks.
        purchase.currency = Currency.getInstance(Locale.KOREA);
        purchase.total_quantity = 1;
        purchase.total_price = price;
        return purchase;
    }

    @Test
    public void appStartSendsInstallThenLaunch() throws Exception {
        // The tracker was already started by the app start in setUp, which sent AppInstall with
        // the configured track id and app details.
        assertSame(app, AppContext.context);
        JSONObject install = event("\"event_code\":\"AppInstall\"");
        assertEquals("sample-track-id", install.getString("track_id"));
        assertEquals("com.torrono.moon", install.getJSONObject("site").getString("identifier"));
        assertEquals("1.0.0", install.getJSONObject("site").getString("app_version"));
        assertEquals("3G", install.getJSONObject("device").getString("network"));

        // A second tracker after the install is recorded sends AppLaunch instead.
        new AdTracker("second-run");
        assertEquals("AppLaunch", event("\"track_id\":\"second-run\"").getString("event_code"));
    }

    @Test
    public void purchaseEvent() throws Exception {
        KakaoAdTracker.getInstance().sendEvent(purchase("Gem Pack", 1100.0));
        JSONObject params = event("\"event_code\":\"Purchase\"").getJSONObject("params");
        assertEquals("KRW", params.getString("currency"));
        assertEquals(1100.0, params.getDouble("total_price"), 0);
        assertEquals("Gem Pack", params.getJSONArray("products").getJSONObject(0).getString("name"));
    }

    @Test
    public void inAppPurchaseFromStoreDetails() throws Exception {
        // Store prices are in micros: 4,990,000 is 4.99 USD, and 1,000,000 is 1.0 in XYZ, a code
        // java.util.Currency doesn't recognise.
        StoreCatalogue.add("gem_pack", 4_990_000, "USD", "Gem Pack");
        StoreCatalogue.add("odd_coin", 1_000_000, "XYZ", "Odd Coin");
        // Only productId is passed; price, currency and name come from the store details for that
        // product.
        KakaoAdTracker.getInstance().sendInAppPurchaseData("{\"productId\":\"gem_pack\"}");
        JSONObject params = event("\"event_code\":\"InAppPurchase\"").getJSONObject("params");
        assertEquals(4.99, params.getDouble("total_price"), 1e-9);
        assertEquals("USD", params.getString("currency"));
        assertEquals("Gem Pack", params.getJSONArray("products").getJSONObject(0).getString("name"));

        // trackPurchase reads the purchase JSON from the INAPP_PURCHASE_DATA extra of a result
        // intent.
        new AdTracker("result-intent").trackPurchase(new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"odd_coin\"}"));
        JSONObject odd = event("\"name\":\"Odd Coin\"").getJSONObject("params");
        // The unknown currency is left out and the failed conversion is printed, but the event is
        // still sent with its price.
        assertFalse(odd.has("currency"));
        assertEquals(1.0, odd.getDouble("total_price"), 0);
        Unity.await("RuntimeException: Failed to convert to the");
    }

    private void connectWifi() {
        // Sets the shadowed active network to a connected wifi network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void failedSendIsKeptAndSentWhenWifiComesBack() throws Exception {
        // Waiting for the startup event first keeps it from being the send that fails.
        event("\"event_code\":\"AppInstall\"");
        String eventUrl = System.getProperty("kakao.ad.eventUrl");
        // A closed free port, so connections to the event URL are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("kakao.ad.eventUrl", "http://127.0.0.1:" + closed.getLocalPort());
        }
        KakaoAdTracker.getInstance().sendEvent(purchase("Kept", 10.0));
        File cache = new File(app.getFilesDir(), "kakaoad_cache");
        // Polls up to 500 times 10 ms, about 5 seconds, for the failed event to land as one cache
        // file.
        for (int i = 0; i < 500 && !(cache.list() != null && cache.list().length == 1); i++) Unity.run(10);
        assertEquals(1, cache.list().length);
        // A further 300 ms shows the cached event is not resent while connectivity is unchanged.
        Unity.run(300);
        assertFalse(Unity.printed().contains("\"name\":\"Kept\""));

        // With the URL back, the connectivity broadcast makes the tracker send the cached event
        // and then delete its file.
        System.setProperty("kakao.ad.eventUrl", eventUrl);
        connectWifi();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Unity.await("\"name\":\"Kept\"");
        for (int i = 0; i < 500 && cache.list().length > 0; i++) Unity.run(10);
        assertEquals(0, cache.list().length);
    }

    @Test
    public void wifiStateReachesEachNewObserver() {
        connectWifi();
        List<Boolean> first = new ArrayList<>();
        List<Boolean> second = new ArrayList<>();
        // The first observer is disposed right after subscribing, yet it already received true, so
        // the current wifi state is delivered on subscription.
        NetworkUtil.INSTANCE.observeWifi(value -> {
            first.add(value);
            return Unit.INSTANCE;
        }).dispose();
        NetworkUtil.INSTANCE.observeWifi(value -> {
            second.add(value);
            return Unit.INSTANCE;
        });
        assertEquals(true, first.get(first.size() - 1));
        assertEquals(true, second.get(second.size() - 1));
    }

    @Test
    public void oneForegroundMonitorThatARotationKeepsStarted() {
        // AppContext watches the same monitor instance that getInstance returns.
        assertSame(AppContext.activityObserver, ForegroundMonitor.Companion.getInstance(app));
        List<Boolean> started = new ArrayList<>();
        AppContext.INSTANCE.observeActivity(value -> {
            started.add(value);
            return Unit.INSTANCE;
        });
        // Recreating stops and starts the activity; the observer still only ever saw true, so a
        // rotation doesn't report a background period.
        unityActivity.recreate();
        Unity.run(1000);
        assertEquals(Collections.singletonList(true), started);
    }

    @Test
    public void limitedAdTrackingSendsNoAdId() throws Exception {
        // A cached ad id with a current time, marked limited; the event then leaves ad_id out and
        // sets dnt to Y.
        PrefsStore.INSTANCE.putLong("kakao_ad_tracker_cached_time", System.currentTimeMillis());
        PrefsStore.INSTANCE.putString("kakao_ad_tracker_adid", "cached-ad-id");
        PrefsStore.INSTANCE.putBoolean("kakao_ad_tracker_limited", true);
        KakaoAdTracker.getInstance().sendEvent(purchase("Private", 5.0));
        JSONObject limited = event("\"name\":\"Private\"");
        assertFalse(limited.has("ad_id"));
        assertEquals("Y", limited.getJSONObject("device").getString("dnt"));
    }

    @Test
    public void advertisingIdIsFetchedAndCached() throws Exception {
        // The id is read from the advertising client directly, to compare against.
        String deviceId = AdvertisingIdClient.getAdvertisingIdInfo(app).getId();
        AtomicReference<String> fetched = new AtomicReference<>();
        AdvertisingIdProvider.INSTANCE.fetchAdId(app, (id, limited) -> {
            fetched.set(id);
            return Unit.INSTANCE;
        });
        // The first fetch answers off the main thread, so the looper is run until the callback
        // fires.
        for (int i = 0; i < 500 && fetched.get() == null; i++) Unity.run(10);
        assertEquals(deviceId, fetched.get());
        assertEquals(deviceId, PrefsStore.INSTANCE.getString("kakao_ad_tracker_adid", null));

        fetched.set(null);
        // The second fetch answers at once from the cached id, with no looper run before the
        // assert.
        AdvertisingIdProvider.INSTANCE.fetchAdId(app, (id, limited) -> {
            fetched.set(id);
            return Unit.INSTANCE;
        });
        assertEquals(deviceId, fetched.get());
    }

    @Test
    public void referrerReachesLaterEventsPage() throws Exception {
        // The referrer broadcast is delivered during the 100 ms run and saved in the install
        // prefs; later events carry it as page.ref_url.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=moon_test"));
        Unity.run(100);
        assertEquals("utm_source=moon_test", AdTracker.InstallPrefs.getInstallReferrer());
        KakaoAdTracker.getInstance().sendEvent(purchase("Referred", 1.0));
        assertEquals("utm_source=moon_test", event("\"name\":\"Referred\"").getJSONObject("page").getString("ref_url"));
    }

    @Test
    @Config(qualifiers = "tr-rTR") // where "I" lowercases to a dotless i
    public void crashIsSavedAndSentOnNextStart() throws Exception {
        // Logged before the crash, this line must appear in the report's log.
        Logger.INSTANCE.info("before the crash", null);
        // An uncaught exception on a separate thread goes to the default handler, which saves the
        // report instead of sending it.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("moon crashed");
        });
        crashing.start();
        crashing.join();
        Unity.run(300);
        assertFalse(Unity.printed().contains("CrashReportService"));

        // The next start sends the saved report.
        AdSdk.getInstance().start();
        String line = Unity.line("java.lang.IllegalStateException: moon crashed");
        JSONObject report = new JSONObject(line.substring(line.indexOf('{')));
        assertEquals("00000000-0000-0000-0000-000000000000", report.getString("service"));
        assertTrue(report.getString("log").contains("before the crash"));
    }

    @Test
    public void caughtErrorsAreReportedAndReportsWithoutServiceDropped() {
        // A report with no service set is dropped, while an error reported through the SDK's error
        // reporter is sent.
        CrashReport anonymous = new CrashReport();
        anonymous.put(ReportField.STACK_TRACE, "no service");
        CrashReporter.getInstance().reportCrash(anonymous);
        AdSdk.getErrorReporter().report(new RuntimeException("caught by the sdk"));
        Unity.await("caught by the sdk");
        assertFalse(Unity.printed().contains("no service"));
    }

    @Test
    public void loggerLevelsReachTheMatchingLogLevels() {
        Logger.INSTANCE.verbose("v", null);
        Logger.INSTANCE.debug("d", null);
        Logger.INSTANCE.info("i", null);
        Logger.INSTANCE.warning("w", null);
        Logger.INSTANCE.error("e", null);
        // The last five entries under the tag must be these calls in order; earlier entries from
        // startup are skipped.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("KakaoAdTracker");
        int[] expected = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
        String[] messages = {"v", "d", "i", "w", "e"};
        for (int i = 0; i < expected.length; i++) {
            // With, say, 12 entries, i = 0 reads index 12 - 5 + 0 = 7.
            ShadowLog.LogItem item = logs.get(logs.size() - expected.length + i);
            assertEquals(messages[i], item.msg);
            assertEquals(expected[i], item.type);
        }
    }

    @Test
    public void cacheIsTrimmedToItsOldest() throws Exception {
        DiskCache cache = new DiskCache(new File(app.getFilesDir(), "trim_test").getPath());
        // MAX_ENTRIES + 5 entries with rising keys 1000 upward; trim removes the five oldest, keys
        // 1000 to 1004, so "event 5" is the oldest left.
        for (int i = 0; i < DiskCache.MAX_ENTRIES + 5; i++) cache.write(1000 + i, "event " + i);
        assertTrue(cache.needsTrim());
        cache.trim();
        assertEquals(DiskCache.MAX_ENTRIES, cache.size());
        assertFalse(cache.needsTrim());
        // Each nextSnapshot hands out the oldest entry not yet taken; abort returns an entry so it
        // is handed out again.
        DiskCache.DiskCacheSnapshot oldest = cache.nextSnapshot();
        assertEquals("event 5", oldest.read());
        assertEquals("event 6", cache.nextSnapshot().read());
        oldest.abort();
        assertEquals("event 5", cache.nextSnapshot().read());
        // A cache with no entries gives null.
        assertNull(new DiskCache(new File(app.getFilesDir(), "empty").getPath()).nextSnapshot());
    }
}
