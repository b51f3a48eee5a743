/*
 * Forwards job scheduling and cancelling to HTVBackgroundLocationWorker, using the context this
 * instance holds.
 */
package com.torneren.android.app.utils

import android.content.Context

class BackgroundJobsController(private val context: Context) {
    fun scheduleJobs() = HTVBackgroundLocationWorker.scheduleJobs(context)
    fun cancelJob() = HTVBackgroundLocationWorker.cancelJob(context)
}
