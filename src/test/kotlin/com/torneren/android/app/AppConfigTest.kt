/*
 * Checks, against the StubServers stubs, what the app does with a loaded config. It covers stored
 * values, zips, push subscriptions and ad settings, the sunset screen for an unsupported version,
 * push token retry timing, the subscription resync, and turning alerts on and off.
 */
package com.torneren.android.app

import android.os.Looper
import com.pubmatic.openwrap.POWConfiguration
import com.torneren.android.app.ads_analytics.AdLoaderManager
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.feature_sunset.SunsetActivity
import com.torneren.android.app.push.ResyncBrazePushSubscriptions
import com.torneren.android.app.push.UserPushSubscriptionsManager
import com.torneren.android.app.support.events.AppConfigUpdatedEvent
import com.torneren.android.app.utils.SharedPrefsUtils
import com.torneren.android.app.utils.location.ZipQueries
import com.torneren.android.feature_df_onboarding.domain.WeatherAlertsEnabler
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import servers.StubServers
import timber.log.Timber
import java.io.File
import java.nio.file.Files
import java.time.Duration

class AppConfigTest : AppTestBase() {
    private val koin get() = GlobalContext.get()
    private val store get() = koin.get<SevereWeatherStore>()
    /**
     * Keeps each key's text after its first '/', sorted, and the tests compare the result with
     * alert type names such as lightning_nearby.
     */
    private val registrations get() = StubServers.twcRegistrations.keys.map { it.substringAfter('/') }.sorted()

    @Test
    fun loadedConfigIsApplied() {
        val braze = spyKoin<BrazeAnalytics>()
        awaitAppConfig()
        // 1000, zip 10001 and the two subscriptions, with weather unsubscribed, are what the
        // default stub config under stubs/content yields.
        assertEquals(1000L, SharedPrefsUtils.prefs.getLong("push_home_coid", 0))
        assertEquals(setOf("10001"), ZipQueries.getInstance().getZips().keys)
        val subscriptions = koin.get<UserPushSubscriptionsManager>().subscriptionsList
        assertEquals(listOf("breaking_news" to true, "weather" to false), subscriptions.map { it.alertsStandardItem.attribute to it.subscribed })
        verify(braze).updateBrazeCurrentZip()
        assertEquals(app.getAppConfigManager().appConfig, AdLoaderManager.getInstance().openWrapConfigValues)
        idleUntil { POWConfiguration.getInstance().applicationInfo?.storeUrl?.endsWith("id=com.torneren.android.app") == true }
        // No activity was started, so a supported version does not open the sunset screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun unsupportedVersionOpensSunsetUnlessShown() {
        // Points the stub content at a temp folder whose config sets min_supported_version to 2.
        // The finally block restores stubs/content for later tests.
        StubServers.contentDir = Files.createTempDirectory("content").toFile().apply {
            File(this, "config.json").writeText("""{"min_supported_version": 2}""")
        }
        try {
            awaitAppConfig()
        } finally {
            StubServers.contentDir = File("stubs/content")
        }
        val sunset = shadowOf(app).nextStartedActivity
        assertEquals(SunsetActivity::class.java.name, sunset.component!!.className)
        // After the sunset screen is set up from its intent and the config is loaded again, no
        // second sunset screen may be started.
        Robolectric.buildActivity(SunsetActivity::class.java, sunset).setup()
        val event = EventBus.getDefault().getStickyEvent(AppConfigUpdatedEvent::class.java)
        app.getAppConfigManager().initialize()
        // The wait uses identity, so it ends only when a new sticky event object replaces the
        // earlier one.
        idleUntil { EventBus.getDefault().getStickyEvent(AppConfigUpdatedEvent::class.java) !== event }
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun failedPushTokenIsRetriedOnceAfterFiveSeconds() {
        val failures = mutableListOf<String>()
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                if (message.startsWith("Token generation failed")) failures += message
            }
        })
        // Waits for the first failure, advances the main looper 5 s for one retry, then advances
        // 10 s more and pauses 500 ms in real time. It then checks the count is still 2, meaning
        // there was no third attempt.
        idleUntil { failures.size == 1 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        idleUntil { failures.size == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        Thread.sleep(500)
        idleUntil { failures.size == 2 }
        // uprootAll removes every planted tree, not only the one added here.
        Timber.uprootAll()
    }

    @Test
    fun resyncResendsSubscriptionsAndReenablesStoredAlerts() {
        val braze = spyKoin<BrazeAnalytics>()
        awaitAppConfig()
        grantLocation()
        setLocation(40.7, -74.0)
        val resync = koin.get<ResyncBrazePushSubscriptions>()
        runBlocking { resync.execute() }
        // By now breaking_news has been sent twice in total, and nothing is registered because no
        // alert is stored as enabled.
        verify(braze, times(2)).setUserPushSubscription("breaking_news", true)
        assertEquals(emptyList<String>(), registrations)
        store.setStormApproachingEnabled(true)
        store.setLightningNearbyEnabled(true)
        store.setFollowMeEnabled(true)
        runBlocking { resync.execute() }
        // With all three alerts stored as enabled, a second resync registers both types and sets
        // the follow-me attribute.
        assertEquals(listOf("lightning_nearby", "storm_approaching"), registrations)
        verify(braze).setFollowMeWeatherOn(true)
    }

    @Test
    fun weatherAlertsEnablerTogglesRegistrationAndState() = runBlocking {
        val enabler = koin.get<WeatherAlertsEnabler>()
        // Without granted location, the first toggle fails and the store stays off.
        assertFalse(enabler.toggleStormApproachingAlerts(true, false, false))
        assertFalse(store.isStormApproachingEnabled)
        grantLocation()
        setLocation(40.7, -74.0)
        assertTrue(enabler.toggleStormApproachingAlerts(true, false, false))
        assertTrue(enabler.toggleLightningNearbyAlerts(true, false, false))
        assertTrue(store.isStormApproachingEnabled && store.isLightningNearbyEnabled)
        // The saved latitude must match the 40.7 that was set, within 0.001.
        assertEquals(40.7, store.savedStormApproachingLatitude.toDouble(), 0.001)
        assertTrue(enabler.toggleStormApproachingAlerts(false, false, false))
        assertFalse(store.isStormApproachingEnabled)
        // After storm is turned off, only lightning_nearby stays registered.
        assertEquals(listOf("lightning_nearby"), registrations)
        // Turning storm off a second time is expected to return false.
        assertFalse(enabler.toggleStormApproachingAlerts(false, false, false))
        // The follow-me toggle returns true without any registration.
        assertTrue(enabler.toggleSevereWeatherAlerts(true, false))
        assertTrue(store.isFollowMeEnabled)
    }
}
