/*
 * Writes the user's custom attributes to the current Braze user. These are the geohash, the on/off
 * state of the storm-approaching, lightning-nearby and follow-me services, the followed
 * severe-weather zips, the current zip, and push subscriptions by attribute name. Each setter
 * looks the user up afresh and does nothing when Braze has no current user.
 */
package com.torneren.android.app.ads_analytics

import android.content.Context
import com.braze.Braze
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.utils.SharedPrefsUtils
import com.torneren.android.app.utils.location.ActiveZipTracker

/**
 * The user's custom attributes in Braze.
 */
class BrazeAnalytics(private val context: Context, private val severeWeatherStore: SevereWeatherStore) {

    /**
     * A getter, so each call reads Braze's current user at that moment; when it is null, the
     * calling method writes nothing.
     */
    private val user get() = Braze.getInstance(context).currentUser

    fun setUserGeoHash(geoHash: String) {
        user?.setCustomUserAttribute(GEOHASH, geoHash)
    }

    fun unSetUserGeoHash() {
        user?.unsetCustomUserAttribute(GEOHASH)
    }

    fun setStormApproachingOn(on: Boolean) {
        user?.setCustomUserAttribute("storm_approaching", on)
    }

    fun setLightningNearbyOn(on: Boolean) {
        user?.setCustomUserAttribute("lightning_nearby", on)
    }

    fun setFollowMeWeatherOn(on: Boolean) {
        user?.setCustomUserAttribute("follow_me_weather", on)
    }

    /** The zips that severe weather alerts follow: the follow-me zip while follow-me is on. */
    fun refreshUserSevereWeatherZips() {
        // Empty when follow-me is off or no follow-me zip is known, so the attribute becomes an
        // empty array rather than keeping its old zips.
        val zips = listOfNotNull(ActiveZipTracker.followMeZip.takeIf { severeWeatherStore.isFollowMeEnabled })
        user?.setCustomAttributeArray("severe_weather_zips", zips.toTypedArray())
    }

    /** The zip of the user's location, else the default zip. */
    fun updateBrazeCurrentZip() {
        // Example: with no known location zip, the saved default zip string is sent as
        // current_zip.
        user?.setCustomUserAttribute("current_zip", ActiveZipTracker.userCurrentLocationZip ?: SharedPrefsUtils.getDefaultZipString())
    }

    fun setUserPushSubscription(attribute: String, subscribed: Boolean) {
        user?.setCustomUserAttribute(attribute, subscribed)
    }

    private companion object {
        const val GEOHASH = "geohash"
    }
}
