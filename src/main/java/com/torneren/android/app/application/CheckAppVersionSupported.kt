/*
 * Compares the installed version code with the loaded config's minimum, inside a Result.
 */
package com.torneren.android.app.application

import android.content.Context
import androidx.core.content.pm.PackageInfoCompat
import com.hearst.android.hub.Result

/**
 * Whether this app's version code is at least the config's `min_supported_version`.
 */
class CheckAppVersionSupported(private val context: Context, private val appConfigManager: AppConfigManager) {

    fun execute(): Result<Boolean> = Result.of {
        // With no config loaded this throws, and Result.of turns it into a Failure, not false.
        val appConfig = checkNotNull(appConfigManager.appConfig) { "No app config yet" }
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // Example: code 120 against 115 gives true; the default minimum of 0 passes every version.
        PackageInfoCompat.getLongVersionCode(packageInfo) >= appConfig.min_supported_version
    }
}
