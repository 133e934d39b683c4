/*
 * Runs in-app purchases through the Play Billing client and reports each outcome through CallUnity
 * as a success flag plus a message. buyProduct first checks Play services and connects if needed
 * through executeServiceRequest. It then looks up the product with querySku, and _buy launches the
 * purchase flow on the UI thread. Results arrive in onPurchasesUpdated, where each purchased item
 * is acknowledged if needed and then consumed, and a successful consume reports order details as
 * JSON. refresh reconnects and runs test, which sends purchases the client still holds down the
 * same acknowledge-then-consume path.
 */
package com.qualelio.syc.libsyc.pay;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.kakao.ad.tracker.KakaoAdTracker;
import com.qualelio.syc.libsyc.GameAgent;
import com.qualelio.syc.libsyc.GameApplication;
import com.qualelio.syc.libsyc.no.NotificationObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class BillingManager extends PayManager implements PurchasesUpdatedListener {
    public BillingManager(Activity activity){
        super(activity);
        // Passing this object to setListener sends the results of every billing flow this client
        // launches to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity.getApplicationContext())
                .enablePendingPurchases().setListener(this).build();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.i(TAG, "purchase update:" + billingResult.getResponseCode());
        Log.i(TAG, "purchase log:" + billingResult.getDebugMessage());
        // Only an OK result with a non-null list is processed; a cancelled flow, an error code, or
        // OK without a list each end in one failure report with an empty message.
        if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                Log.i(TAG, "purchase:" + purchase.getPurchaseState());
                Log.i(TAG, "purchase:" + purchase.getPurchaseToken());
                Log.i(TAG, "purchase:" + purchase.getOrderId());
                handlePurchase(purchase);
                // The raw purchase JSON goes to the ad tracker for every purchase in the list,
                // whatever its state, right after handlePurchase has started its asynchronous
                // work.
                KakaoAdTracker.getInstance().sendInAppPurchaseData(purchase.getOriginalJson());
            }
        } else {
            CallUnity(false, "");
        }
    }

    @Override
    public void refresh() {
        // test runs only after a successful setup, and the null failure callback means a failed
        // setup does nothing further; super.refresh runs at once, without waiting for the
        // connection.
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                test();
            }
        }, null);
        super.refresh();
    }

    /**
     * Consuming the purchase lets the same product be bought again. On OK the report's JSON holds
     * the order ID, the product ID, the purchase token as purchaseID, a fixed channel value of 3
     * and the app process name; any other code reports failure together with that code.
     */
    private void consume(final Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Log.i(TAG, "consum:" + billingResult.getResponseCode());
                Log.i(TAG, purchase.getOriginalJson());
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    NotificationObject jobject = new NotificationObject();
                    try {
                        jobject.setString("orderID", purchase.getOrderId());
                        jobject.setString("productID", purchase.getSku());
                        jobject.setString("purchaseID", purchase.getPurchaseToken());
                        jobject.setInt("channel",  3);
                        jobject.setString("pkgName", GameApplication.getAppProcessName(GameAgent.getContext()));
                    } catch (JSONException e) {
                        // A JSONException while filling the payload is only printed, so the fields
                        // set before it are still encoded and reported as success.
                        e.printStackTrace();
                    }
                    CallUnity(true, jobject.encode());
                } else {
                    CallUnity(false, "error in consume:" + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Connects asynchronously. On OK it sets isConnect and runs executeOnSuccess; otherwise it
     * runs failure. Either callback may be null. A later disconnect clears isConnect and, if a
     * purchase is under way, clears mBuying and reports SERVICE_DISCONNECTED.
     */
    public void startServiceConnection(final Runnable executeOnSuccess, final Runnable failure) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    isConnect = true;
                    Log.i(TAG, "on services connected");
                    if(executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                    // Only logs the response code of a feature check and does not affect the flow.
                    Log.i(TAG, String.valueOf(billingClient.isFeatureSupported("inAppItemsOnVr").getResponseCode()));
                } else {
                    if(failure != null){
                        failure.run();
                    }
                    Log.i(TAG, "on services unconnected:" + billingResult.getResponseCode());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                isConnect = false;
                if(mBuying) {
                    mBuying = false;
                    CallUnity(false, "SERVICE_DISCONNECTED");
                }
            }
        });
    }

    /**
     * Called from refresh only after setup succeeded, because it lists the owned in-app purchases
     * synchronously. Each one in PURCHASED state is acknowledged first if needed and then
     * consumed; purchases in other states are skipped without a report. Every consume sends its
     * own report, so two owned items produce two success reports.
     */
    public void test(){
        Log.i(TAG, "start query last purchase");
        Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = queryPurchase.getPurchasesList();
        for(Purchase purchase:purchases) {
            Log.i(TAG, "query last purchase:" + purchase.getSku());
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if(!purchase.isAcknowledged()){
                    acknowledgePurchase(purchase);
                }else{
                    consume(purchase);
                }
            }
        }
    }

    @Override
    public void destroy() {

    }

    /**
     * Consume is called only after an OK acknowledgement, so on this path an item is never
     * consumed while unacknowledged; any other code reports failure with that code.
     */
    private void acknowledgePurchase(final Purchase purchase) {
        AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(acknowledgePurchaseParams,new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    consume(purchase);
                } else {
                    CallUnity(false, "error in acknowledge:" + billingResult.getResponseCode());
                }
            }
        });
    }

    /**
     * Purchased items go through acknowledge then consume, while any other state, such as pending,
     * reports failure with an empty message.
     */
    private void handlePurchase(final Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if(!purchase.isAcknowledged()){
                acknowledgePurchase(purchase);
            }else{
                consume(purchase);
            }
        } else {
            CallUnity(false, "");
        }
    }

    /**
     * Runs the request at once when isConnect is set. Otherwise it connects first, runs the
     * request only if setup succeeds, and reports failure with an empty message if it does not.
     * Because a disconnect clears isConnect, the next request reconnects.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (isConnect) {
            runnable.run();
        } else {
            startServiceConnection(runnable, new Runnable() {
                @Override
                public void run() { CallUnity(false, ""); }
            });
        }
    }

    @Override
    public void buyProduct(final String sku){
        Log.i(TAG, "google services:" + GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(GameAgent.getActivity()));
        // When Play services are not ready, resolution starts on the UI thread and the purchase is
        // reported as failed at once; the purchase is not retried afterwards.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(GameAgent.getActivity()) != ConnectionResult.SUCCESS){
            GameAgent.getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(GameAgent.getActivity());
                }
            });
            CallUnity(false, "");
        } else {
            // Marks a purchase as under way, so a disconnect after this point reports
            // SERVICE_DISCONNECTED.
            mBuying = true;
            executeServiceRequest(new Runnable() {
                @Override
                public void run() {
                    querySku(sku);
                }
            });
        }
    }

    /**
     * Runs on the UI thread with the details that querySku matched; the purchase outcome arrives
     * later in onPurchasesUpdated, not here.
     */
    private void _buy(final SkuDetails sku){
        Log.i(TAG, "real buy:" + sku);
        GameAgent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "find:" + String.valueOf(sku));
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(sku)
                        .build();
                billingClient.launchBillingFlow(mActivity, flowParams);
            }
        });
    }

    /**
     * Asks for the details of one in-app product id and buys the first returned entry whose id
     * matches exactly. For example, asking for coin_100 when the response lists only coin_500
     * reports Can not find item. Any non-OK code or a null list is reported as
     * BILLING_UNAVAILABLE.
     */
    public void querySku(final String sku){
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                Log.i(TAG, String.valueOf(billingResult.getResponseCode()));
                Log.i(TAG, billingResult.getDebugMessage());
                // Process the result.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (SkuDetails details : skuDetailsList) {
                        Log.i(TAG, details.getSku());
                        if (sku.equals(details.getSku())) {
                            _buy(details);
                            return;
                        }
                    }
                    CallUnity(false, "Can not find item");
                } else {
                    CallUnity(false, "BILLING_UNAVAILABLE");
                }
            }
        });

    }

    /**
     * Set only by a successful setup and cleared on disconnect; executeServiceRequest reads it to
     * decide whether to connect first.
     */
    private boolean isConnect = false;
    /**
     * Built once in the constructor and shared by every connection, query, launch, acknowledge and
     * consume call.
     */
    private BillingClient billingClient;
}
