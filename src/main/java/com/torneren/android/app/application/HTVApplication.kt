package com.torneren.android.app.application

import com.google.firebase.FirebaseApp
import com.torneren.android.app.ccpa.CcpaRepository
import com.torneren.android.app.utils.SharedPrefsUtils
import com.torneren.android.app.utils.location.FusedLocationApiHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Base of the application: a main-thread coroutine scope and the app-wide instances.
 */
abstract class HTVApplication : android.app.Application(), CoroutineScope {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope and its other children.
     */
    override val coroutineContext = SupervisorJob() + Dispatchers.Main

    val ccpaRepository by lazy { CcpaRepository() }
    /**
     * The manager launches on this application's scope, so its work starts on the main dispatcher.
     */
    private val configManager by lazy { AppConfigManager(this) }
    private val locationHelper by lazy { FusedLocationApiHelper(this) }

    override fun onCreate() {
        super.onCreate()
        // No content provider starts Firebase for us under every host, so it is started here.
        FirebaseApp.initializeApp(this)
    }

    fun getAppConfigManager(): AppConfigManager = configManager

    fun getAppInstanceFusedLocationHelper(): FusedLocationApiHelper = locationHelper

    open fun hasBrazeSupport(): Boolean = true

    fun ensureOnboardingWillNotShow() {
        // Written under the key OnboardingPendingLaunchManager watches, so a monitoring instance
        // updates at once.
        SharedPrefsUtils.prefs.edit().putBoolean(OnboardingPendingLaunchManager.KEY, false).apply()
    }
}
