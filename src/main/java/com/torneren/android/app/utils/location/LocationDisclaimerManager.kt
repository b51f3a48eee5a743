/*
 * Once startMonitoring registers it, the foreground event and the permission-granted event both
 * run the same check. The check shows a dialog on the active screen while permission is held and
 * the stored flag is false. Only Accept sets the flag, so after Decline or a dismissal the dialog
 * returns at the next event.
 */
package com.torneren.android.app.utils.location

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.hearst.android.hub.androidutils.permissions.hasLocationPermissions
import com.torneren.android.app.R
import com.torneren.android.app.support.events.AppStateEvent
import com.torneren.android.app.support.events.UserGrantedLocationPermissionEvent
import com.torneren.android.app.support.events.registerToEventBus
import com.torneren.android.app.utils.Foreground
import com.torneren.android.app.utils.SharedPrefsUtils
import org.greenrobot.eventbus.Subscribe

interface ILocationDisclaimerManager {
    fun startMonitoring()
    fun getHasUserAcceptedDisclaimer(): Boolean
}

/**
 * Asks the user to accept the background location disclaimer once location is granted, until accepted.
 */
class LocationDisclaimerManager(private val context: Context) : ILocationDisclaimerManager {

    override fun startMonitoring() = registerToEventBus(this)

    /**
     * Stays false until Accept is tapped; nothing in this class resets it.
     */
    override fun getHasUserAcceptedDisclaimer(): Boolean = SharedPrefsUtils.prefs.getBoolean(KEY, false)

    @Subscribe
    fun onAppForegrounded(event: AppStateEvent.OnAppForegroundedEvent) = showDisclaimerIfNeeded()

    @Subscribe
    fun onUserGrantedLocationPermission(event: UserGrantedLocationPermissionEvent) = showDisclaimerIfNeeded()

    private fun showDisclaimerIfNeeded() {
        if (!hasLocationPermissions(context) || getHasUserAcceptedDisclaimer()) return
        // The dialog is built on the main thread after the current event. If no HTVActivity is
        // resumed by then, nothing is shown and the next event tries again.
        Handler(Looper.getMainLooper()).post {
            val activity = Foreground.getActiveActivity() ?: return@post
            AlertDialog.Builder(activity)
                .setTitle(R.string.location_disclaimer_title)
                .setMessage(R.string.location_disclaimer_text)
                .setPositiveButton(R.string.accept) { _, _ -> SharedPrefsUtils.prefs.edit().putBoolean(KEY, true).apply() }
                .setNegativeButton(R.string.decline, null)
                .show()
        }
    }

    private companion object {
        const val KEY = "location_disclaimer_accepted"
    }
}
