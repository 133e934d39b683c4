/*
 * Wraps a purchase JSON string and reads its productId; equality and hashing go by the raw string.
 */
package com.kakao.ad.iap

import org.json.JSONObject

internal class PurchaseData(private val jsonData: String) {

    /**
     * Malformed input yields an empty object, so getProductId returns an empty string.
     */
    private val json = runCatching { JSONObject(jsonData) }.getOrDefault(JSONObject())

    fun getProductId(): String = json.optString("productId")

    override fun toString(): String {
        return "Purchase. Json: $jsonData"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PurchaseData) return false
        if (jsonData != other.jsonData) return false
        return true
    }

    override fun hashCode(): Int = jsonData.hashCode()
}
