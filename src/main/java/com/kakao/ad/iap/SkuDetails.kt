/*
 * Wraps a product-details JSON string and exposes its price in micros, currency code and title;
 * each getter reads the parsed object on every call, and equality and hashing go by the raw
 * string.
 */
package com.kakao.ad.iap

import org.json.JSONObject

internal class SkuDetails(private val jsonData: String) {
    /**
     * Unparseable JSON falls back to an empty object, so priceAmountMicros reads 0 and the string
     * getters read empty.
     */
    private val json = runCatching { JSONObject(jsonData) }.getOrDefault(JSONObject())

    private val rewardToken: String = json.optString(REWARD_TOKEN)
    val priceAmountMicros: Long
        get() = json.optLong(PRICE_AMOUNT_MICROS)
    val priceCurrencyCode: String
        get() = json.optString(PRICE_CURRENCY_CODE)
    val title: String
        get() = json.optString(TITLE)

    override fun toString(): String {
        return "SkuDetails: $jsonData"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SkuDetails) return false
        if (jsonData != other.jsonData) return false
        return true
    }

    override fun hashCode(): Int = jsonData.hashCode()

    private companion object {
        const val PRICE_AMOUNT_MICROS = "price_amount_micros"
        const val PRICE_CURRENCY_CODE = "price_currency_code"
        const val REWARD_TOKEN = "rewardToken"
        const val TITLE = "title"
    }
}
