// Stand-in for the ONE store IAP API: a device with the ONE store app, its user logged in, whose
// store sells the products of StoreCatalogue. It answers unpaid: every purchase flow ends as
// cancelled by the user, and only a test may switch it to paid (the private field paid). A paid
// purchase is signed with the store's own key, made for this run, and stays owned until consumed.
// Answers come on the main thread.
package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.torrono.moon.standin.StoreCatalogue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PurchaseClient {
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_ITEM_NOT_OWNED = 5;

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
    private static KeyPair storeKey;
    private static int orders;
    private static final Map<String, PurchaseData> owned = Collections.synchronizedMap(new LinkedHashMap<>());

    private final Handler main = new Handler(Looper.getMainLooper());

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
        if (!paid) {
            main.post(() -> listener.onError(new IapResult(RESULT_USER_CANCELED, "not paid")));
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
        main.post(() -> listener.onSuccess(purchase));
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
        main.post(listener::onSuccess);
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

    /** The flows here answer their listeners directly, so there is no activity result to read. */
    public boolean handleLoginData(Intent data) {
        return false;
    }

    public boolean handlePurchaseData(Intent data) {
        return false;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
    }
}
