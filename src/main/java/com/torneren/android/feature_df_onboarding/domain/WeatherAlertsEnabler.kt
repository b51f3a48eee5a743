/*
 * The storm and lightning toggles share toggle. Turning on registers through TwcUtils, which also
 * saves the location, and turning off unregisters through TwcAlertManager. The SevereWeatherStore
 * flag and the Braze attribute change only when that call returns true. The severe-weather toggle
 * makes no network call, and the extra flags only reach the debug log.
 */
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

    /**
     * For example, enabling without location permission finds no location, returns false and
     * leaves the stored flag off, as the test checks.
     */
    suspend fun toggleStormApproachingAlerts(enabled: Boolean, neededToRequestLocation: Boolean, openedSystemSettings: Boolean): Boolean {
        log("storm approaching", enabled, neededToRequestLocation, openedSystemSettings)
        return toggle(enabled, { TwcUtils.registerForStormApproaching(showToasts = false) }, twcAlertManager::unregisterForStormApproaching) {
            // This runs only on success, with the new state, so a failed turn-off leaves the store
            // saying enabled.
            severeWeatherStore.setStormApproachingEnabled(it)
            brazeAnalytics.setStormApproachingOn(it)
        }
    }

    suspend fun toggleLightningNearbyAlerts(enabled: Boolean, neededToRequestLocation: Boolean, openedSystemSettings: Boolean): Boolean {
        log("lightning nearby", enabled, neededToRequestLocation, openedSystemSettings)
        return toggle(enabled, { TwcUtils.registerForNearbyLightning(showToasts = false) }, twcAlertManager::unregisterForNearbyLightning) {
            severeWeatherStore.setLightningNearbyEnabled(it)
            brazeAnalytics.setLightningNearbyOn(it)
        }
    }

    /** Registers or unregisters; on success [save]s the new state. */
    private suspend fun toggle(
        enabled: Boolean,
        register: suspend () -> Boolean,
        unregister: suspend () -> Boolean,
        save: (Boolean) -> Unit
    ): Boolean = (if (enabled) register() else unregister()).also { if (it) save(enabled) }

    /** Follow-me severe weather alerts need no registration. */
    fun toggleSevereWeatherAlerts(enabled: Boolean, neededToRequestLocation: Boolean): Boolean {
        log("severe weather", enabled, neededToRequestLocation, false)
        // Sets the stored flag and Braze attributes unconditionally, then refreshes the user's
        // severe-weather zips in Braze.
        severeWeatherStore.setFollowMeEnabled(enabled)
        brazeAnalytics.setFollowMeWeatherOn(enabled)
        brazeAnalytics.refreshUserSevereWeatherZips()
        return true
    }

    private fun log(type: String, enabled: Boolean, neededToRequestLocation: Boolean, openedSystemSettings: Boolean) {
        // For example, this logs: Turning storm approaching alerts on (asked for location: false,
        // opened settings: false).
        Timber.tag(LOG_TAG).d("Turning $type alerts ${if (enabled) "on" else "off"} (asked for location: $neededToRequestLocation, opened settings: $openedSystemSettings)")
    }
}
