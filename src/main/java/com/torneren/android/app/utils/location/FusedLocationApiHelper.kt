/*
 * Keeps the last location it read in currentLocation. init fills it, and getLocation returns it
 * while fresh enough or else reads the system's last known fused-provider fix. It never requests a
 * new fix, and it gives null without location permission.
 */
package com.torneren.android.app.utils.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.hearst.android.hub.androidutils.permissions.hasLocationPermissions

/**
 * The device's location from Android's fused location provider.
 */
class FusedLocationApiHelper(private val context: Context) {

    var currentLocation: Location? = null
        private set

    fun init() {
        currentLocation = lastKnownLocation()
    }

    /** With [useCache], a location younger than [minimumTimeIntervalInMillis] is given again. */
    suspend fun getLocation(useCache: Boolean, minimumTimeIntervalInMillis: Long): Location? {
        val cached = currentLocation
        // Age is measured from Location.time, the fix's wall-clock time. With a 60 000 ms limit, a
        // fix 59 s old is reused.
        if (useCache && cached != null && System.currentTimeMillis() - cached.time < minimumTimeIntervalInMillis) {
            return cached
        }
        // A null read returns null and leaves the previous currentLocation in place.
        return lastKnownLocation()?.also { currentLocation = it }
    }

    @SuppressLint("MissingPermission")
    private fun lastKnownLocation(): Location? =
        if (hasLocationPermissions(context)) {
            context.getSystemService(LocationManager::class.java)?.getLastKnownLocation(LocationManager.FUSED_PROVIDER)
        } else null
}
