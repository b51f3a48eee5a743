package com.torneren.android.app.utils

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/** Sends warnings and errors to Crashlytics: the message as a log line, an error's throwable as a non-fatal. */
class CrashReportingTree : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Verbose, debug and info are dropped. A warning only adds a log line and never records an
        // exception.
        if (priority < Log.WARN) return
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.log("$tag: $message")
        if (t != null && priority >= Log.ERROR) crashlytics.recordException(t)
    }
}
