/*
 * Once init registers it with the Application, it counts started activities and keeps the resumed
 * activity when that is an HTVActivity. Other code reads these to know whether the app is visible
 * and where to show dialogs. init also resets both values.
 */
package com.torneren.android.app.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.torneren.android.app.application.HTVActivity
import com.torneren.android.app.support.events.AppStateEvent
import org.greenrobot.eventbus.EventBus

/**
 * Tracks the started screens: posts [AppStateEvent.OnAppForegroundedEvent] when the first one starts
 * and [AppStateEvent.OnAppBackgroundedEvent] when the last one stops.
 */
object Foreground : Application.ActivityLifecycleCallbacks {

    private var started = 0
    private var activeActivity: HTVActivity? = null

    fun init(application: Application) {
        started = 0
        activeActivity = null
        application.registerActivityLifecycleCallbacks(this)
    }

    fun getActiveActivity(): HTVActivity? = activeActivity

    fun isForeground(): Boolean = started > 0

    override fun onActivityStarted(activity: Activity) {
        // Post-increment compares the old count. Going from 0 to 1 posts the foreground event;
        // going from 1 to 2 posts nothing.
        if (started++ == 0) EventBus.getDefault().post(AppStateEvent.OnAppForegroundedEvent())
    }

    override fun onActivityResumed(activity: Activity) {
        activeActivity = activity as? HTVActivity
    }

    override fun onActivityPaused(activity: Activity) {
        // The identity check keeps the stored activity when another activity's pause arrives. A
        // resume of a non-HTVActivity has already stored null.
        if (activeActivity === activity) activeActivity = null
    }

    override fun onActivityStopped(activity: Activity) {
        if (--started == 0) EventBus.getDefault().post(AppStateEvent.OnAppBackgroundedEvent())
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
