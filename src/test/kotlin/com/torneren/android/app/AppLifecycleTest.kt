package com.torneren.android.app

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.pubmatic.openwrap.POWConfiguration
import com.torneren.android.app.activity.MainActivity
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.support.DynamicImagesManager
import com.torneren.android.app.support.IDynamicResourcesManager
import com.torneren.android.app.utils.SharedPrefsUtils
import com.torneren.android.app.utils.TwcUtils
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoMoreInteractions
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import servers.StubServers
import java.io.File

class AppLifecycleTest : AppTestBase() {
    /**
     * This is a getter, not a stored value: Koin is stopped after each test, so the store is
     * looked up again on every read.
     */
    private val store get() = GlobalContext.get().get<SevereWeatherStore>()

    /**
     * Returns the state of the last work info under that unique name, or null if nothing was ever
     * enqueued. Tests compare it with ENQUEUED through assertNotEquals, so both null and cancelled
     * pass.
     */
    private fun periodicWork() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("HTVBackgroundLocationService_periodic").get().lastOrNull()?.state

    @Test
    fun foregroundedRefreshesCcpaClearsResourcesAndSchedulesJobs() {
        grantLocation()
        // The cast reaches the image folder of the Koin images manager, which is created so files
        // can be placed in it before launch.
        val images = (GlobalContext.get().get<IDynamicResourcesManager<String>>() as DynamicImagesManager).folder.apply { mkdirs() }
        // setLastModified(0) makes this file as old as a timestamp can be, while the fresh file
        // keeps the current time. Only the stale file is expected to be deleted.
        val stale = File(images, "old.png").apply { writeText("x"); setLastModified(0) }
        val fresh = File(images, "new.png").apply { writeText("x") }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { POWConfiguration.getInstance().ccpa != null }
        assertEquals("1YNN", POWConfiguration.getInstance().ccpa)
        assertFalse(stale.exists())
        assertTrue(fresh.exists())
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork())
        // With location granted, the location disclaimer is expected to be the one and only dialog
        // shown.
        assertEquals(listOf(app.getString(R.string.location_disclaimer_title)), dialogTitles())
    }

    @Test
    fun lostPermissionsTurnWeatherServicesOffAndTellOnlyWhenOn() {
        // The spy replaces Koin's BrazeAnalytics before the activity starts, so the app's calls
        // reach it and can be verified.
        val braze = spyKoin<BrazeAnalytics>()
        grantLocation()
        setLocation(40.7, -74.0)
        // This makes a real PUT to the stub TWC server, so twcRegistrations holds an entry that
        // the revocation must remove.
        runBlocking { assertTrue(TwcUtils.registerForStormApproaching(showToasts = false)) }
        store.setStormApproachingEnabled(true)
        store.setFollowMeEnabled(true)
        // Fine location stays granted and only background location is taken away. This is the case
        // that should turn weather services off.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val revoked = app.getString(R.string.notification_switch_not_set_title)
        // Waits for both the revoked-permission dialog and the server-side unregistration, since
        // they finish on different threads.
        idleUntil { revoked in dialogTitles() && StubServers.twcRegistrations.isEmpty() }
        assertFalse(store.isStormApproachingEnabled || store.isFollowMeEnabled || store.isLightningNearbyEnabled)
        verify(braze).setStormApproachingOn(false)
        verify(braze).setLightningNearbyOn(false)
        verify(braze).setFollowMeWeatherOn(false)
        // Once permission is lost, the background location work is expected to be cancelled or
        // never enqueued.
        assertNotEquals(WorkInfo.State.ENQUEUED, periodicWork())

        // Foregrounded again with nothing on: no dialog, nothing unregistered.
        grantLocation()
        // Registers again so the second pass can show that nothing is unregistered when every
        // switch is already off.
        runBlocking { assertTrue(TwcUtils.registerForStormApproaching(showToasts = false)) }
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // Replays a trip to the background and back on the same activity instead of building a new
        // one.
        screen.pause().stop().start().resume()
        idleUntil { true }
        Thread.sleep(200)
        idleUntil { true }
        // One revoked dialog means the first pass's dialog was not repeated. One registration
        // means the registration made for the second pass survived.
        assertEquals(1, dialogTitles().count { it == revoked })
        assertEquals(1, StubServers.twcRegistrations.size)
    }

    @Test
    fun backgroundedClearsFirstLaunch() {
        SharedPrefsUtils.setAppFirstLaunch(true)
        // Pausing and stopping the activity counts as sending the app to the background.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop()
        // The default of true means this assertion passes only if the key was written as false.
        assertFalse(SharedPrefsUtils.prefs.getBoolean("app_first_launch", true))
    }

    @Test
    fun grantedLocationSchedulesJobs() {
        // Without a location grant, launching schedules no periodic work.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotEquals(WorkInfo.State.ENQUEUED, periodicWork())
        grantLocation()
        @Suppress("DEPRECATION")
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(WorkInfo.State.ENQUEUED, periodicWork())
    }

    @Test
    fun geoHashFollowsPermissionAndLocation() {
        val braze = spyKoin<BrazeAnalytics>()
        // A location is given while permission is not granted, so the app is expected to unset the
        // geohash rather than set one.
        app.setBrazeUserGeoHash(Location("test").apply { latitude = 40.7; longitude = -74.0 })
        verify(braze).unSetUserGeoHash()
        grantLocation()
        // With permission granted but a null location, no Braze call is expected at all.
        app.setBrazeUserGeoHash(null)
        verifyNoMoreInteractions(braze)
        app.setBrazeUserGeoHash(Location("test").apply { latitude = 40.7; longitude = -74.0 })
        // This nine-character value is the hash expected for 40.7, -74.0.
        verify(braze).setUserGeoHash("dr5rs14ye")
    }
}
