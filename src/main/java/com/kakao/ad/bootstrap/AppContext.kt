/*
 * Holds the process-wide Context and foreground monitor that the other helpers read, and wraps a
 * few package-manager lookups around them. Both lateinit fields must be assigned, as
 * SdkInitializer.initialize does, before any method here runs. Otherwise Kotlin throws
 * UninitializedPropertyAccessException. Lookups that may throw catch every Exception and return
 * null instead.
 */
package com.kakao.ad.bootstrap

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import com.kakao.ad.tracking.Disposable
import com.kakao.ad.tracking.ForegroundMonitor

@SuppressLint("StaticFieldLeak")
object AppContext {
    lateinit var context: Context
    lateinit var activityObserver: ForegroundMonitor

    /**
     * Passes the callback straight to the monitor and returns its Disposable, which the caller
     * keeps in order to unsubscribe.
     */
    fun observeActivity(onNext: (Boolean) -> Unit): Disposable {
        return activityObserver.subscribe(onNext)
    }

    fun getPackageName(): String = context.packageName

    /**
     * @return metaData of ApplicationInfo or null (if exception occurs)
     */
    fun getMetaData(): Bundle? {
        return try {
            // If the cached ApplicationInfo carries no meta-data, it re-queries the package
            // manager with GET_META_DATA, and the result can still be null.
            context.applicationInfo.metaData ?: context.packageManager.getApplicationInfo(
                getPackageName(),
                PackageManager.GET_META_DATA
            ).metaData
        } catch (e: Exception) {
            null
        }
    }

    /**
     * @return versionName of PackageInfo or null (if exception occurs)
     */
    fun getVersionName(): String? {
        return try {
            context.packageManager.getPackageInfo(getPackageName(), 0).versionName
        } catch (e: Exception) {
            null
        }
    }

    /**
     * checkCallingOrSelfPermission checks the calling process during an IPC call and this process
     * otherwise.
     */
    fun hasPermission(permission: String): Boolean =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /**
     * receiverName is resolved inside this app's own package. An unknown name makes the lookup
     * throw, so null is returned.
     */
    fun getReceiverInfo(receiverName: String, flags: Int): ActivityInfo? {
        return try {
            context.packageManager.getReceiverInfo(
                ComponentName(getPackageName(), receiverName),
                flags
            )
        } catch (e: Exception) {
            null
        }
    }
}
