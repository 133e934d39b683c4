/*
 * Forwards each message to every writer in list order, tagging it with a fixed integer per level:
 * 2, 4, 8, 16 or 32 from verbose to error.
 */
package com.kakao.ad.log

import com.kakao.ad.log2.AndroidLogger
import com.kakao.ad.log2.LogWriter
import com.kakao.ad.log2.StackTraceLogger

object Logger {
    private var writers: List<LogWriter> = listOf(
        AndroidLogger(),
        StackTraceLogger(),
    )

    fun verbose(message: String, e: Throwable? = null) = log(2, message, e)

    fun debug(message: String, e: Throwable? = null) = log(4, message, e)

    fun info(message: String, e: Throwable? = null) = log(8, message, e)

    fun warning(message: String, e: Throwable? = null) = log(16, message, e)

    fun error(message: String, e: Throwable? = null) = log(32, message, e)

    /**
     * Writers run one after another without a try block, so an exception from one writer skips the
     * writers after it.
     */
    private fun log(priority: Int, message: String, e: Throwable?) {
        for (w in writers)
            w.log(priority, message, e)
    }
}
