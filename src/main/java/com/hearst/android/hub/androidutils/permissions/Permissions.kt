/*
 * Checks at runtime whether the app holds location permissions. Foreground location counts as
 * granted when either fine or coarse is granted. The background check adds
 * ACCESS_BACKGROUND_LOCATION only on Android 10 and later, so on older versions it gives the same
 * answer as the foreground check.
 */
package com.hearst.android.hub.androidutils.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * True only when the check returns PERMISSION_GRANTED, so a denied permission counts as missing.
 */
private fun Context.isGranted(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/** Fine or coarse location. */
fun hasLocationPermissions(context: Context): Boolean =
    context.isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            context.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

/** Location, and background location where the OS has it (Android 10 on). */
fun hasLocationAndBackgroundLocationPermissions(context: Context): Boolean =
    hasLocationPermissions(context) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            context.isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
