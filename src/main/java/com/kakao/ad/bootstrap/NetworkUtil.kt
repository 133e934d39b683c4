/*
 * Reports connectivity and carrier details from system services, and checks the needed permission
 * before each call so that callers get null or false instead of an exception. Every lookup goes
 * through AppContext.context, so it must already be set. The network-state permission result is
 * cached on first use, while the phone-state permission is rechecked on every call. Wi-Fi
 * observation is delegated to one ActivityMonitor, which is created on first subscription.
 */
package com.kakao.ad.bootstrap

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.telephony.TelephonyManager
import com.kakao.ad.tracking.ActivityMonitor
import com.kakao.ad.tracking.Disposable

object NetworkUtil {
    /**
     * Evaluated once per process, so a later grant or revocation of ACCESS_NETWORK_STATE is not
     * seen here.
     */
    val isStateAccessible: Boolean by lazy {
        AppContext.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    }

    private val wifiStateObserver: ActivityMonitor by lazy {
        ActivityMonitor()
    }

    /**
     * Returns null both when the permission is missing and when the service call throws, so
     * callers cannot tell these apart from "no active network".
     */
    fun getActiveNetworkInfo(): NetworkInfo? {
        return if (isStateAccessible) {
            try {
                (AppContext.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    /**
     * @return networkType of ActiveNetworkInfo or null that exception occurs or network not connected.
     */
    fun getNetworkType(): Int? = getActiveNetworkInfo()?.takeIf { it.isConnected }?.type

    /**
     * @return networkOperator of TelephonyManager else null that exception occurs or not granted permission.
     */
    fun getNetworkOperator(): String? {
        // Rechecked on each call, unlike isStateAccessible.
        return if (hasPhoneStatePermission()) {
            try {
                (AppContext.context
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperator
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    fun hasPhoneStatePermission(): Boolean =
        AppContext.hasPermission(Manifest.permission.READ_PHONE_STATE)

    /**
     * A null or disconnected network yields null, and null == TYPE_WIFI is false, so this returns
     * false rather than throwing.
     */
    fun isWifi(): Boolean =
        getActiveNetworkInfo()?.takeIf { it.isConnected }?.type == ConnectivityManager.TYPE_WIFI

    /**
     * Every subscriber shares the same lazily created monitor.
     */
    fun observeWifi(onNext: (Boolean) -> Unit): Disposable =
        wifiStateObserver.observe(onNext)
}
