/*
 * Builds one URL per alert type from the twc_api_url string, "registrations/", the Braze device id
 * and the type. It then sends a PUT that carries the location or a DELETE, on the IO dispatcher.
 * Every call reports the outcome as a Boolean instead of throwing.
 */
package com.torneren.android.app.utils

import android.content.Context
import android.location.Location
import com.braze.Braze
import com.torneren.android.app.R
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * This device's registrations with the TWC alert service (`twc_api_url`), one for each alert type.
 */
class TwcAlertManager(private val context: Context) {

    private fun url(type: String) =
        context.getString(R.string.twc_api_url) + "registrations/" + Braze.getInstance(context).deviceId + "/" + type

    /**
     * For example, type storm_approaching at 40.7, -74.0 sends PUT to
     * <base>registrations/<deviceId>/storm_approaching?lat=40.7&lng=-74.0.
     */
    suspend fun register(type: String, location: Location): Boolean =
        request("PUT", url(type) + "?lat=${location.latitude}&lng=${location.longitude}")

    suspend fun unregisterForStormApproaching(): Boolean = request("DELETE", url(STORM_APPROACHING))

    suspend fun unregisterForNearbyLightning(): Boolean = request("DELETE", url(LIGHTNING_NEARBY))

    /**
     * Only a 2xx status counts as success, so a 4xx or 5xx returns false without an exception.
     * Reading responseCode opens the connection; any IOException, including a failed connect, is
     * logged as a warning and returns false.
     */
    private suspend fun request(method: String, url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            (connection.responseCode in 200..299).also { connection.disconnect() }
        } catch (e: IOException) {
            Timber.tag(LOG_TAG).w(e, "TWC $method failed")
            false
        }
    }

    companion object {
        const val STORM_APPROACHING = "storm_approaching"
        const val LIGHTNING_NEARBY = "lightning_nearby"
    }
}
