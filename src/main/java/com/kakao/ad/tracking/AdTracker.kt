/*
 * Builds and sends tracking records for app events. Creating an AdTracker checks a persisted flag:
 * the first time it sends an install event, and after that a launch event. track fetches the
 * advertising id, fills a Tracker with site, SDK, device, network and install-referrer data, and
 * hands it to the EventSender. Purchase results pass through InAppBillingHelper, which calls back
 * into forwardEvent. The install flag and the referrer are kept through PrefsStore by the
 * companion, so every instance shares them.
 */
package com.kakao.ad.tracking

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.kakao.ad.bootstrap.AppContext
import com.kakao.ad.bootstrap.NetworkUtil
import com.kakao.ad.bootstrap.PrefsStore
import com.kakao.ad.common.json.AppInstall
import com.kakao.ad.common.json.AppLaunch
import com.kakao.ad.common.json.Device
import com.kakao.ad.common.json.Event
import com.kakao.ad.common.json.InAppPurchase
import com.kakao.ad.common.json.Page
import com.kakao.ad.common.json.Sdk
import com.kakao.ad.common.json.Site
import com.kakao.ad.common.json.Tracker
import com.kakao.ad.iap.InAppBillingHelper

class AdTracker(private val trackId: String) {

    private val identifier = AppContext.getPackageName()
    /**
     * A null or blank version name falls back to "UNKNOWN".
     */
    private val appVersion = AppContext.getVersionName().takeIf { !it.isNullOrBlank() } ?: "UNKNOWN"
    private val sender = EventSender()

    init {
        // 최초 실행이면 설치 이벤트, 그 외에는 실행 이벤트
        if (isInstalled) forwardEvent(AppLaunch())
        else {
            // The flag is saved before the install event is forwarded, so any AdTracker built
            // later sends AppLaunch instead.
            isInstalled = true
            forwardEvent(AppInstall())
        }
    }

    private val context: Context
        get() = AppContext.context

    @Suppress("NOTHING_TO_INLINE")
    private inline fun forwardEvent(e: Event) {
        track(e)
    }

    fun track(event: Event) {
        // The record is built inside the callback, so the device and network fields reflect the
        // state when the id arrives, not when track was called.
        AdvertisingIdProvider.fetchAdId(context) { adId, limitAdTracking ->
            val tracker = Tracker()
            tracker.track_id = trackId
            tracker.site = Site().apply {
                identifier = this@AdTracker.identifier
                app_version = this@AdTracker.appVersion
            }
            tracker.sdk = Sdk().apply {
                type = SDK_TYPE
                version = SDK_VERSION
            }
            tracker.device = Device().apply {
                // With limited ad tracking the id is dropped and dnt is "Y". Otherwise the fetched
                // id is sent and dnt is "N".
                if (limitAdTracking) {
                    tracker.ad_id = null
                    dnt = "Y"
                } else {
                    tracker.ad_id = adId ?: "00000000-0000-0000-0000-000000000000"
                    dnt = "N"
                }
                carrier = NetworkUtil.getNetworkOperator().takeIf { !it.isNullOrBlank() } ?: "UNKNOWN"
                // A null type maps to "OFFLINE". Any mobile connection is reported as "3G", and
                // other types, such as ethernet, as "UNKNOWN".
                network = when (NetworkUtil.getNetworkType()) {
                    ConnectivityManager.TYPE_WIFI -> "WIFI"
                    ConnectivityManager.TYPE_MOBILE -> "3G"
                    null -> "OFFLINE"
                    else -> "UNKNOWN"
                }
            }
            // The event's class name becomes the code; for example, an AppInstall event yields
            // "AppInstall".
            tracker.event_code = event.javaClass.simpleName
            tracker.params = event
            // A null or blank referrer leaves page unset.
            installReferrer?.let { ref ->
                if (ref.isNotBlank()) {
                    tracker.page = Page().apply {
                        ref_url = ref
                    }
                }
            }
            sender.send(tracker)
        }
    }

    fun trackPurchase(resultData: Intent) = InAppBillingHelper.onPurchaseResult(context, resultData, ::forwardEvent)

    fun trackPurchase(resultData: String) = InAppBillingHelper.requestPurchase(context, resultData, ::forwardEvent)

    companion object InstallPrefs {
        private const val SDK_TYPE = "AA"
        private const val SDK_VERSION = "0.3.5"
        private const val KEY_IS_INSTALLED = "kakao-ad-tracker-installed"
        private const val KEY_INSTALL_REFERRER = "kakao-ad-tracker-install-referrer"

        // The flag is stored as "Y" when true and written as null when false, and any other stored
        // value reads as false.
        var isInstalled: Boolean
            get() = PrefsStore.getString(KEY_IS_INSTALLED, null) == "Y"
            set(value) = PrefsStore.putString(KEY_IS_INSTALLED, if (value) "Y" else null)

        var installReferrer: String?
            get() = PrefsStore.getString(KEY_INSTALL_REFERRER, null)
            set(value) = PrefsStore.putString(KEY_INSTALL_REFERRER, value)
    }
}
