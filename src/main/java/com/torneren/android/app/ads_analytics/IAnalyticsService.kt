/*
 * Holds the start time passed to setStartTime; it is zero until then.
 */
package com.torneren.android.app.ads_analytics

interface IAnalyticsService {
    fun setStartTime(startTime: Long)
}

class AnalyticsService : IAnalyticsService {
    var startTime: Long = 0
        private set

    override fun setStartTime(startTime: Long) {
        this.startTime = startTime
    }
}
