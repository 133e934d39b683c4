/*
 * Forwards each message to the AdSdk instance, ignoring priority, and appends the throwable's
 * stack trace text when one is given.
 */
package com.kakao.ad.log2

import android.util.Log
import com.kakao.ad.core.AdSdk

internal class StackTraceLogger : LogWriter {

    /**
     * Fetched once at construction, so every call goes to the same instance.
     */
    private val delegate = AdSdk.getInstance()

    override fun log(priority: Int, message: String, throwable: Throwable?) {
        if (throwable == null) {
            delegate.log(message)
        } else {
            delegate.log("${message}\n${Log.getStackTraceString(throwable)}")
        }
    }
}
