/*
 * Runs a periodic background job that reads the device location, turns it into a zip and launches
 * location-based updates in parallel. doWork checks the disclaimer, fetches a location, resolves
 * the zip through getZipForLocation and records it in ActiveZipTracker. It then awaits the tasks
 * started by dispatchAllExecutionsInParallel, all of which run in doWork's own coroutine scope.
 * Storm Approaching and Lightning Nearby re-register only when the device is more than 800 meters
 * from their saved coordinates. The companion object schedules the job as unique periodic work
 * every 15 minutes, needing a network connection, and cancels it under the same name.
 */
package com.torneren.android.app.utils

import android.content.Context
import android.location.Location
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.torneren.android.app.ads_analytics.BrazeAnalytics
import com.torneren.android.app.application.BrazeGeoHashSetter
import com.torneren.android.app.feature_severe_weather.SevereWeatherStore
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG
import com.torneren.android.app.utils.location.ActiveZipTracker
import com.torneren.android.app.utils.location.AddressResolverImpl
import com.torneren.android.app.utils.location.FusedLocationApiHelper
import com.torneren.android.app.utils.location.ILocationDisclaimerManager
import com.torneren.android.app.utils.location.ZipGetter
import com.torneren.android.app.utils.location.ZipResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import java.util.concurrent.TimeUnit
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin

class HTVBackgroundLocationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params), KoinComponent {

    /**
     * The dependencies are resolved lazily through Koin on first use, because WorkManager builds
     * the worker from only a context and parameters.
     */
    private val fusedLocationApiHelper: FusedLocationApiHelper by inject()
    private val severeWeatherStore: SevereWeatherStore by inject()
    private val brazeGeoHashSetter: BrazeGeoHashSetter by inject()
    private val brazeAnalytics: BrazeAnalytics by inject()
    private val locationDisclaimerManager: ILocationDisclaimerManager by inject()

    /**
     * Always returns true, so this task can never make doWork return retry.
     */
    private fun sendUserGeoHashToBraze(location: Location): Boolean {
        brazeGeoHashSetter.setBrazeUserGeoHash(location)
        return true
    }

    /**
     * Turns a ZipResult into a nullable string; on an error the zip is null, so doWork neither
     * records a current zip nor starts the zip-based tasks.
     */
    private suspend fun getZipForLocation(location: Location): String? {
        Timber.tag(LOG_TAG).d("getZipForLocation")
        return when (val zipResult = zipGetter.getZipForLocation(location)) {
            is ZipResult.Ok -> zipResult.zip
            is ZipResult.Error -> {
                // The let block gives null, so an error zip yields a null zip rather than a logged
                // value.
                Timber.tag(LOG_TAG).w("Failed to get zip for location: ${zipResult.errorType}").let { null }
            }
        }
    }

    /**
     * The custom getter builds a new ZipGetter and address resolver on every access, so no
     * instance is kept between calls.
     */
    private val zipGetter: ZipGetter
        get() = ZipGetter(
            context = applicationContext,
            addressResolver = AddressResolverImpl.getAddressResolver(applicationContext)
        )

    /**
     * Always returns true, so this task never causes a retry.
     */
    private fun updateBrazeCurrentZip(): Boolean {
        brazeAnalytics.updateBrazeCurrentZip()
        return true
    }

    /**
     * The follow-me zip is set before the severe weather zips are refreshed; the method always
     * returns true.
     */
    private fun executeFollowMeWeather(zip: String): Boolean {
        Timber.tag(LOG_TAG).d("executeFollowMeWeather")
        ActiveZipTracker.setFollowMeZip(zip)
        brazeAnalytics.refreshUserSevereWeatherZips()
        return true
    }

    /**
     * Returns true both when no update is needed and when registration succeeds, so only a failed
     * registration gives false and makes doWork retry.
     */
    private suspend fun executeStormApproaching(location: Location): Boolean {
        Timber.tag(LOG_TAG).d("executeStormApproaching")
        if(!shouldUpdateTwcLocation(
                severeWeatherStore.savedStormApproachingLatitude.toDouble(),
                severeWeatherStore.savedStormApproachingLongitude.toDouble(),
                location)
        ) {
            Timber.tag(LOG_TAG).i("No need to update Storm Approaching")
            return true
        }

        Timber.tag(LOG_TAG).d("Updating Storm Approaching")
        if(!TwcUtils.registerForStormApproaching(showToasts = false)) {
            // The return inside also leaves the whole method with false right after the warning is
            // logged.
            Timber.tag(LOG_TAG).w("Failed to update Storm Approaching").also { return false }
        }
        Timber.tag(LOG_TAG).i("Updated Storm Approaching")
        return true
    }

    /**
     * Works like executeStormApproaching, but compares against the saved Lightning Nearby
     * coordinates and registers for nearby lightning.
     */
    private suspend fun executeLightningNearby(location: Location): Boolean {
        Timber.tag(LOG_TAG).d("executeLightningNearby")
        if(!shouldUpdateTwcLocation(
                severeWeatherStore.savedLightningNearbyLatitude.toDouble(),
                severeWeatherStore.savedLightningNearbyLongitude.toDouble(),
                location)
        ) {
            Timber.tag(LOG_TAG).d("No need to update Lightning Nearby")
            return true
        }

        Timber.tag(LOG_TAG).d("Updating Lightning Nearby")
        if(!TwcUtils.registerForNearbyLightning(showToasts = false)) {
            Timber.tag(LOG_TAG).w("Failed to update Lightning Nearby").also { return false }
        }
        Timber.tag(LOG_TAG).i("Updated Lightning Nearby")
        return true
    }

