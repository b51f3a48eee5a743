/*
 * Turns permission results from any screen into a single EventBus signal for a location grant.
 */
package com.torneren.android.app.application.permissions

import android.Manifest
import android.content.pm.PackageManager
import com.torneren.android.app.support.events.UserGrantedLocationPermissionEvent
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Gets every screen's permission results and posts [UserGrantedLocationPermissionEvent] when a
 * location permission was granted.
 */
class PermissionRequestInterceptor {

    /**
     * False until initialize; before then grants are still checked but no event is posted.
     */
    private var initialized = false

    fun initialize() {
        initialized = true
    }

    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
        // Pairs each permission with its result by index; getOrNull treats a missing result as not
        // granted. Example: FINE, COARSE with DENIED, GRANTED gives true.
        val grantedLocation = permissions.indices.any {
            permissions[it] in LOCATION_PERMISSIONS && grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED
        }
        if (initialized && grantedLocation) {
            Timber.tag(LOG_TAG).d("Location permission granted")
            EventBus.getDefault().post(UserGrantedLocationPermissionEvent())
        }
    }

    private companion object {
        /**
         * Any one of these granted is enough, background alone included.
         */
        val LOCATION_PERMISSIONS = setOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
    }
}
