/*
 * Tracks whether the device is on Wi-Fi while the app is in the foreground, and pushes that
 * boolean to subscribers. Activity start and stop reports and every subscribe or dispose call lead
 * into refresh, which registers the connectivity receiver only when both conditions hold and drops
 * it otherwise. Each broadcast then re-reads the Wi-Fi state and emits only when it changes. The
 * observers, lastEmitted, registered and foreground fields are shared by these paths and are meant
 * to be touched on the main thread.
 */
package com.kakao.ad.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.support.annotation.MainThread
import com.kakao.ad.bootstrap.AppContext
import com.kakao.ad.bootstrap.NetworkUtil
import java.util.concurrent.CopyOnWriteArrayList

@MainThread
internal class ActivityMonitor {
    /**
     * Copy-on-write lets a callback dispose its own subscription during the forEach in
     * notifyObservers without breaking the iteration.
     */
    private val observers = CopyOnWriteArrayList<NetworkSubscription>()
    /**
     * Last value sent to observers while registered; a new value is emitted only when it differs.
     * It is cleared on unregister, so that registering again sends the current state.
     */
    private var lastEmitted = false
    private var registered = false
    private var foreground = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            notifyObservers()
        }
    }

    init {
        AppContext.observeActivity { started ->
            if (foreground != started) {
                foreground = started
                refresh()
            }
        }
    }

    @MainThread
    fun observe(onNext: (Boolean) -> Unit): Disposable {
        val disposable = NetworkSubscription(onNext) {
            observers.remove(it)
            refresh()
        }
        observers.add(disposable)
        // The new subscriber gets the current value at once, and that value is false while
        // unregistered. Then refresh may register the receiver. For example, the first subscriber
        // in the foreground on Wi-Fi gets false here, then true from notifyObservers.
        disposable.emit(registered and lastEmitted)
        refresh()
        return disposable
    }

    /**
     * The receiver stays registered only while the app is in the foreground and at least one
     * observer exists.
     */
    private fun refresh() {
        if (registered) {
            if (foreground.not() || observers.isEmpty()) {
                unregister()
            }
        } else {
            if (foreground and observers.isNotEmpty()) {
                register()
                notifyObservers()
            }
        }
    }

    private fun notifyObservers() {
        // This reads false while unregistered, so a late broadcast reports no connection.
        val connected = registered && NetworkUtil.isWifi()
        if (lastEmitted != connected) {
            lastEmitted = connected
            observers.forEach { it.emit(connected) }
        }
    }

    private fun register() {
        if (!registered) {
            registered = true
            AppContext.context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        }
    }

    private fun unregister() {
        if (registered) {
            registered = false
            // No false is emitted here, so observers keep their last value until the receiver is
            // registered again.
            lastEmitted = false
            // A failed unregister is swallowed, and registered is already false, so the next
            // refresh can register again.
            try {
                AppContext.context.unregisterReceiver(receiver)
            } catch (ignore: Exception) {
            }
        }
    }

    private class NetworkSubscription(private val downstream: (Boolean) -> Unit, private val onDisposed: (NetworkSubscription) -> Unit) : Disposable {
        private var disposed = false

        @MainThread
        override fun dispose() {
            // This makes dispose idempotent, so onDisposed, which removes the subscription and
            // refreshes, runs once.
            if (disposed.not()) {
                disposed = true
                onDisposed(this)
            }
        }

        fun emit(connected: Boolean) {
            if (disposed) return
            downstream(connected)
        }
    }
}
