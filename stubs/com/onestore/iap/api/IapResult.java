// Stand-in for the ONE store IAP API (see PurchaseClient): the result of a failed call.
package com.onestore.iap.api;

public class IapResult {
    private final int code;
    private final String description;

    IapResult(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code + " " + description;
    }
}
