package com.kakao.ad.log2

import android.util.Log

internal class AndroidLogger : LogWriter {

    private val tag = "KakaoAdTracker"

    // Priority flags: 2 = error, 4 = warning, 8 = info, 16 = debug, 32 = verbose
    override fun log(priority: Int, message: String, throwable: Throwable?) {
        // Any priority outside the five listed flags is dropped silently, and flags are matched
        // exactly, so combined bits log nothing.
        when (priority) {
            16 -> Log.d(tag, message, throwable)
            8 -> Log.i(tag, message, throwable)
            32 -> Log.v(tag, message, throwable)
            4 -> Log.w(tag, message, throwable)
            2 -> Log.e(tag, message, throwable)
        }
    }
}
