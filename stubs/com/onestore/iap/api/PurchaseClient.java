// Stand-in for the ONE store IAP API: a device with the ONE store app, its user logged out until the
// login flow, whose store sells the products of StoreCatalogue. It answers unpaid: every purchase
// flow ends as cancelled by the user, and only a test may switch it to paid (the private field paid).
// A paid purchase is signed with the store's own key, made for this run, and stays owned until
// consumed. Answers come on the main thread; the login and purchase flows answer, as the store app
// does, with a result to the activity they were given, which the activity hands to handleLoginData
// and handlePurchaseData.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.torrono.moon.standin.StoreCatalogue;

import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseClient {
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 5;
    static final int RESULT_NEED_LOGIN = 10;
    private static final String RESPONSE_CODE = "responseCode";
    private static final String PURCHASE_DATA = "purchaseData";
    private static final String PURCHASE_SIGNATURE = "purchaseSignature";

    public interface IapListener {
        void onError(IapResult result);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends IapListener {
        void onSuccess();
    }

    public interface QueryProductsListener extends IapListener {
        void onSuccess(List<ProductDetail> productDetails);
    }

    public interface PurchaseFlowListener extends IapListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends IapListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends IapListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface ConsumeListener extends IapListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public static class IapException extends Exception {
        public IapException(String message) {
            super(message);
        }
    }

    private static boolean paid = false;
    private static boolean loggedIn = false;
    private static KeyPair storeKey;
    private static int orders;
    private static final Map<String, PurchaseData> owned = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Handler main = new Handler(Looper.getMainLooper());
    private PurchaseFlowListener purchaseFlowListener;
    private LoginFlowListener loginFlowListener;

    public PurchaseClient(Context context, String base64PublicKey) {
    }

    public void connect(ServiceConnectionListener listener) {
        main.post(listener::onConnected);
    }

    public void terminate() {
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        main.post(listener::onSuccess);
    }

    public void queryProductsAsync(int apiVersion, ArrayList<String> productIds, String productType,
                                   QueryProductsListener listener) {
        if (!loggedIn) {
            main.post(() -> listener.onError(new IapResult(RESULT_NEED_LOGIN, "login needed")));
            return;
        }
        List<ProductDetail> details = new ArrayList<>();
        for (String productId : productIds) {
            StoreCatalogue.Item item = StoreCatalogue.find(productId);
            if (item != null && IapEnum.ProductType.IN_APP.getType().equals(productType)) {
                details.add(new ProductDetail(item.productId, item.title, String.valueOf(item.priceMicros / 1_000_000)));
            }
        }
        main.post(() -> listener.onSuccess(details));
    }

    public void launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId,
                                        String productName, String productType, String developerPayload,
                                        String gameUserId, boolean promotionApplicable, PurchaseFlowListener listener) {
        System.out.println("ONE store purchase flow for " + productId + (paid ? ": paid" : ": not paid"));
        purchaseFlowListener = listener;
        if (!paid) {
            answer(activity, requestCode, Activity.RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, RESULT_USER_CANCELED));
            return;
        }
        PurchaseData purchase;
        try {
            String orderId = "ONESTORE" + (++orders);
            String purchaseId = UUID.randomUUID().toString();
            String json = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseId", purchaseId).put("purchaseTime", System.currentTimeMillis()).toString();
            purchase = new PurchaseData(orderId, productId, purchaseId, json, sign(json));
        } catch (Exception e) {
            main.post(listener::onErrorSecurityException);
            return;
        }
        owned.put(purchase.getPurchaseId(), purchase);
        answer(activity, requestCode, Activity.RESULT_OK, new Intent().putExtra(RESPONSE_CODE, 0)
                .putExtra(PURCHASE_DATA, purchase.getPurchaseData()).putExtra(PURCHASE_SIGNATURE, purchase.getSignature()));
    }

    /** Hands the flow's answer to the activity as its result, as the store app does when it closes. */
    private void answer(Activity activity, int requestCode, int resultCode, Intent data) {
        main.post(() -> {
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static synchronized String sign(String data) throws Exception {
        if (storeKey == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            storeKey = generator.generateKeyPair();
        }
        Signature signer = Signature.getInstance(Security.ALGORITHM);
        signer.initSign(storeKey.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    public void launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        System.out.println("ONE store login flow: logged in");
        loggedIn = true;
        loginFlowListener = listener;
        answer(activity, requestCode, Activity.RESULT_OK, new Intent().putExtra(RESPONSE_CODE, 0));
    }

    /** The purchases owned and not yet consumed. */
    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        List<PurchaseData> list;
        synchronized (owned) {
            list = new ArrayList<>(owned.values());
        }
        main.post(() -> listener.onSuccess(list, productType));
    }

    public void consumeAsync(int apiVersion, PurchaseData purchaseData, ConsumeListener listener) {
        PurchaseData consumed = owned.remove(purchaseData.getPurchaseId());
        main.post(() -> {
            if (consumed != null) listener.onSuccess(consumed);
            else listener.onError(new IapResult(RESULT_ITEM_NOT_OWNED, "not owned"));
        });
    }

    /** Reads a login flow's result and answers its listener; false for an intent it did not make. */
    public boolean handleLoginData(Intent data) {
        LoginFlowListener listener = loginFlowListener;
        if (listener == null || data == null || !data.hasExtra(RESPONSE_CODE)) return false;
        loginFlowListener = null;
        listener.onSuccess();
        return true;
    }

    /** Reads a purchase flow's result and answers its listener; false for an intent it did not make. */
    public boolean handlePurchaseData(Intent data) {
        PurchaseFlowListener listener = purchaseFlowListener;
        if (listener == null || data == null || !data.hasExtra(RESPONSE_CODE)) return false;
        purchaseFlowListener = null;
        int code = data.getIntExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
        if (code != 0) {
            listener.onError(new IapResult(code, "not paid"));
            return true;
        }
        String json = data.getStringExtra(PURCHASE_DATA);
        try {
            JSONObject purchase = new JSONObject(json);
            listener.onSuccess(new PurchaseData(purchase.getString("orderId"), purchase.getString("productId"),
                    purchase.getString("purchaseId"), json, data.getStringExtra(PURCHASE_SIGNATURE)));
        } catch (JSONException e) {
            listener.onErrorSecurityException();
        }
        return true;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
    }
}
