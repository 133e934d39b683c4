package com.kakao.ad.tracking

/**
 * A subscription that can be ended; after dispose the observer hears nothing more.
 */
interface Disposable {
    fun dispose()
}
