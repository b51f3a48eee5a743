/*
 * Mirrors a saved boolean into a field and keeps it current by listening to preference changes.
 */
package com.torneren.android.app.application

import android.content.SharedPreferences
import com.torneren.android.app.utils.SharedPrefsUtils

/**
 * Follows the saved "onboarding pending launch" flag, which [HTVApplication.ensureOnboardingWillNotShow] clears.
 */
class OnboardingPendingLaunchManager : SharedPreferences.OnSharedPreferenceChangeListener {

    var isOnboardingPendingLaunch = true
        private set

    fun startMonitoring() {
        // Reads the value once before listening, so the field is right even if the preference
        // never changes; a missing key reads as true.
        onSharedPreferenceChanged(SharedPrefsUtils.prefs, KEY)
        SharedPrefsUtils.prefs.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // Only this key is handled; a null key leaves the field unchanged.
        if (key == KEY) isOnboardingPendingLaunch = prefs.getBoolean(KEY, true)
    }

    companion object {
        const val KEY = "onboarding_pending_launch"
    }
}
