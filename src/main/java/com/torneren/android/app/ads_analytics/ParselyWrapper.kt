package com.torneren.android.app.ads_analytics

import android.content.Context

/** Keeps the Parse.ly tracking URL the app is started with. */
object ParselyWrapper {
    var trackingUrl: String? = null
        private set

    /**
     * context is not used; only the URL is kept, and a later call replaces it.
     */
    fun initialize(context: Context, url: String) {
        trackingUrl = url
    }
}
