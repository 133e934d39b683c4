/*
 * Schedules retries for failed sends. requestRetry marks a retry as pending and posts checkTask,
 * which subscribes to Wi-Fi state and posts onRetry 5 seconds after each switch to connected.
 * onConnectivityChanged clears the mark, so the next checkTask drops the subscription, and it
 * retries at once when connected. Every task runs on the main looper.
 */
package com.kakao.ad.tracking

import android.os.Handler
import android.os.Looper
import com.kakao.ad.bootstrap.NetworkUtil
import java.util.concurrent.atomic.AtomicBoolean

internal class RetryHandler(private val onRetry: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())
    private val retryScheduled = AtomicBoolean()

    private val retryTask = Runnable {
        onRetry()
    }

    private var disposable: Disposable? = null
    private var connected = false

    private val checkTask = Runnable {
        // 실패 이력이 더이상 없는 경우 disposable 연결 해제
        if (retryScheduled.get().not()) {
            disposable?.dispose()
            disposable = null
            return@Runnable
        }

        if (disposable != null) return@Runnable

        // This is reset so that the first connected value from the new subscription counts as a
        // change.
        connected = false
        disposable = NetworkUtil.observeWifi { connected ->
            if (this.connected != connected) {
                this.connected = connected
                if (connected) {
                    handler.removeCallbacks(retryTask)
                    handler.postDelayed(retryTask, 5000L) // retry after 5 seconds
                } else {
                    handler.removeCallbacks(retryTask)
                }
            }
        }
    }

    fun onConnectivityChanged(connected: Boolean) {
        // 같은 이벤트가 두번 이상 발생하지 않도록
        if (retryScheduled.compareAndSet(true, false)) {
            handler.post(checkTask)
        }

        if (connected) {
            // 연결되면 즉시 재시도
            handler.post(retryTask)
        }
    }

    fun requestRetry() {
        // 같은 이벤트가 두번 이상 선언되지 않도록
        if (retryScheduled.compareAndSet(false, true))
        handler.post(checkTask)
    }
}
