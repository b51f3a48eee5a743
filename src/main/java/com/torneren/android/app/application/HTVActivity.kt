/*
 * Base of the app's screens. It attaches Braze in-app messages only while the screen is resumed.
 * It can finish without an exit animation. It forwards every permission result to the
 * Koin-provided PermissionRequestInterceptor, which turns location grants into an event.
 */
package com.torneren.android.app.application

import androidx.appcompat.app.AppCompatActivity
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.torneren.android.app.application.permissions.PermissionRequestInterceptor
import com.torneren.android.app.utils.DeeplinkSolver
import org.koin.android.ext.android.inject

/**
 * Base screen: shows Braze in-app messages while resumed and hands permission results on.
 */
abstract class HTVActivity : AppCompatActivity() {

    /**
     * Subclasses return false to keep in-app messages off that screen; resume and pause both test
     * it, so it should not change while resumed.
     */
    open val shouldRegisterToInAppMessages: Boolean = true
    open val mobileAdhesionAdContainerId: Int? = null

    val deeplinkSolver: DeeplinkSolver by inject()
    private val permissionRequestInterceptor: PermissionRequestInterceptor by inject()

    override fun onResume() {
        super.onResume()
        // Registered after super.onResume and unregistered before super.onPause, so messages are
        // only attached while the screen is in front.
        if (shouldRegisterToInAppMessages) BrazeInAppMessageManager.getInstance().registerInAppMessageManager(this)
    }

    override fun onPause() {
        if (shouldRegisterToInAppMessages) BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(this)
        super.onPause()
    }

    /** Finishes, without the closing animation when [animate] is false. */
    fun finish(animate: Boolean) {
        finish()
        // Zero for both animations removes the transition; it follows finish so it applies to that
        // exit.
        if (!animate) @Suppress("DEPRECATION") overridePendingTransition(0, 0)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        @Suppress("DEPRECATION")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs after the default handling; the interceptor receives the permissions and grants,
        // but not the request code.
        permissionRequestInterceptor.onRequestPermissionsResult(permissions, grantResults)
    }
}
