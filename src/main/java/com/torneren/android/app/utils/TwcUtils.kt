/*
 * Each register call gets the device location, asks TwcAlertManager to register it for the type,
 * saves its coordinates through the matching SevereWeatherStore setter only on success, and can
 * show a toast. Dependencies are fetched from Koin on every access.
 */
package com.torneren.android.app.utils

import android.content.Context
import android.widget.Toast
import com.torneren.android.app.R
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.utils.location.FusedLocationApiHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Registers this device's location with the TWC alert service; on success the point is saved in
 * [SevereWeatherStore].
 */
object TwcUtils : KoinComponent {

    private val context get() = get<Context>()
    private val twcAlertManager get() = get<TwcAlertManager>()
    private val severeWeatherStore get() = get<SevereWeatherStore>()
    private val fusedLocationApiHelper get() = get<FusedLocationApiHelper>()

    suspend fun registerForStormApproaching(showToasts: Boolean): Boolean =
        register(TwcAlertManager.STORM_APPROACHING, showToasts, severeWeatherStore::setSavedStormApproachingLocation)

    suspend fun registerForNearbyLightning(showToasts: Boolean): Boolean =
        register(TwcAlertManager.LIGHTNING_NEARBY, showToasts, severeWeatherStore::setSavedLightningNearbyLocation)

    private suspend fun register(type: String, showToasts: Boolean, save: (Double, Double) -> Unit): Boolean {
        // The 60_000 ms limit means a cached fix taken 30 s ago is reused, while one taken 90 s
        // ago leads to a fresh read.
        val location = fusedLocationApiHelper.getLocation(useCache = true, minimumTimeIntervalInMillis = 60_000L)
        // When no location is available, for example without permission, no request is sent and
        // the result is false.
        val registered = location != null && twcAlertManager.register(type, location)
        if (registered) save(location!!.latitude, location.longitude)
        // Toasts must be shown on the main thread. The result is returned whether or not a toast
        // was shown.
        if (showToasts) withContext(Dispatchers.Main) {
            Toast.makeText(context, if (registered) R.string.twc_registered else R.string.twc_failed, Toast.LENGTH_SHORT).show()
        }
        return registered
    }
}
