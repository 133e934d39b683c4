package com.kakao.ad.log2

/**
 * One destination of Logger's messages; priority is one of Logger's level flags.
 */
interface LogWriter {
    fun log(priority: Int, message: String, throwable: Throwable?)
}
