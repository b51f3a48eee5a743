/*
 * Keeps the zip table and the two active zips in shared preferences. It also turns a Location into
 * a zip through the platform Geocoder, off the main thread, with failures returned as
 * ZipResult.Error values.
 */
package com.torneren.android.app.utils.location

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import com.google.gson.reflect.TypeToken
import com.hearst.magnumapi.network.gson.AppGson
import com.torneren.android.app.utils.SharedPrefsUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.Locale

/** The zip lookup table: zip to place name, in the order added. */
class ZipQueries private constructor() {

    /**
     * Parses the stored JSON on every call. When nothing is stored, "{}" gives an empty map. The
     * LinkedHashMap type keeps the stored order.
     */
    fun getZips(): Map<String, String> =
        AppGson.CUSTOM.fromJson(SharedPrefsUtils.prefs.getString(KEY, null) ?: "{}", object : TypeToken<LinkedHashMap<String, String>>() {}.type)

    fun add(zip: String, name: String) {
        // Rewrites the whole table on each add. Adding 10002 to {10001} stores both in that order.
        // Adding a zip that is already present replaces its name and keeps its position.
        SharedPrefsUtils.prefs.edit().putString(KEY, AppGson.CUSTOM.toJson(getZips() + (zip to name))).apply()
    }

    companion object {
        private const val KEY = "zip_table"
        private val singleton by lazy { ZipQueries() }
        fun getInstance(): ZipQueries = singleton
    }
}

/** The zips that are in use: the one of the user's location and the one follow-me weather follows. */
object ActiveZipTracker {
    private const val FOLLOW_ME = "follow_me_zip"
    private const val CURRENT = "current_location_zip"

    /**
     * Null until the matching setter has run.
     */
    val followMeZip: String? get() = SharedPrefsUtils.prefs.getString(FOLLOW_ME, null)
    val userCurrentLocationZip: String? get() = SharedPrefsUtils.prefs.getString(CURRENT, null)

    fun setFollowMeZip(zip: String) = SharedPrefsUtils.prefs.edit().putString(FOLLOW_ME, zip).apply()
    fun setUserCurrentLocationZip(zip: String) = SharedPrefsUtils.prefs.edit().putString(CURRENT, zip).apply()
}

/** Reverse geocoding through Android's [Geocoder]. */
class AddressResolverImpl(private val geocoder: Geocoder) {

    /**
     * Asks for at most one address. getFromLocation blocks and can throw IOException, which
     * ZipGetter catches.
     */
    @Suppress("DEPRECATION")
    fun getAddresses(location: Location): List<Address> = geocoder.getFromLocation(location.latitude, location.longitude, 1) ?: emptyList()

    companion object {
        // Locale.US sets the locale used for the returned addresses.
        fun getAddressResolver(context: Context) = AddressResolverImpl(Geocoder(context, Locale.US))
    }
}

sealed class ZipResult {
    data class Ok(val zip: String) : ZipResult()
    data class Error(val errorType: String) : ZipResult()
}

class ZipGetter(@Suppress("UNUSED_PARAMETER") context: Context, private val addressResolver: AddressResolverImpl) {

    /**
     * Runs on the IO dispatcher because the geocoder call blocks. The zip is the first non-null
     * postalCode among the returned addresses.
     */
    suspend fun getZipForLocation(location: Location): ZipResult = withContext(Dispatchers.IO) {
        // Geocoder.isPresent is false when the platform has no geocoder service; in that case no
        // lookup is tried.
        if (!Geocoder.isPresent()) return@withContext ZipResult.Error("no geocoder")
        try {
            addressResolver.getAddresses(location).firstNotNullOfOrNull { it.postalCode }?.let { ZipResult.Ok(it) }
                ?: ZipResult.Error("no zip at this location")
        } catch (e: IOException) {
            ZipResult.Error("geocoder failed: ${e.message}")
        }
    }
}
