/*
 * Typed get and put calls on the app's default SharedPreferences. The preferences object is
 * obtained when PrefsStore is first touched, so AppContext.context must be assigned before then.
 * Writes go through the core-ktx edit block, which applies changes asynchronously by default.
 */
package com.kakao.ad.bootstrap

import android.content.SharedPreferences
import android.preference.PreferenceManager
import androidx.core.content.edit

object PrefsStore {

    private val pref: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(AppContext.context)

    fun getBoolean(key: String, defaultValue: Boolean): Boolean =
        pref.getBoolean(key, defaultValue)

    fun putBoolean(key: String, value: Boolean) =
        pref.edit { putBoolean(key, value) }

    fun getLong(key: String, defaultValue: Long): Long =
        pref.getLong(key, defaultValue)

    fun getString(key: String, defaultValue: String?): String? =
        pref.getString(key, defaultValue)

    fun putLong(key: String, value: Long) =
        pref.edit { putLong(key, value) }

    /**
     * Passing null for value makes SharedPreferences remove the key.
     */
    fun putString(key: String, value: String?) =
        pref.edit { putString(key, value) }
}
