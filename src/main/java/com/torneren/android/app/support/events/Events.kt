/*
 * Declares the events posted on the default EventBus, plus helpers that let subscribers log what
 * they receive and register themselves.
 */
package com.torneren.android.app.support.events

import com.hearst.magnumapi.network.model.config.AppConfig
import com.torneren.android.app.utils.kotlinextensions.LOG_TAG
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class AppConfigUpdatedEvent(val appConfig: AppConfig)

sealed class AppStateEvent {
    class OnAppForegroundedEvent : AppStateEvent()
    class OnAppBackgroundedEvent : AppStateEvent()
}

class UserGrantedLocationPermissionEvent

fun logEventReceived(subscriber: Any, event: Any) {
    Timber.tag(LOG_TAG).d("${subscriber.javaClass.simpleName} received ${event.javaClass.simpleName}")
}

fun registerToEventBus(subscriber: Any) {
    // The isRegistered check lets startMonitoring run more than once, because EventBus throws when
    // the same subscriber is registered twice.
    if (!EventBus.getDefault().isRegistered(subscriber)) EventBus.getDefault().register(subscriber)
}
