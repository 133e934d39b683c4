package com.kakao.ad.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Keeps the install referrer that ReferrerReceiver hands on, so that later events carry it as
 * their page.
 */
class InstallReferrerReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AdTracker.installReferrer = intent.getStringExtra("referrer")
    }
}
