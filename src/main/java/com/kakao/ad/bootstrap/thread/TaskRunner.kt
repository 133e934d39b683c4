/*
 * Runs lambdas on a cached pool of background threads or posts them to the main looper's queue;
 * neither call waits for the task.
 */
package com.kakao.ad.bootstrap.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object TaskRunner {
    private val background = Executors.newCachedThreadPool()
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    fun runInBackground(task: () -> Unit) {
        background.execute(task)
    }

    fun runOnMainThread(task: () -> Unit) {
        mainHandler.post(task)
    }
}
