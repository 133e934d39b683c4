/*
 * Keeps the advertising id and the limit-ad-tracking flag in PrefsStore and passes them to a
 * callback, fetching fresh values from AdvertisingIdClient when the stored copy is older than the
 * update interval. A refresh runs the lookup in a background task, writes any result on the main
 * thread and then counts down a latch. A second background task waits up to five seconds on that
 * latch and then delivers whatever is stored, so after a failure or timeout the callback still
 * gets the previous values. On the refresh path the callback runs on the main thread; with a fresh
 * cache it runs on the caller's thread.
 */
package com.kakao.ad.tracking

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.kakao.ad.bootstrap.PrefsStore
import com.kakao.ad.bootstrap.thread.TaskRunner
import com.kakao.ad.core.AdSdk
import com.kakao.ad.log.Logger
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object AdvertisingIdProvider {

    // how long a cached advertising id is used before it is fetched again, in milliseconds
    private const val UPDATE_AD_ID_INTERVAL = 300000L

    private val adIdKey = "kakao_ad_tracker_adid"
    private val limitAdTrackingKey = "kakao_ad_tracker_limited"
    private val cachedTimeKey = "kakao_ad_tracker_cached_time"

    /**
     * Null until a fetch has succeeded once.
     */
    private fun readAdId() = PrefsStore.getString(adIdKey, null)

    /**
     * Defaults to true, so tracking counts as limited until a fetch succeeds.
     */
    private fun readLimitAdTracking() = PrefsStore.getBoolean(limitAdTrackingKey, true)

    private fun readCachedTime() = PrefsStore.getLong(cachedTimeKey, 0L)

    private fun writeCachedTime(time: Long) {
        PrefsStore.putLong(cachedTimeKey, time)
    }

    private fun writeAdId(adId: String?) {
        PrefsStore.putString(adIdKey, adId)
    }

    private fun writeLimitAdTracking(limited: Boolean) {
        PrefsStore.putBoolean(limitAdTrackingKey, limited)
    }

    /**
     * Returns true when the error means Play services is unavailable, either as the library's
     * exception type or as an IOException with exactly this message; such errors are only logged,
     * not reported. The type check sits behind Class.forName so a missing class is swallowed
     * rather than thrown.
     */
    private fun checkPlayServicesError(error: Throwable): Boolean {
        try {
            Class.forName("com.google.android.gms.common.GooglePlayServicesNotAvailableException")
            if (error is GooglePlayServicesNotAvailableException) {
                return true
            }
        } catch (ignored: Throwable) {
        }

        if (error is IOException && error.message == "Google Play services not available") {
            return true
        }

        return false
    }

    fun fetchAdId(context: Context, callback: (String?, Boolean) -> Unit) {
        // A negative diff means the clock is now before the stored time, which also forces a
        // refresh; the default stored time of 0 makes the first call refresh. Example: stored
        // 1,000,000, now 1,200,000, diff 200,000 is within 300,000, so the cached values are used.
        val diff=System.currentTimeMillis() - readCachedTime()
        if (UPDATE_AD_ID_INTERVAL<diff || 0L>diff) {
            val countDownLatch = CountDownLatch(1)
            TaskRunner.runInBackground {

                var info: AdvertisingIdClient.Info? = null
                try {
                    // Throws ClassNotFoundException when the Play services ads library is not on
                    // the classpath, handled by the first catch.
                    Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient")
                    info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                } catch (e: ClassNotFoundException) {
                    Logger.verbose("Failed to get advertising id: Could not find Google Play services API class.")
                } catch (e: Throwable) {
                    if (checkPlayServicesError(e)) {
                        Logger.verbose("Failed to get advertising id: Google Play services is not available.")
                    } else {
                        Logger.verbose("Failed to get advertising id: ${e.message}")
                        AdSdk.getErrorReporter().report(RuntimeException("Failed to get advertising id: ${e.message}", e))
                    }
                }

                val result = info
                TaskRunner.runOnMainThread {
                    // The time is stored even when the lookup failed, so a failure is not retried
                    // until the interval passes, and the old id and flag stay in place.
                    writeCachedTime(System.currentTimeMillis())
                    if (result != null) {
                        writeAdId(result.id)
                        writeLimitAdTracking(result.isLimitAdTrackingEnabled)
                    }
                    countDownLatch.countDown()
                }
            }

            TaskRunner.runInBackground {
                // Returns on countdown or after five seconds, whichever is first; the boolean
                // result is not used.
                countDownLatch.await(5, TimeUnit.SECONDS)
                TaskRunner.runOnMainThread {
                    callback(readAdId(), readLimitAdTracking())
                }
                // A count still at 1 means the wait timed out; the callback was already given the
                // stored values, and a late result is only written to the cache.
                if (countDownLatch.count > 0L) {
                    AdSdk.getErrorReporter().report(RuntimeException("AdvertisingIdClient.getAdvertisingIdInfo() Timeout occurred"))
                }
            }

        } else {
            // Fresh cache: the callback runs synchronously on the calling thread.
            callback(readAdId(), readLimitAdTracking())
        }

    }
}
