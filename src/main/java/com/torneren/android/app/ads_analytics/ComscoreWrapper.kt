/*
 * Starts comScore with the publisher id from resources and keeps its CCPA label in step with
 * CcpaRepository.
 */
package com.torneren.android.app.ads_analytics

import android.content.Context
import com.comscore.Analytics
import com.comscore.PublisherConfiguration
import com.torneren.android.app.R
import com.torneren.android.app.ccpa.CcpaRepository

class ComscoreWrapper(private val ccpaRepository: CcpaRepository) {

    fun initComscore(context: Context) {
        val publisher = PublisherConfiguration.Builder().publisherId(context.getString(R.string.comscore_publisher_id)).build()
        Analytics.getConfiguration().addClient(publisher)
        // Sets the label before Analytics.start, so it is already in the configuration at start.
        updatePersistentLabels()
        Analytics.start(context)
    }

    /** comScore's CCPA label: "0" when the user opted out of sale, else "1". */
    fun updatePersistentLabels() {
        // The opt-out is read only when this runs, so call it again after the stored flags change.
        Analytics.getConfiguration().setPersistentLabel("cs_ucfr", if (ccpaRepository.hasUserOptedOutOfSale()) "0" else "1")
    }
}
