package com.kakao.ad.iap

import android.content.Context
import android.content.Intent
import com.kakao.ad.common.json.InAppPurchase
import com.kakao.ad.common.json.Product
import com.kakao.ad.core.AdSdk
import com.kakao.ad.log.Logger
import java.util.Currency

internal object InAppBillingHelper {

    /**
     * It for Google in-app purchase
     *
     * @param context Current you context
     * @param resultData The Intent passed as the data parameter by ```onActivityResult```
     * @param callback The callback will be invoked with an ```InAppPurchase``` parameter
     */
    fun onPurchaseResult(context: Context, resultData: Intent, callback: (InAppPurchase) -> Unit) {
        val purchaseData = resultData.getStringExtra("INAPP_PURCHASE_DATA")
        // A missing or empty extra stops here, so the callback is not called.
        if (purchaseData.isNullOrEmpty()) {
            Logger.verbose("Purchase data is empty")
            return
        }
        launchPurchase(context, PurchaseData(purchaseData), callback)
    }

    /**
     * Request product info by ```purchase```
     *
     * @param context Current you context
     * @param purchaseData Purchased data(Json string)
     * @param callback The callback will be invoked with an ```InAppPurchase``` parameter
     */
    fun requestPurchase(context: Context, purchaseData: String, callback: (InAppPurchase) -> Unit) {
        launchPurchase(context, PurchaseData(purchaseData), callback)
    }

    private fun launchPurchase(
        context: Context,
        purchase: PurchaseData,
        callback: (InAppPurchase) -> Unit
    ) {
        val sku = purchase.getProductId()
        // Covers both malformed JSON and a missing productId, since PurchaseData then yields an
        // empty string.
        if (sku.isEmpty()) {
            Logger.verbose("Sku ID is empty :: $purchase")
            return
        }

        // Looks the SKU up as an in-app product first, then as a subscription
        BillingClient.getBillingClient(context) { billingClient ->
            if (billingClient.isFeatureSupported("inapp")
                    .not()
            ) {
                Logger.warning("In-app billing is not supported")
                return@getBillingClient
            }
            // An in-app match wins; the subscription lookup runs only when no in-app details exist
            // for this SKU.
            val inAppDetails = billingClient.getSkuDetails("inapp", sku)
            if (inAppDetails != null) {
                callback(inAppDetails.toInAppPurchase())
                return@getBillingClient
            }
            // When in-app is supported but the SKU has no in-app details and subscriptions are
            // unsupported, the callback is never invoked.
            if (billingClient.isFeatureSupported("subs")
                    .not()
            ) {
                Logger.warning("Subscription is not supported")
                return@getBillingClient
            }
            // A null result from the subscription lookup also ends silently without calling the
            // callback.
            billingClient.getSkuDetails("subs", sku)
                ?.toInAppPurchase()
                ?.run(callback)
        }
    }

    private fun SkuDetails.toInAppPurchase() = InAppPurchase().apply {
        total_quantity = 1
        // priceAmountMicros is in millionths of the currency unit, so 4990000 becomes 4.99.
        total_price = (priceAmountMicros / 1_000_000.0)
        currency = if (priceCurrencyCode.isNotEmpty()) parseCurrency(priceCurrencyCode) else null
        products = arrayListOf(
            Product().apply {
                name = title
                quantity = 1
                // Safe to assert non-null here because total_price was assigned just above in the
                // same apply block.
                price = total_price!!
            }
        )
    }

    /**
     * An unknown currency code is reported to the SDK and logged, leaving currency null instead of
     * failing the conversion.
     */
    private fun parseCurrency(code: String): Currency? = try {
        Currency.getInstance(code)
    } catch (e: Exception) {
        Logger.verbose("Failed to convert to the \"Currency\"", e)
        AdSdk.getInstance().onCaught(RuntimeException("Failed to convert to the \"Currency\"", e))
        null
    }
}
