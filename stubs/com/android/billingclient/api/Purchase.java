// Stand-in for the Google Play Billing client API (see BillingClient): a purchase the user made, as the store describes it in JSON.
package com.android.billingclient.api;

import java.util.List;

import org.json.JSONObject;

public class Purchase {
    public static final class PurchaseState {
        public static final int PURCHASED = 1;
    }

    public static class PurchasesResult {
        private final List<Purchase> purchases;

        PurchasesResult(List<Purchase> purchases) {
            this.purchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }

    private final String originalJson;
    private final JSONObject json;
    boolean acknowledged;

    Purchase(JSONObject json) {
        this.originalJson = json.toString();
        this.json = json;
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
