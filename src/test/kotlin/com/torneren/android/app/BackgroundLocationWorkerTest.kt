/*
 * Tests HTVBackgroundLocationWorker in two ways: as periodic work the app schedules, and as a
 * worker run directly through TestListenableWorkerBuilder. ZipGeocoder replaces Android's Geocoder
 * through Robolectric's shadow config, so every location resolves to zip 10001. Each test first
 * accepts the location disclaimer through MainActivity. It then moves the simulated location and
 * stops or starts the stub servers, checking which ListenableWorker result comes back, which zips
 * are tracked and when TWC registrations change.
 */
package com.torneren.android.app

import android.content.DialogInterface
import android.location.Address
import android.location.Geocoder
import androidx.appcompat.app.AlertDialog
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.torneren.android.app.activity.MainActivity
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.utils.HTVBackgroundLocationWorker
import com.torneren.android.app.utils.location.ActiveZipTracker
import com.torneren.android.app.utils.location.ILocationDisclaimerManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.mockito.Mockito.mockingDetails
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import servers.StubServers
import java.util.Locale

/** Android's geocoder, which finds zip 10001 everywhere. */
@Implements(Geocoder::class)
class ZipGeocoder {
    /**
     * Ignores the coordinates and the result limit and returns a single US address.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int) = listOf(Address(Locale.US).apply { postalCode = "10001" })

    companion object {
        // Reporting true lets code that checks for a geocoder before using it go ahead.
        @JvmStatic
        @Implementation
        fun isPresent() = true
    }
}

/**
 * Applies the geocoder shadow to every test in this class.
 */
@Config(shadows = [ZipGeocoder::class])
class BackgroundLocationWorkerTest : AppTestBase() {
    private val store get() = GlobalContext.get().get<SevereWeatherStore>()
    /**
     * last() throws when no work exists under that name, so the app must have scheduled the work
     * before this is called.
     */
    private fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("HTVBackgroundLocationService_periodic").get().last()
    /**
     * Calls doWork on the test thread and blocks until it returns, with no WorkManager constraints
     * or scheduling involved.
     */
    private fun run() = runBlocking { TestListenableWorkerBuilder<HTVBackgroundLocationWorker>(app).build().doWork() }

    /** Grants location and accepts the disclaimer that the app then shows. */
    private fun acceptDisclaimer() {
        grantLocation()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The disclaimer appears asynchronously after setup, so the test waits for the first
        // dialog before clicking its positive button.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Acceptance is recorded asynchronously, so the test waits until the manager reports it.
        idleUntil { GlobalContext.get().get<ILocationDisclaimerManager>().getHasUserAcceptedDisclaimer() }
    }

    @Test
    fun scheduledWorkRunsForTheLocation() {
        val braze = spyKoin<BrazeAnalytics>()
        acceptDisclaimer()
        setLocation(40.7, -74.0)
        // The scheduled work requires a connected network.
        assertEquals(NetworkType.CONNECTED, work().constraints.requiredNetworkType)
        // The test driver marks constraints and the period delay as met, so WorkManager runs the
        // worker now on the synchronous executor.
        WorkManagerTestInitHelper.getTestDriver(app)!!.apply { setAllConstraintsMet(work().id); setPeriodDelayMet(work().id) }
        // Waits for both the zip from the geocoder and a setUserGeoHash call on the spy.
        idleUntil { ActiveZipTracker.userCurrentLocationZip == "10001" && mockingDetails(braze).invocations.any { it.method.name == "setUserGeoHash" } }
        verify(braze).setUserGeoHash("dr5rs14ye")
        // cancelJob is expected to cancel the unique periodic work, so its last state reads
        // CANCELLED.
        HTVBackgroundLocationWorker.cancelJob(app)
        assertEquals(WorkInfo.State.CANCELLED, work().state)
    }

    @Test
    fun workerResultsFollowDisclaimerLocationAndRegistrations() {
        // Before the disclaimer is accepted, the worker fails.
        assertEquals(Result.failure(), run())
        acceptDisclaimer()
        // With the disclaimer accepted but no location yet, the worker asks for a retry.
        assertEquals(Result.retry(), run())
        setLocation(40.7, -74.0)
        store.setFollowMeEnabled(true)
        store.setStormApproachingEnabled(true)
        // With a location and both Follow Me and Storm Approaching on, the run succeeds, stores
        // zip 10001 and leaves exactly one TWC registration.
        assertEquals(Result.success(), run())
        assertEquals("10001", ActiveZipTracker.followMeZip)
        val registration = StubServers.twcRegistrations.values.single()
        assertEquals(40.7, store.savedStormApproachingLatitude.toDouble(), 0.001)
        // A move of 0.005 degrees latitude is expected to leave the single registration unchanged.
        setLocation(40.705, -74.0)
        assertEquals(Result.success(), run())
        assertEquals(registration, StubServers.twcRegistrations.values.single())
        setLocation(40.71, -74.0)
        // With the servers stopped, the 0.01-degree move is expected to end in a retry. The
        // finally block restarts the servers so the next run and later tests can reach them.
        StubServers.stop()
        try {
            assertEquals(Result.retry(), run())
        } finally {
            StubServers.start()
        }
        assertEquals(Result.success(), run())
        // Once the servers are back, a run succeeds and the saved latitude follows the new
        // location.
        assertEquals(40.71, store.savedStormApproachingLatitude.toDouble(), 0.001)
    }
}
