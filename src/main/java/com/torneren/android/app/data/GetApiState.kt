package com.torneren.android.app.data

import android.content.Context
import com.torneren.android.app.R

/** The content API settings: apiKey, medianetId, topicsURL, in that order. */
class GetApiState(private val context: Context) {
    /**
     * Callers that destructure the Triple depend on this order.
     */
    fun execute(): Triple<String, String, String> =
        Triple(context.getString(R.string.api_key), context.getString(R.string.medianet_id), context.getString(R.string.topics_url))
}
