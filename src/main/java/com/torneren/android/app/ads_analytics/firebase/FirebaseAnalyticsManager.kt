/*
 * Sends events to Firebase Analytics; each FirebaseEvent pairs a standard Firebase event name with
 * its parameter bundle.
 */
package com.torneren.android.app.ads_analytics.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

sealed class FirebaseEvent(val name: String, val params: Bundle) {
    class CampaignDetails(params: Bundle) : FirebaseEvent(FirebaseAnalytics.Event.CAMPAIGN_DETAILS, params)
    class AppOpen(params: Bundle) : FirebaseEvent(FirebaseAnalytics.Event.APP_OPEN, params)
}

class FirebaseAnalyticsManager(private val context: Context) {
    fun sendEvent(event: FirebaseEvent) {
        // Looks up the Firebase instance on every send and passes the bundle as given.
        FirebaseAnalytics.getInstance(context).logEvent(event.name, event.params)
    }
}
