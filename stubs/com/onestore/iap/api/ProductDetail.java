// Stand-in for the ONE store IAP API (see PurchaseClient): a product the store sells.
package com.onestore.iap.api;

public class ProductDetail {
    private final String productId;
    private final String title;
    private final String price;

    ProductDetail(String productId, String title, String price) {
        this.productId = productId;
        this.title = title;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
