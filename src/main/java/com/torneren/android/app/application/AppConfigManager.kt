/*
 * Loads the app config once in the background and keeps it for synchronous readers.
 */
package com.torneren.android.app.application

import com.hearst.magnumapi.network.model.config.AppConfig
import com.torneren.android.app.data.network.Api
import com.torneren.android.app.support.events.AppConfigUpdatedEvent
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Loads the app config through [Api], keeps it and posts it as a sticky [AppConfigUpdatedEvent].
 */
class AppConfigManager(private val scope: CoroutineScope) {

    var appConfig: AppConfig? = null
        private set

    fun initialize() {
        // Runs in the given scope, so initialize returns at once and appConfig stays null until
        // the load finishes.
        scope.launch {
            try {
                val config = Api.getAppConfig()
                appConfig = config
                // Sticky, so subscribers that register after the load still receive the latest
                // config.
                EventBus.getDefault().postSticky(AppConfigUpdatedEvent(config))
            } catch (e: Exception) {
                // On failure appConfig keeps its earlier value and no event is posted.
                Timber.tag(LOG_TAG).w(e, "Could not load the app config")
            }
        }
    }
}
