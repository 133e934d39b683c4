/*
 * Tests of the game's payment bridge: each command is sent as JSON to GameAgent.callSDK, and the
 * answer comes back as a Unity OnNotification message for GameAgent. LocalServices and one
 * catalogue product, gem_pack, are set up once per class, and each test resumes a new
 * GameActivity. The @After hook sets both billing clients' static paid flag back to false, so a
 * purchase allowed in one test doesn't carry over. INIT data "3" leads to BillingClient and "1" to
 * PurchaseClient, and stored receipts are replayed and deleted through PAY_CHECK and
 * DELETE_RECEIPT. The last tests check CustomState flags and products, SystemPropertiesExt and
 * Mobile.
 */
package com.qualelio.syc.libsyc;

import static com.torrono.moon.Unity.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.onestore.iap.api.PurchaseClient;
import com.qualelio.syc.libsyc.pay.Product;
import com.qualelio.syc.libsyc.utils.CustomState;
import com.qualelio.syc.libsyc.utils.Mobile;
import com.qualelio.syc.libsyc.utils.SystemPropertiesExt;
import com.torrono.moon.Unity;
import com.torrono.moon.standin.LocalServices;
import com.torrono.moon.standin.StoreCatalogue;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * The data is escaped twice because call puts it unescaped inside the quoted data string of
     * the outer command JSON.
     */
    private static final String GEM = "{\\\"productID\\\":\\\"gem_pack\\\",\\\"price\\\":\\\"4990\\\",\\\"productName\\\":\\\"Gem Pack\\\"}";

    private Activity activity;

    @BeforeClass
    public static void startServices() throws Exception {
        LocalServices.start();
        // 4,990,000,000 micros is 4990 KRW, the price in GEM; it needs a long, being above the int
        // maximum of 2,147,483,647.
        StoreCatalogue.add("gem_pack", 4_990_000_000L, "KRW", "Gem Pack");
    }

    @Before
    public void setUp() {
        activity = Unity.start().get();
    }

    @After
    public void unpaid() {
        // With paid false, the store clients report no payment.
        Unity.set(BillingClient.class, "paid", false);
        Unity.set(PurchaseClient.class, "paid", false);
    }

    /**
     * The data is inserted as given, so it must already be escaped for a JSON string.
     */
    private static void call(String function, String data) {
        GameAgent.callSDK("{\"function\":\"" + function + "\",\"data\":\"" + data + "\"}");
    }

    private static String answer(String json) {
        return message("GameAgent", "OnNotification", json);
    }

    @Test
    public void googlePlayPayCheckAndDeleteReceipt() {
        // INIT echoes its data "3" with code 1; purchases then go through BillingClient.
        call("INIT", "3");
        Unity.await(answer("{\"function\":\"INIT\",\"code\":1,\"data\":\"3\"}"));
        // Unpaid, PAY answers code 0 with empty data.
        call("PAY", GEM);
        Unity.await(answer("{\"function\":\"PAY\",\"code\":0,\"data\":\"\"}"));

        Unity.set(BillingClient.class, "paid", true);
        call("PAY", GEM);
        // A paid PAY answers code 1 with the order and product ids and stores the receipt in
        // default shared preferences under LASTPRODUCTS.
        String paid = Unity.line("{\"function\":\"PAY\",\"code\":1,");
        assertTrue(paid.contains("\\\"orderID\\\":\\\"GPA.0000-1\\\""));
        assertTrue(paid.contains("\\\"productID\\\":\\\"gem_pack\\\""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getString("LASTPRODUCTS", "").contains("GPA.0000-1"));
        // The same purchase is also reported to AdBrix and to the ad tracker, both as
        // InAppPurchase and as Purchase at 4990 KRW.
        Unity.await("AdBrix purchase GPA.0000-1 [gem_pack Gem Pack 4990.0 x1] MobilePayment");
        Unity.await("\"event_code\":\"InAppPurchase\"");
        Unity.line("\"event_code\":\"Purchase\",");
        assertTrue(Unity.printed().contains("\"tag\":\"inapp_purchase\",\"products\":[{\"name\":\"Gem Pack\",\"quantity\":1,\"price\":4990}],\"currency\":\"KRW\""));

        // PAY_CHECK replays the stored receipt as a second identical PAY answer, so the paid line
        // now appears twice.
        call("PAY_CHECK", "");
        Unity.await(answer("{\"function\":\"PAY_CHECK\",\"code\":1,\"data\":\"\"}"));
        assertEquals(2, Unity.count(paid));
        call("DELETE_RECEIPT", "GPA.0000-1");
        Unity.await(answer("{\"function\":\"DELETE_RECEIPT\",\"code\":1,\"data\":\"GPA.0000-1\"}"));
        // After DELETE_RECEIPT, PAY_CHECK replays nothing and the count stays at 2.
        call("PAY_CHECK", "");
        Unity.run(300);
        assertEquals(2, Unity.count(paid));
        // LOGIN gets no answer.
        call("LOGIN", "");
        Unity.run(100);
        assertFalse(Unity.printed().contains("LOGIN"));
    }

    @Test
    public void payCheckConsumesPendingPurchases() {
        // A separate client buys gem_pack before INIT, leaving one unconsumed purchase; PAY_CHECK
        // reports it as a paid PAY and consumes it.
        Unity.set(BillingClient.class, "paid", true);
        BillingClient earlier = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        AtomicReference<SkuDetails> gem = new AtomicReference<>();
        earlier.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(Collections.singletonList("gem_pack"))
                .setType(BillingClient.SkuType.INAPP).build(), (result, list) -> gem.set(list.get(0)));
        // Gives the asynchronous SKU query time to deliver its details.
        Unity.run(50);
        earlier.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(gem.get()).build());
        Unity.run(50);
        assertEquals(1, earlier.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());

        call("INIT", "3");
        call("PAY_CHECK", "");
        Unity.await("{\"function\":\"PAY\",\"code\":1,");
        assertEquals(0, earlier.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().size());
    }

    @Test
    public void oneStoreLogsInThenPaysThroughActivityResults() {
        // With INIT "1", PAY runs a login flow before the purchase flow, as the printed order
        // shows.
        call("INIT", "1");
        Unity.await(answer("{\"function\":\"INIT\",\"code\":1,\"data\":\"1\"}"));
        call("PAY", GEM);
        Unity.await(answer("{\"function\":\"PAY\",\"code\":0,\"data\":\"not paid\"}"));
        String printed = Unity.printed();
        int login = printed.indexOf("ONE store login flow");
        assertTrue(login >= 0 && login < printed.indexOf("ONE store purchase flow for gem_pack: not paid"));
        // Even when paid, this purchase answers code 0 with "verify failure!".
        Unity.set(PurchaseClient.class, "paid", true);
        call("PAY", GEM);
        Unity.await(answer("{\"function\":\"PAY\",\"code\":0,\"data\":\"verify failure!\"}"));
    }

    @Test
    public void customStateFlagsAndProducts() {
        // The flags start cleared in each new Robolectric app and stay set once recorded.
        assertTrue(CustomState.IsFirstOpen());
        CustomState.RecordFirstOpen();
        assertFalse(CustomState.IsFirstOpen());
        assertFalse(CustomState.HasCollectNumber());
        CustomState.RecordCollectNumber();
        assertTrue(CustomState.HasCollectNumber());
        assertEquals("", CustomState.GetLastLoginChannel());
        CustomState.RecordLastLoginChannel("3");
        assertEquals("3", CustomState.GetLastLoginChannel());

        // ParseProduct gives null until RecordProduct; productID comes from the key, and a record
        // without productName also gives null.
        assertNull(CustomState.ParseProduct("gem_pack"));
        CustomState.RecordProduct("gem_pack", "{\"price\":\"4990\",\"productName\":\"Gem Pack\"}");
        Product product = CustomState.ParseProduct("gem_pack");
        assertEquals("gem_pack", product.productID);
        assertEquals(4990.0, product.price, 0);
        assertEquals("Gem Pack", product.productName);
        CustomState.RecordProduct("no_name", "{\"price\":\"1\"}");
        assertNull(CustomState.ParseProduct("no_name"));
    }

    @Test
    public void systemPropertiesAndManufacturer() {
        // Known keys return the property's text; an unknown key gives "" and getInt falls back to
        // the default -1.
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), SystemPropertiesExt.get(activity, "ro.build.version.sdk"));
        assertEquals(Build.VERSION.SDK_INT, SystemPropertiesExt.getInt(activity, "ro.build.version.sdk", -1));
        assertEquals("", SystemPropertiesExt.get(activity, "moon.no.such.key"));
        assertEquals(-1, SystemPropertiesExt.getInt(activity, "moon.no.such.key", -1));
        assertEquals(Build.MANUFACTURER, Mobile.getManufature());
    }
}
