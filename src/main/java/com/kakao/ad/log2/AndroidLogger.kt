package com.kakao.ad.log2

import android.util.Log

internal class AndroidLogger : LogWriter {

    private val tag = "KakaoAdTracker"

    // Priority flags, as Logger numbers them: 2 = verbose, 4 = debug, 8 = info, 16 = warning, 32 = error
    override fun log(priority: Int, message: String, throwable: Throwable?) {
        // Any priority outside the five listed flags is dropped silently, and flags are matched
        // exactly, so combined bits log nothing.
        when (priority) {
            4 -> Log.d(tag, message, throwable)
            8 -> Log.i(tag, message, throwable)
            2 -> Log.v(tag, message, throwable)
            16 -> Log.w(tag, message, throwable)
            32 -> Log.e(tag, message, throwable)
        }
    }
}