    private fun shouldUpdateTwcLocation(
        latitude: Double,
        longitude: Double,
        location: Location
    ): Boolean {
        Timber.tag(LOG_TAG).d("Saved location: ($latitude, $longitude)")
        Timber.tag(LOG_TAG).d("Current location: (${location.latitude}, ${location.longitude})")
        val distanceInMeters = meterDistanceBetweenPoints(latitude, longitude, location.latitude, location.longitude)
        // Only distances strictly above 800 meters count. For example, a move of 0.01 degrees of
        // latitude at the same longitude is about 0.000175 radians times 6366000, roughly 1111
        // meters, so it triggers an update.
        return distanceInMeters > 800 // 0.5 miles
    }

    private fun meterDistanceBetweenPoints(
        lat_a: Double,
        lng_a: Double,
        lat_b: Double,
        lng_b: Double
    ): Double {
        val earthRadius = 6366000 // meters
        val degreesPerRadian = 180.0 / Math.PI
        val fromLat = lat_a / degreesPerRadian
        val fromLng = lng_a / degreesPerRadian
        val toLat = lat_b / degreesPerRadian
        val toLng = lng_b / degreesPerRadian
        // Converts both points to unit vectors on a sphere and takes their dot product; acos of
        // that gives the central angle, and multiplying by earthRadius gives meters.
        val distance: Double = earthRadius * acos(
            cos(fromLat) * cos(fromLng) * cos(toLat) * cos(toLng)
                    + cos(fromLat) * sin(fromLng) * cos(toLat) * sin(toLng)
                    + sin(fromLat) * sin(toLat)
        )
        return distance
    }

    override suspend fun doWork(): Result {
        return coroutineScope {

            Timber.tag(LOG_TAG).d("doWork()")
            // A missing disclaimer returns failure rather than retry, so this run is not retried
            // and waits for the next period.
            if (locationDisclaimerManager.getHasUserAcceptedDisclaimer().not()) {
                Timber.tag(LOG_TAG).d("user did not accept disclaimer")
                return@coroutineScope Result.failure()
            } else {

                // A cached location may be used, subject to a minimum interval of 10000
                // milliseconds.
                val location = fusedLocationApiHelper.getLocation(useCache = true, minimumTimeIntervalInMillis = 10000L)

                location?.let { userLocation ->
                    val zip: String? = getZipForLocation(userLocation)
                    zip?.also {
                        ActiveZipTracker.setUserCurrentLocationZip(it)
                    }

                    /** dispatch all executions in parallel. */
                    val results = dispatchAllExecutionsInParallel(
                        coroutineScope = this,
                        location = userLocation,
                        zip = zip
                    ).map { it.await() }

                    /** Check if all results are true */
                    if (results.contains(false)) {
                        // If any task reported false, WorkManager reruns this work later under its
                        // retry backoff.
                        Result.retry()
                    } else {
                        Result.success()
                    }
                } ?: run {
                    // With no location, nothing is dispatched and the work asks to be retried.
                    val errorMsg = "Couldn't get a location!"
                    Timber.tag(LOG_TAG).w(errorMsg)
                    Result.retry()
                }
            }
        }
    }

    /**
     * Collect all the [Deferred] jobs into a list of Deferred
     *
     */

    private fun dispatchAllExecutionsInParallel(
        coroutineScope: CoroutineScope,
        location: Location,
        zip: String?
    ): MutableList<Deferred<Boolean>> {

        // Each async starts at once in doWork's scope. An exception in one task cancels the others
        // and is rethrown by coroutineScope instead of giving a result. The geohash task is always
        // added, so the list is never empty.
        val list = mutableListOf<Deferred<Boolean>>()
        zip?.also {
            list.add( coroutineScope.async { updateBrazeCurrentZip() } )
        }
        if(severeWeatherStore.isFollowMeEnabled && zip != null) {
            // A blank zip skips follow-me weather, although updateBrazeCurrentZip above still runs
            // for any zip that is not null.
            if(zip.isNotBlank()) {
                list.add( coroutineScope.async { executeFollowMeWeather(zip) } )
            }
        }
        if(severeWeatherStore.isStormApproachingEnabled) {
            list.add( coroutineScope.async { executeStormApproaching(location) } )
        }
        if(severeWeatherStore.isLightningNearbyEnabled) {
            list.add( coroutineScope.async { executeLightningNearby(location) } )
        }

        list.add( coroutineScope.async { sendUserGeoHashToBraze(location) } )
        return list
    }

    companion object {
        /**
         * Used only to build the unique periodic work name.
         */
        private const val LOGTAG = "HTVBackgroundLocationService"

        private val JOB_REPEAT_INTERVAL_TIMEUNIT = TimeUnit.MINUTES
        /**
         * 15 minutes equals WorkManager's minimum allowed interval for periodic work.
         */
        private const val JOB_REPEAT_BASE_INTERVAL = 15L

        private const val PERIODIC_JOB_TAG = "${LOGTAG}_periodic"

        @JvmStatic
        fun scheduleJobs(context: Context) {

            val requiredConstraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val periodicRequest = PeriodicWorkRequest.Builder(
                HTVBackgroundLocationWorker::class.java,
                JOB_REPEAT_BASE_INTERVAL, JOB_REPEAT_INTERVAL_TIMEUNIT
            ).setConstraints(requiredConstraints).build()

            // REPLACE cancels any periodic work already enqueued under this name and enqueues the
            // new request, so each call restarts the schedule.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(
                    PERIODIC_JOB_TAG,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    periodicRequest
                )
        }

        @JvmStatic
        fun cancelJob(context: Context) {
            // Cancels by the same unique name that scheduleJobs uses, so it stops only this
            // worker's periodic run.
            WorkManager.getInstance(context).cancelUniqueWork(PERIODIC_JOB_TAG)
        }
    }
}
