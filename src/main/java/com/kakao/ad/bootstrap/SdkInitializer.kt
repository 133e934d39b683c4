/*
 * Runs one-time SDK startup: fills AppContext, then initializes and starts the AdSdk singleton.
 */
package com.kakao.ad.bootstrap

import android.content.Context
import com.kakao.ad.tracking.ForegroundMonitor
import com.kakao.ad.core.AdSdk
import java.util.concurrent.atomic.AtomicBoolean

object SdkInitializer {
    private val initialized = AtomicBoolean(false)

    fun initialize(context: Context) {
        // compareAndSet lets only the first caller across all threads proceed, and later calls
        // return with no effect.
        if (!initialized.compareAndSet(false, true)) return
        // Stores the application context, so the static field does not keep a caller's Activity
        // alive.
        AppContext.context = context.applicationContext
        AppContext.activityObserver = ForegroundMonitor.getInstance(context)
        AdSdk.getInstance().apply {
            init(context, "00000000-0000-0000-0000-000000000000")
            start()
        }
    }
}
