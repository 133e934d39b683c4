// Stand-in for the Google Play Billing client API (see BillingClient): a product the store sells, as the store describes it in JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;

    SkuDetails(String originalJson) {
        this.originalJson = originalJson;
    }

    public String getSku() {
        try {
            return new JSONObject(originalJson).optString("productId");
        } catch (JSONException e) {
            return "";
        }
    }

    public String getOriginalJson() {
        return originalJson;
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
