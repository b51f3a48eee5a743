package com.torneren.android.app.utils

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.torneren.android.app.R
import com.torneren.android.app.support.events.AppStateEvent
import com.torneren.android.app.support.events.registerToEventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Counts the times the app comes to the foreground and, at the [LAUNCHES_BEFORE_POPUP]th, asks the
 * user to rate the app in the store.
 */
class StoreRatingsPopupVerifier private constructor() {

    fun startMonitoring() = registerToEventBus(this)

    @Subscribe
    fun onAppForegrounded(event: AppStateEvent.OnAppForegroundedEvent) {
        val launches = SharedPrefsUtils.prefs.getInt(KEY, 0) + 1
        SharedPrefsUtils.prefs.edit().putInt(KEY, launches).apply()
        if (launches == LAUNCHES_BEFORE_POPUP) Handler(Looper.getMainLooper()).post { showPopup() }
    }

    private fun showPopup() {
        val activity = Foreground.getActiveActivity() ?: return
        AlertDialog.Builder(activity)
            .setTitle(R.string.store_ratings_title)
            .setMessage(R.string.store_ratings_text)
            .setPositiveButton(R.string.store_ratings_button) { _, _ ->
                Navigator.launchBrowser(activity, "market://details?id=${activity.packageName}")
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    companion object {
        private const val KEY = "store_ratings_launches"
        const val LAUNCHES_BEFORE_POPUP = 5
        private val singleton by lazy { StoreRatingsPopupVerifier() }
        fun getInstance(): StoreRatingsPopupVerifier = singleton
    }
}
