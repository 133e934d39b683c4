/*
 * Runs ONE store in-app billing for one product at a time and reports every outcome to Unity
 * through the inherited CallUnity. A purchase records the SKU, makes sure the service is
 * connected, checks billing support, looks up that SKU's details, launches the purchase flow,
 * verifies the signed receipt and then consumes it; only a successful consume produces a success
 * report. A refresh connects and consumes any in-app purchases left unconsumed. The isConnect flag
 * and the inherited mBuying flag are shared by all callbacks, and a login-required result triggers
 * a login followed by a retry of lastSku.
 */
package com.qualelio.syc.libsyc.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.ProductDetail;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;
import com.onestore.iap.api.Security;
import com.qualelio.syc.libsyc.GameAgent;
import com.qualelio.syc.libsyc.GameApplication;
import com.qualelio.syc.libsyc.no.NotificationObject;
import com.qualelio.syc.libsyc.sdk.SDKFunc;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OnestorePayManager extends PayManager {

    /**
     * Created once in the constructor and used for every billing call; destroy terminates it.
     */
    private PurchaseClient purchaseClient;
    private String TAG = "KoreaActivity";
    /**
     * Set true on connect and false on disconnect or on a security exception during the
     * billing-support check; executeServiceRequest reads it to decide whether to connect first.
     */
    private boolean isConnect = false;
    /**
     * Passed as the API version to every PurchaseClient call.
     */
    private int IAP_API_VERSION = 5;

    /**
     * Kept so handleError can retry the same purchase after a login.
     */
    private String lastSku = "";
    /**
     * Used both to build the client and to verify purchase signatures in _buy, so both uses read
     * the same key.
     */
    private String PUBLIC_BASE64_KEY = "YOUR_ONESTORE_PUBLIC_KEY";

    public OnestorePayManager(Activity activity) {
        super(activity);
		Log.i(TAG,"create onestore");
        purchaseClient = new PurchaseClient(mActivity, PUBLIC_BASE64_KEY);
    }

    /**
     * Connects and runs service once connected; restart is not read. Disconnect and update-needed
     * events reach Unity only while mBuying is set, so a drop during a background refresh shows no
     * failure. mBuying is then cleared so the same buy is not reported twice.
     */
    private void startServiceConnection(final Runnable service, final boolean restart) {
        purchaseClient.connect(new PurchaseClient.ServiceConnectionListener() {
            @Override
            public void onConnected() {
                Log.d(TAG, "Service connected");

                isConnect = true;
                if (service != null) {
                    service.run();
                }
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "Service disconnected");
                isConnect = false;
                if(mBuying)
                {
                    CallUnity(false,"Service disconnected");
                    mBuying = false;
                }
            }

            @Override
            public void onErrorNeedUpdateException() {
                Log.d(TAG, "need update");
                if(mBuying)
                {
                    CallUnity(false,"NeedUpdateException");
                    mBuying = false;
                }
            }
        });
    }

    /**
     * When already connected the request runs at once on the caller's thread; otherwise it runs
     * later inside onConnected.
     */
    private void executeServiceRequest(final Runnable runnable) {
        if (isConnect) {
            runnable.run();
        } else {
            startServiceConnection(runnable, true);
        }
    }

    /**
     * Always opens a fresh connection rather than going through executeServiceRequest.
     * super.refresh replays stored results right away, without waiting for the connection or for
     * queryPurchase.
     */
    public void refresh() {
        startServiceConnection(new Runnable() {
            @Override
            public void run() {
                queryPurchase();
            }
        },false);
        super.refresh();
    }

    public void destroy() {
        if (purchaseClient != null) {
            purchaseClient.terminate();
        }
    }
    /**
     * Entry point used by PayManager.buy; each step below starts the next from its success
     * callback, and any failure ends the chain with a CallUnity failure.
     */
    public void buyProduct(final String sku)
    {
        lastSku = sku;
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // Set only once the service is connected, so the connection callbacks treat later
                // drops as a failed buy.
                mBuying = true;
                purchaseClient.isBillingSupportedAsync(IAP_API_VERSION, new PurchaseClient.BillingSupportedListener() {
                    @Override
                    public void onSuccess() {
                        query(sku);

                    }

                    @Override
                    public void onError(IapResult result) {
                        Log.i(TAG,"support error:" + result.getCode() + " " + result.getDescription());
                        // The return value of handleError is not checked here, so Unity gets a
                        // failure even when a login-and-retry has been started.
                        handleError(result);
                        CallUnity(false,result.getDescription());
                    }

                    @Override
                    public void onErrorRemoteException() {
                        Log.i(TAG,"support:RemoteException");
                        CallUnity(false,"RemoteException");
                    }

                    @Override
                    public void onErrorSecurityException() {
                        Log.i(TAG,"support:SecurityException");
                        CallUnity(false,"SecurityException");
                        // Forces the next buyProduct to reconnect before calling the client.
                        isConnect = false;
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        needUpdate();
                        CallUnity(false,"NeedUpdateException");
                    }
                });
            }
        });
    }
    /**
     * Queries details for the single SKU as an in-app product; only an exact product-id match goes
     * on to _buy, and an empty list or no match reports "can not find item".
     */
    private void query(final String sku)
    {
        String itemType = IapEnum.ProductType.IN_APP.getType();


        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(sku);

        purchaseClient.queryProductsAsync(
                IAP_API_VERSION,
                skuList,
                itemType,
                new PurchaseClient.QueryProductsListener() {
                    @Override
                    public void onSuccess(List<ProductDetail> productDetails) {
                        for(ProductDetail de:productDetails)
                        {
                            if(de.getProductId().equals(sku))
                            {
                                Log.i(TAG,"find:" + de.getProductId());
                                _buy(de);
                                return;
                            }
                        }
                        CallUnity(false,"can not find item");
                    }
                    @Override
                    public void onError(IapResult result) {
                        Log.i(TAG,"error:" + result.getCode() + " " + result.getDescription());
                        // A login-required result is handled by handleError, which logs in and
                        // reruns buyProduct; only other results reach Unity.
                        if(!handleError(result))
                        {
                            CallUnity(false,result.getDescription());
                        }

                    }
                    @Override
                    public void onErrorRemoteException() {
                        Log.e(TAG, "query error:RemoteException");
                        CallUnity(false,"RemoteException");
                    }

                    @Override
                    public void onErrorSecurityException() {
                        Log.e(TAG,"query error:SecurityException");
                        CallUnity(false,"SecurityException");
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        needUpdate();
                        CallUnity(false,"NeedUpdateException");
                    }
                });
    }

    /**
     * Launches the purchase screen with the product id and title; its result arrives only when the
     * host activity forwards the activity result through handlePurchaseData under
     * ONESTORE_PURCHASE_REQUEST_CODE.
     */
    private void _buy(ProductDetail detail)
    {
        final String productId = detail.getProductId();
        final String productName = detail.getTitle();
        String itemType = IapEnum.ProductType.IN_APP.getType();
        final String price = detail.getPrice();
        Log.i(TAG,"price:" + price);
        final boolean promotionApplicable = false;
        purchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, mActivity,
                SDKFunc.ONESTORE_PURCHASE_REQUEST_CODE,productId, productName,
                itemType, "", "", promotionApplicable, new PurchaseClient.PurchaseFlowListener() {
                    @Override
                    public void onSuccess(PurchaseData purchaseData) {
                        Log.i(TAG,"Buy success");
                        String signature = purchaseData.getSignature();
                        String purchaseJson = purchaseData.getPurchaseData();
                        try {
                            // Checks the raw purchase JSON against its signature with
                            // PUBLIC_BASE64_KEY; only a verified purchase is consumed, with
                            // frombuy true so consume failures are reported.
                            if(Security.verifyPurchase(PUBLIC_BASE64_KEY,purchaseJson,signature))
                            {
                                consume(purchaseData,true);
                            }
                            else
                            {
                                CallUnity(false,"verify failure!!");
                            }

                        } catch (PurchaseClient.IapException e) {
                            e.printStackTrace();
                            CallUnity(false,"verify failure!");
                        }
                    }

                    @Override
                    public void onError(IapResult iapResult) {
                        Log.i(TAG,"error:" + iapResult.getCode() + " " + iapResult.getDescription());
                        if(!handleError(iapResult))
                        {
                            CallUnity(false,iapResult.getDescription());
                        }

                    }

                    @Override
                    public void onErrorRemoteException() {
                        CallUnity(false,"RemoteException");
                    }

                    @Override
                    public void onErrorSecurityException() {
                        CallUnity(false,"RemoteException");
                    }

                    @Override
                    public void onErrorNeedUpdateException() {
                        needUpdate();
                        CallUnity(false,"NeedUpdateException");
                    }
                });
    }

    /**
     * Runs the ONE store login screen and calls success when it finishes; the login result arrives
     * through handleLoginData. Most failures send an empty message, which CallUnity passes to
     * Unity without showing a toast.
     */
    private void login(final Runnable success)
    {
        final PurchaseClient.LoginFlowListener loginListener = new PurchaseClient.LoginFlowListener() {
            @Override
            public void onSuccess() {

                Log.d(TAG, "launchLoginFlowAsync onSuccess");

                if(success != null)
                {
                    success.run();
                }

            }

            @Override
            public void onError(IapResult result) {
                Log.e(TAG, "launchLoginFlowAsync onError, " + result.toString());
				CallUnity(false,"");
            }

            @Override
            public void onErrorRemoteException() {
                Log.e(TAG, "launchLoginFlowAsync onError, 无法连接ONE store服务");
				CallUnity(false,"");
            }

            @Override
            public void onErrorSecurityException() {
                Log.e(TAG, "launchLoginFlowAsync onError, 应用状态异常下请求支付");
				CallUnity(false,"");
            }

            @Override
            public void onErrorNeedUpdateException() {
				needUpdate();
                CallUnity(false,"NeedUpdateException");
            }
        };

        purchaseClient.launchLoginFlowAsync(IAP_API_VERSION, mActivity,
                SDKFunc.ONESTORE_LOGIN_REQUEST_CODE, loginListener);
    }

    /**
     * Asks for unconsumed in-app purchases and consumes each one with frombuy false. Query errors
     * are only logged, and results for the AUTO type are left untouched.
     */
    private void queryPurchase()
    {

        final PurchaseClient.QueryPurchaseListener queryListener = new PurchaseClient.QueryPurchaseListener() {
            @Override
            public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {

                Log.d(TAG, "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());

                // Consume any in-app purchases that were left unconsumed
                if(IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                    for(PurchaseData purchaseData : purchaseDataList)
                    {
                        // A successful consume still calls CallUnity(true, ...), so a leftover
                        // purchase is delivered, recorded and tracked like a new one.
                        consume(purchaseData,false);
                    }
                } else if(IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {

                }
            }

            @Override
            public void onError(IapResult result) {

                Log.e(TAG,"queryPurchasesAsync onError, " + result.toString());
            }

            @Override
            public void onErrorRemoteException() {
                Log.e(TAG, "queryPurchasesAsync onError, 无法连接ONE store服务");
            }

            @Override
            public void onErrorSecurityException() {
                Log.e(TAG,"queryPurchasesAsync onError, 应用状态异常下请求支付");
            }

            @Override
            public void onErrorNeedUpdateException() {
                Log.e(TAG,"queryPurchasesAsync onError, 需要更新ONE store客户端 ");
            }
        };

        String productType = IapEnum.ProductType.IN_APP.getType();
        purchaseClient.queryPurchasesAsync(IAP_API_VERSION, productType, queryListener);
    }

    /**
     * Consumes the purchase; on success it builds a JSON result with channel 1, the order, product
     * and purchase ids and the package name. frombuy decides whether consume failures are reported
     * to Unity or only logged.
     */
    private void consume(final PurchaseData purchaseData, final boolean frombuy)
    {
        final PurchaseClient.ConsumeListener consumeListener = new PurchaseClient.ConsumeListener() {
            @Override
            public void onSuccess(PurchaseData purchaseData) {
                Log.d(TAG, "consumeAsync onSuccess, " + purchaseData.toString());
                NotificationObject noj = new NotificationObject();
                try {
                    noj.setInt("channel",1);
                    noj.setString("orderID",purchaseData.getOrderId());
                    noj.setString("productID",purchaseData.getProductId());
                    noj.setString("purchaseID",purchaseData.getPurchaseId());
                    noj.setString("pkgName", GameApplication.getAppProcessName(GameAgent.getContext()));
                    // This JSON becomes the data field; PayManager.CallUnity then stores it by
                    // orderID and reads productID from it for the ad events.
                    CallUnity(true,noj.encode());
                } catch (JSONException e) {
                    e.printStackTrace();
                    CallUnity(false,e.getMessage());
                }
            }

            @Override
            public void onError(IapResult iapResult) {
                Log.e(TAG,"consumeAsync onError, " + iapResult.toString());
                if(frombuy) {
                    CallUnity(false, "consumeAsync onError, " + iapResult.toString());
                }
            }

            @Override
            public void onErrorRemoteException() {
                Log.e(TAG,"consumeAsync onError, 无法连接ONE store服务");
                if(frombuy)
                {
                    CallUnity(false,"consumeAsync onError RemoteException");
                }
            }

            @Override
            public void onErrorSecurityException() {
                Log.e(TAG,"consumeAsync onError, 应用状态异常下请求支付");
                if(frombuy)
                {
                    CallUnity(false,"consumeAsync onError SecurityException");
                }
            }

            @Override
            public void onErrorNeedUpdateException() {
                Log.e(TAG,"consumeAsync onError, 需要更新ONE store客户端 ");
                if(frombuy)
                {
                    CallUnity(false,"consumeAsync onError NeedUpdate");
                }
            }
        };

        purchaseClient.consumeAsync(IAP_API_VERSION, purchaseData, consumeListener);
    }


    /**
     * The host activity must forward the login activity result here, or the login listener never
     * fires.
     */
    public void handleLoginData(Intent data)
    {
        purchaseClient.handleLoginData(data);
    }
    /**
     * The host activity must forward the purchase activity result here, or the purchase-flow
     * listener never fires.
     */
    public void handlePurchaseData(Intent data)
    {
        purchaseClient.handlePurchaseData(data);
    }
    /**
     * Opens the update or install flow on GameAgent's activity, not on mActivity.
     */
    private void needUpdate()
    {
        Log.e(TAG,"connect onError, 需要更新ONE store客户端 ");
        PurchaseClient.launchUpdateOrInstallFlow(GameAgent.getActivity());
    }

    /**
     * Returns true when the package manager resolves a service for the intent built below.
     */
    private boolean hasService()
    {
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(new ComponentName("com.skt.skaf.OA00018282", "com.onestore.extern.iap.InAppPurchaseService"));
        serviceIntent.setAction("com.onestore.extern.iap.InAppPurchaseService.ACTION");

        PackageManager pm = mActivity.getApplicationContext().getPackageManager();

        boolean result = pm.resolveService(serviceIntent, 0) != null;
        return result;
    }

    // Result code 10 means the user must log in; log in and retry the last purchase
    private boolean handleError(IapResult iapResult)
    {
        if(iapResult.getCode() == 10)
        {
            login(new Runnable() {
                @Override
                public void run() {
                    // lastSku is read when the login finishes, so a buyProduct call made in
                    // between changes which SKU is retried. Going through buyProduct reconnects if
                    // needed and repeats the support check, query and purchase.
                    OnestorePayManager.this.buyProduct(lastSku);
                }
            });
            return true;
        }
        else
        {
            return false;
        }
    }
}
