package com.torneren.android.feature_df_onboarding.domain

import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.utils.TwcAlertManager
import com.torneren.android.app.utils.TwcUtils
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG
import timber.log.Timber

/**
 * Turns the weather alert types on and off: the TWC registration where the type has one, the saved
 * state and the Braze attribute. Each toggle returns whether it succeeded.
 */
class WeatherAlertsEnabler(
    private val severeWeatherStore: SevereWeatherStore,
    private val brazeAnalytics: BrazeAnalytics,
    private val twcAlertManager: TwcAlertManager
) {

    suspend fun toggleStormApproachingAlerts(enabled: Boolean, neededToRequestLocation: Boolean, openedSystemSettings: Boolean): Boolean {
        log("storm approaching", enabled, neededToRequestLocation, openedSystemSettings)
        val done = if (enabled) TwcUtils.registerForStormApproaching(showToasts = false) else twcAlertManager.unregisterForStormApproaching()
        if (done) {
            severeWeatherStore.setStormApproachingEnabled(enabled)
            brazeAnalytics.setStormApproachingOn(enabled)
        }
        return done
    }

    suspend fun toggleLightningNearbyAlerts(enabled: Boolean, neededToRequestLocation: Boolean, openedSystemSettings: Boolean): Boolean {
        log("lightning nearby", enabled, neededToRequestLocation, openedSystemSettings)
        val done = if (enabled) TwcUtils.registerForNearbyLightning(showToasts = false) else twcAlertManager.unregisterForNearbyLightning()
        if (done) {
            severeWeatherStore.setLightningNearbyEnabled(enabled)
            brazeAnalytics.setLightningNearbyOn(enabled)
        }
        return done
    }

    /** Follow-me severe weather alerts need no registration. */
    fun toggleSevereWeatherAlerts(enabled: Boolean, neededToRequestLocation: Boolean): Boolean {
        log("severe weather", enabled, neededToRequestLocation, false)
        severeWeatherStore.setFollowMeEnabled(enabled)
        brazeAnalytics.setFollowMeWeatherOn(enabled)
        brazeAnalytics.refreshUserSevereWeatherZips()
        return true
    }

    private fun log(type: String, enabled: Boolean, neededToRequestLocation: Boolean, openedSystemSettings: Boolean) {
        Timber.tag(LOG_TAG).d("Turning $type alerts ${if (enabled) "on" else "off"} (asked for location: $neededToRequestLocation, opened settings: $openedSystemSettings)")
    }
}
