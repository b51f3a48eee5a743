/*
 * Reads and writes the app's private htv_prefs SharedPreferences. Every write uses apply, so later
 * reads see the new value at once while the disk write happens in the background.
 */
package com.torneren.android.app.utils

import android.content.Context
import android.content.SharedPreferences
import com.torneren.android.app.utils.location.ZipQueries
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

object SharedPrefsUtils : KoinComponent {

    /**
     * This is a getter that asks Koin for the Context on each access, so Koin must be started
     * before first use.
     */
    val prefs: SharedPreferences
        get() = get<Context>().getSharedPreferences("htv_prefs", Context.MODE_PRIVATE)

    fun getUserPushSubscriptions(): String = prefs.getString("user_push_subscriptions", "") ?: ""

    fun setUserPushSubscriptions(json: String) = prefs.edit().putString("user_push_subscriptions", json).apply()

    fun setAppFirstLaunch(firstLaunch: Boolean) = prefs.edit().putBoolean("app_first_launch", firstLaunch).apply()

    fun setPushHomeCoid(coid: Long) = prefs.edit().putLong("push_home_coid", coid).apply()

    /** The first zip of the zip table, or "" while it is empty. */
    fun getDefaultZipString(): String = ZipQueries.getInstance().getZips().keys.firstOrNull() ?: ""
}
