// Stand-in for the ONE store IAP API (see PurchaseClient): a purchase, its JSON and the store's
// signature of that JSON.
package com.onestore.iap.api;

public class PurchaseData {
    private final String orderId;
    private final String productId;
    private final String purchaseId;
    private final String purchaseData;
    private final String signature;

    PurchaseData(String orderId, String productId, String purchaseId, String purchaseData, String signature) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseId = purchaseId;
        this.purchaseData = purchaseData;
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return purchaseData;
    }
}
