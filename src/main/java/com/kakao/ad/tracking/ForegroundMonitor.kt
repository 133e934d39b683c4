/*
 * Counts activity lifecycle callbacks to know whether the app has any started or resumed activity,
 * and tells subscribers when the started state changes. A state becoming true is dispatched at
 * once. Becoming false waits 700 ms in a main-thread Handler check, so moving from one activity to
 * another produces no false-then-true flicker. When the last activity is destroyed outside a
 * configuration change, false is dispatched at once. Counters and flags are plain fields, so every
 * call is expected on the main thread.
 */
package com.kakao.ad.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.annotation.MainThread
import java.util.concurrent.CopyOnWriteArrayList

@MainThread
class ForegroundMonitor private constructor(application: Application) {
    /**
     * Counters are clamped back to 0 on decrement, so they never go negative.
     */
    private var createdCount: Int = 0
    private var startedCount: Int = 0
    private var resumedCount: Int = 0

    /**
     * The flags hold the state last dispatched and can differ from the counters during the 700 ms
     * delay.
     */
    private var startedFlag: Boolean = false
    private var resumedFlag: Boolean = false

    private val startedObservers = CopyOnWriteArrayList<Subscription<Boolean>>()
    private val resumedObservers = CopyOnWriteArrayList<Subscription<Boolean>>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Runs 700 ms after the resumed count reached zero and reports false only if nothing has
     * resumed since.
     */
    private val resumeCheck = Runnable {
        if (resumedCount <= 0 && resumedFlag) {
            resumedFlag = false
            for (s in resumedObservers) {
                s.dispatch(false)
            }
        }
    }

    init {
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
                onPaused()
            }

            override fun onActivityStarted(activity: Activity) {
                onStarted()
            }

            override fun onActivityDestroyed(activity: Activity) {
                onDestroyed(activity.isChangingConfigurations)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
                onStopped()
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                onCreated()
            }

            override fun onActivityResumed(activity: Activity) {
                onResumed()
            }
        })
    }

    /**
     * Reports resumed false before started false, so observers never see resumed without started.
     */
    private val startCheck = Runnable {
        if (startedCount <= 0) {
            if (resumedFlag) {
                resumedFlag = false
                for (s in resumedObservers) {
                    s.dispatch(false)
                }
            }
            if (startedFlag) {
                startedFlag = false
                for (s in startedObservers) {
                    s.dispatch(false)
                }
            }
        }
    }

    private fun onCreated() {
        createdCount++
    }

    private fun onDestroyed(changingConfigurations: Boolean) {
        // When the last activity is destroyed, both states are reported false at once instead of
        // waiting for the delayed checks. Those checks are then cancelled so they cannot fire a
        // second time. An activity destroyed for a configuration change, such as a rotation, is
        // created again at once, so that is left to the delayed checks.
        createdCount--
        if (createdCount <= 0) {
            createdCount = 0
            if (resumedFlag && !changingConfigurations) {
                resumedFlag = false
                for (s in resumedObservers) {
                    s.dispatch(false)
                }
                cancelCallback(resumeCheck)
            }
            if (startedFlag && !changingConfigurations) {
                startedFlag = false
                for (s in startedObservers) {
                    s.dispatch(false)
                }
                cancelCallback(startCheck)
            }
        }
    }

    private fun onPaused() {
        resumedCount--

        if (resumedCount <= 0) {
            resumedCount = 0
            // Example: A pauses at t=0 and posts this check for t=700. B resumes at t=100, the
            // count becomes 1, and with resumedFlag still true nothing is dispatched. At t=700 the
            // check sees count 1 and does nothing.
            postCallback(resumeCheck)
        }
    }

    private fun onResumed() {
        resumedCount++
        if (resumedCount == 1) {
            // A resume also raises the started state when it is false.
            if (!startedFlag) {
                startedFlag = true
                for (s in startedObservers) {
                    s.dispatch(true)
                }
                // Cancels any pending started check so that a stale false is not dispatched later.
                cancelCallback(startCheck)
            }

            if (!resumedFlag) {
                resumedFlag = true
                for (s in resumedObservers) {
                    s.dispatch(true)
                }
                cancelCallback(resumeCheck)
            }
        }
    }

    private fun onStarted() {
        startedCount++
        if (startedCount == 1) {
            if (!startedFlag) {
                startedFlag = true
                for (s in startedObservers) {
                    s.dispatch(true)
                }
                cancelCallback(startCheck)
            }
        }
    }

    private fun onStopped() {
        startedCount--
        if (startedCount <= 0) {
            startedCount = 0
            postCallback(startCheck)
        }
    }

    private fun cancelCallback(runnable: Runnable) {
        handler.removeCallbacks(runnable)
    }

    private fun postCallback(runnable: Runnable) {
        // Removing first restarts the delay from the latest call instead of queuing two checks.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, 700)
    }

    @MainThread
    fun subscribe(onNext: (Boolean) -> Unit): Disposable {
        // Disposing removes it from the list; CopyOnWriteArrayList lets this happen during a
        // dispatch loop without breaking the iteration.
        val subscription = Subscription(onNext) { observer -> startedObservers.remove(observer) }
        startedObservers.add(subscription)

        // immediately dispatch the current state
        subscription.dispatch(startedFlag)
        return subscription
    }

    private class Subscription<T>(
            private val downstream: (T) -> Unit,
            private val onDisposed: (Subscription<T>) -> Unit
    ) : Disposable {
        /**
         * Once set, dispatch does nothing, which also covers a dispatch loop still walking an
         * older copy of the list.
         */
        private var disposed = false

        @MainThread
        override fun dispose() {
            if (disposed) {
                return
            }
            disposed = true
            onDisposed(this)
        }

        fun dispatch(value: T) {
            if (disposed) {
                return
            }
            downstream(value)
        }
    }

    companion object {
        /**
         * Held for the life of the process.
         */
        private var instance: ForegroundMonitor? = null

        fun getInstance(context: Context): ForegroundMonitor {
            // Throws ClassCastException if the application context is not an Application.
            val application = context.applicationContext as Application
            // One monitor for the process, so its callbacks are registered on the application once.
            return instance ?: ForegroundMonitor(application).also { instance = it }
        }
    }
}
