/*
 * Routes taps on Braze links and requests location permissions.
 */
package com.torneren.android.app.application.deeplink

import android.Manifest
import android.content.Context
import androidx.core.app.ActivityCompat
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.actions.UriAction
import com.hearst.android.hub.androidutils.permissions.hasLocationAndBackgroundLocationPermissions
import com.hearst.android.hub.androidutils.permissions.hasLocationPermissions
import com.torneren.android.app.application.HTVActivity
import com.torneren.android.app.utils.DeeplinkSolver

/**
 * Braze links that [DeeplinkSolver] recognises are routed by it; the others as Braze would.
 */
class HTVBrazeDeeplinkHandler(private val deeplinkSolver: DeeplinkSolver) : BrazeDeeplinkHandler() {

    override fun gotoUri(context: Context, uriAction: UriAction) {
        // Links the solver recognises go to its own handling with no extra argument; all others
        // take Braze's default route.
        if (deeplinkSolver.isDeeplink(uriAction.uri)) {
            deeplinkSolver.handleAppLink(context, uriAction.uri, null)
        } else {
            super.gotoUri(context, uriAction)
        }
    }
}

/**
 * Asks [activity] for location (and background location when [needBgPermissionToo]),
 * or tells the user it is granted already.
 */
fun askForLocationPermissionsOnMain(
    activity: HTVActivity,
    solver: DeeplinkSolverImpl,
    requestCode: Int,
    needBgPermissionToo: Boolean
) {
    // Below Android 10 the background variant passes on fine or coarse alone.
    val granted = if (needBgPermissionToo) hasLocationAndBackgroundLocationPermissions(activity) else hasLocationPermissions(activity)
    if (granted) {
        // Nothing is requested when already granted; the dialog replaces the system prompt.
        solver.showAlreadyGotPermissionDialog(activity)
        return
    }
    // Fine and coarse are always requested together; background is added only when asked for.
    val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    if (needBgPermissionToo) permissions += Manifest.permission.ACCESS_BACKGROUND_LOCATION
    // The result comes back through HTVActivity.onRequestPermissionsResult, which hands it to
    // PermissionRequestInterceptor.
    ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), requestCode)
}
