/*
 * Stores string records in a DiskCache under the app's files directory and hands them one at a
 * time to handleData. All disk work runs on an executor with at most one thread, whose idle thread
 * ends after 60 seconds, so writes, reads, removals and trims run one after another in the order
 * they were queued. readData wraps the next snapshot in a CacheReader for the handler, which reads
 * it and then calls removeEntry or abortEntry. Each of these, like writeData, queues its disk
 * operation and then a trim when the cache needs one. IOExceptions are logged and sent to the
 * SDK's error reporter, never rethrown.
 */
package com.kakao.ad.tracking

import android.content.Context
import com.kakao.ad.core.AdSdk
import com.kakao.ad.log.Logger
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CacheStore(
        context: Context,
        private val handleData: (CacheReader) -> Unit
) {
    private val executor = ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, LinkedBlockingQueue<Runnable>())
    private val diskCache = DiskCache("${context.filesDir}/kakaoad_cache")
    /**
     * Keeps at most one read task queued.
     */
    private val readScheduled = AtomicBoolean(false)
    /**
     * Keeps at most one trim task queued.
     */
    private val trimScheduled = AtomicBoolean(false)

    val size
        get() = diskCache.size()

    /**
     * Wraps one snapshot for handleData; its operations are queued on the executor, so they run
     * after the task that is running now.
     */
    inner class CacheReader(private val snapshot: DiskCache.DiskCacheSnapshot) {

        fun readString() = snapshot.read()

        fun removeEntry() {
            executor.execute {
                try {
                    snapshot.remove()
                } catch (e: IOException) {
                    Logger.info("Failed to remove data", e)
                    AdSdk.getErrorReporter().report(RuntimeException("Failed to remove data", e))
                    return@execute
                }

                scheduleTrim()
            }
        }

        fun abortEntry() {
            executor.execute {
                try {
                    snapshot.abort()
                } catch (e: IOException) {
                    Logger.info("Failed to abort data", e)
                    AdSdk.getErrorReporter().report(RuntimeException("Failed to abort data", e))
                    return@execute
                }

                scheduleTrim()
            }
        }
    }

    private fun scheduleTrim() {
        // Called from executor tasks, so the trim is queued behind the task that is running now.
        if (diskCache.needsTrim() && trimScheduled.compareAndSet(false, true)) {
            executor.execute {
                // Cleared before trimming so that a write during the trim can queue another one.
                trimScheduled.set(false)

                try {
                    diskCache.trim()
                } catch (e: IOException) {
                    Logger.info("Failed to trim the cache", e)
                    AdSdk.getErrorReporter().report(RuntimeException("Failed to trim the cache", e))
                }
            }
        }
    }

    fun writeData(getData: () -> String?) {
        // The timestamp is taken at call time, while getData is only evaluated later on the
        // executor; a null result skips the write.
        val time = System.currentTimeMillis()
        executor.execute {
            val data = getData()
            if (data != null) {
                try {
                    diskCache.write(time, data)
                } catch (e: IOException) {
                    Logger.verbose("Failed to write data", e)
                    AdSdk.getErrorReporter().report(RuntimeException("Failed to write data", e))
                    return@execute
                }

                scheduleTrim()
            }
        }
    }

    fun readData() {
        if (readScheduled.compareAndSet(false, true)) {
            executor.execute {
                // Cleared before taking the snapshot so a readData call made from inside
                // handleData can queue the next read.
                readScheduled.set(false)

                val snapshot = diskCache.nextSnapshot()
                if (snapshot != null) {
                    val reader = CacheReader(snapshot)
                    // Runs on the executor thread.
                    handleData(reader)
                }
            }
        }
    }
}
