package com.kakao.ad.iap

import android.content.Context
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.FeatureType
import com.android.billingclient.api.BillingClient.SkuType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams
import com.kakao.ad.bootstrap.thread.TaskRunner
import com.kakao.ad.log.Logger
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import com.android.billingclient.api.BillingClient as PlayBillingClient

/**
 * A connected Google Play billing client, for looking up what a purchased product costs.
 */
internal class BillingClient private constructor(private val client: PlayBillingClient) {

    /**
     * @param type "inapp" or "subs"
     */
    fun isFeatureSupported(type: String): Boolean = when (type) {
        SkuType.SUBS -> client.isFeatureSupported(FeatureType.SUBSCRIPTIONS).responseCode == BillingResponseCode.OK
        else -> client.isReady
    }

    /**
     * The product's details, or null when the store has none; waits at most 10 s for the store.
     */
    fun getSkuDetails(type: String, sku: String): SkuDetails? {
        val latch = CountDownLatch(1)
        var details: SkuDetails? = null
        val params = SkuDetailsParams.newBuilder().setSkusList(listOf(sku)).setType(type).build()
        client.querySkuDetailsAsync(params) { result, list ->
            if (result.responseCode == BillingResponseCode.OK) {
                details = list?.firstOrNull { it.sku == sku }?.let { SkuDetails(it.originalJson) }
            }
            latch.countDown()
        }
        latch.await(10, TimeUnit.SECONDS)
        return details
    }

    companion object {
        /**
         * Connects to Google Play billing and hands the client to block on a background thread;
         * the connection ends when block returns.
         */
        fun getBillingClient(context: Context, block: (BillingClient) -> Unit) {
            val client = PlayBillingClient.newBuilder(context).enablePendingPurchases().setListener { _, _ -> }.build()
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    if (billingResult.responseCode != BillingResponseCode.OK) {
                        Logger.warning("Billing is unavailable: ${billingResult.debugMessage}")
                        return
                    }
                    TaskRunner.runInBackground {
                        try {
                            block(BillingClient(client))
                        } finally {
                            client.endConnection()
                        }
                    }
                }

                override fun onBillingServiceDisconnected() {
                }
            })
        }
    }
}
