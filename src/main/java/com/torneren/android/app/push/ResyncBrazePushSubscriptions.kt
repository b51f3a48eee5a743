/*
 * Re-sends the user's push subscription state to Braze. execute first re-applies the stored
 * regular alert attributes. It then turns on again, through WeatherAlertsEnabler, each severe
 * weather option that the store reports as enabled. Options that are off are left alone rather
 * than switched off. The weather step suspends, so execute must run inside a coroutine.
 */
package com.torneren.android.app.push

import com.hearst.android.hub.androidutils.miscellaneous.LOG_TAG
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.feature_df_onboarding.domain.WeatherAlertsEnabler

import timber.log.Timber

class ResyncBrazePushSubscriptions(
    private val userPushSubscriptionsManager: UserPushSubscriptionsManager,
    private val severeWeatherStore: SevereWeatherStore,
    private val weatherAlertsEnabler: WeatherAlertsEnabler
) {

    suspend fun execute() {
        subscribeToRegularAlerts()
        subscribeToWeatherAlerts()
    }

    private fun subscribeToRegularAlerts() {
        Timber.tag(LOG_TAG).d("subscribeToRegularAlerts")
        userPushSubscriptionsManager.setPushAlertsAttributesAgain()
    }

    private suspend fun subscribeToWeatherAlerts() {
        Timber.tag(LOG_TAG).d("subscribeToWeatherAlerts")
        // Location is not requested and system settings are passed as not opened, so this resync
        // needs no user interaction; the returned value is only logged.
        if (severeWeatherStore.isStormApproachingEnabled()) {
            val enabled = weatherAlertsEnabler.toggleStormApproachingAlerts(
                enabled = true,
                neededToRequestLocation = false,
                openedSystemSettings = false
            )
            Timber.tag(LOG_TAG).d("Subscribing to storm approaching alerts. Success: $enabled")
        }
        if (severeWeatherStore.isLightningNearbyEnabled()) {
            val enabled = weatherAlertsEnabler.toggleLightningNearbyAlerts(
                enabled = true,
                neededToRequestLocation = false,
                openedSystemSettings = false
            )
            Timber.tag(LOG_TAG).d("Subscribing to lightning nearby alerts. Success: $enabled")
        }
        // Unlike the two toggles above, the result of this call is neither checked nor logged.
        if (severeWeatherStore.isFollowMeEnabled()) {
            Timber.tag(LOG_TAG).d("Subscribing to severe weather alerts.")
            weatherAlertsEnabler.toggleSevereWeatherAlerts(
                true,
                false
            )
        }
    }
}
