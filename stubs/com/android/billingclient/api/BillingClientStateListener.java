// Stand-in for the Google Play Billing client API (see BillingClient): hears whether the connection to Google Play is set up.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
