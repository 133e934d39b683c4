package com.kakao.ad.tracking

import com.kakao.ad.bootstrap.AppContext
import com.kakao.ad.common.json.Tracker
import com.kakao.ad.log.Logger
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Sends trackers to the event service. Each one is first written to the disk cache, then posted
 * oldest first and removed once the service took it; a failed post stays cached and is tried again
 * through RetryHandler.
 */
internal class EventSender {
    private val cacheStore = CacheStore(AppContext.context) { reader -> post(reader) }
    private val retryHandler = RetryHandler { cacheStore.readData() }

    fun send(tracker: Tracker) {
        cacheStore.writeData { tracker.toJson() }
        cacheStore.readData()
    }

    // runs on CacheStore's worker thread
    private fun post(reader: CacheStore.CacheReader) {
        try {
            postJson(reader.readString())
        } catch (e: Exception) {
            Logger.verbose("Failed to send an event", e)
            reader.abortEntry()
            retryHandler.requestRetry()
            return
        }
        reader.removeEntry()
        cacheStore.readData()
    }

    private fun postJson(json: String) {
        // The system property kakao.ad.eventUrl points the events elsewhere.
        val connection = URL(System.getProperty("kakao.ad.eventUrl", EVENT_URL)).openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection) connection.sslSocketFactory = SslConfig
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            connection.outputStream.use { it.write(json.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            if (status !in 200..299) throw IllegalStateException("Invalid HTTP response [$status]")
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val EVENT_URL = "https://ad-tracker.example/v1/events"
    }
}
