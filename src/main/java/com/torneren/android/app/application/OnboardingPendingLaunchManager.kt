package com.torneren.android.app.application

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.torneren.android.app.utils.SharedPrefsUtils

/**
 * Follows the saved "onboarding pending launch" flag, which [HTVApplication.ensureOnboardingWillNotShow] clears.
 */
class OnboardingPendingLaunchManager {

    private val pendingLaunch = MutableLiveData<Boolean>()
    val isOnboardingPendingLaunch: LiveData<Boolean> = pendingLaunch

    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        if (key == KEY) pendingLaunch.postValue(prefs.getBoolean(KEY, true))
    }

    fun startMonitoring() {
        pendingLaunch.postValue(SharedPrefsUtils.prefs.getBoolean(KEY, true))
        SharedPrefsUtils.prefs.registerOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        const val KEY = "onboarding_pending_launch"
    }
}
