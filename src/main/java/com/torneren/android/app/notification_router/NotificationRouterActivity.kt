/*
 * Routes a tapped notification. The activity builds its view model from the launch intent's data
 * URI and waits for the view model's deep-link event. When the event arrives, it logs a Braze push
 * open if a campaign id extra is present, hands the URI and intent to deeplinkSolver, and then
 * finishes.
 */
package com.torneren.android.app.notification_router

import android.net.Uri
import android.os.Bundle
import android.content.Intent

import androidx.lifecycle.ViewModelProvider

import com.braze.Braze
import com.torneren.android.app.R
import com.torneren.android.app.application.HTVActivity
import com.torneren.android.app.utils.doOnChange
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG

import timber.log.Timber

class NotificationRouterActivity : HTVActivity() {
    private lateinit var viewModel: NotificationRouterViewModel

    override val shouldRegisterToInAppMessages: Boolean = false
    override val mobileAdhesionAdContainerId: Int? = R.id.ad_frag_container

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.tag(LOG_TAG).i("onCreate")

        // The factory receives intent.data, which may be null; the view model decides when, or
        // whether, a deep link is emitted.
        val factory = NotificationRouterViewModelFactory(intent.data)
        viewModel = ViewModelProvider(this, factory).get(NotificationRouterViewModel::class.java)

        doOnChange(viewModel.openDeepLinkScreenEvent) { uri ->
            openDeepLink(uri)
        }
    }

    private fun openDeepLink(uri: Uri) {
        val brazeCampaignId = intent.getStringExtra("cid")
        // Null and empty campaign ids both skip the Braze open event, so notifications without a
        // campaign are still routed.
        if (!brazeCampaignId.isNullOrEmpty()) {
            Braze.getInstance(this).logPushNotificationOpened(brazeCampaignId)
        }

        Timber.tag(LOG_TAG).i("deeplink data: $uri")
        Timber.tag(LOG_TAG).i("Braze campaign id: $brazeCampaignId")

        deeplinkSolver.handleAppLink(this, uri, intent)
        finish(false)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.tag(LOG_TAG).i("onNewIntent")
        // A later intent delivered to this instance is not routed; the activity just closes.
        this.finish(false)
    }
}
