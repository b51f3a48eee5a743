/*
 * The single lazily created instance listens for the foreground event once startMonitoring has
 * registered it. It keeps a running count in shared preferences and, at five, shows a dialog on
 * the active screen whose button opens the store page through a market: URI.
 */
package com.torneren.android.app.utils

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.torneren.android.app.R
import com.torneren.android.app.support.events.AppStateEvent
import com.torneren.android.app.support.events.registerToEventBus
import org.greenrobot.eventbus.Subscribe

/** Counts the app's foregroundings and, at the fifth, asks the user to rate the app in the store. */
class StoreRatingsPopupVerifier private constructor() {

    fun startMonitoring() = registerToEventBus(this)

    @Subscribe
    fun onAppForegrounded(event: AppStateEvent.OnAppForegroundedEvent) {
        // The count survives restarts. For example, a stored 4 becomes 5 and shows the dialog, and
        // a stored 5 becomes 6 and never shows it again.
        val launches = SharedPrefsUtils.prefs.getInt(KEY, 0) + 1
        SharedPrefsUtils.prefs.edit().putInt(KEY, launches).apply()
        // The dialog is posted to the main looper and built after this event returns. If no
        // HTVActivity is resumed by then, nothing is shown, and no later count equals five.
        if (launches == 5) Handler(Looper.getMainLooper()).post {
            val activity = Foreground.getActiveActivity() ?: return@post
            AlertDialog.Builder(activity)
                .setTitle(R.string.store_ratings_title)
                .setPositiveButton(R.string.store_ratings_button) { _, _ ->
                    Navigator.launchBrowser(activity, "market://details?id=${activity.packageName}")
                }
                .show()
        }
    }

    companion object {
        private const val KEY = "store_ratings_launches"
        private val singleton by lazy { StoreRatingsPopupVerifier() }
        fun getInstance(): StoreRatingsPopupVerifier = singleton
    }
}
