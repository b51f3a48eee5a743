package com.torneren.android.app.utils.kotlinextensions

import android.net.Uri

/**
 * One shared Timber tag, so these log lines can be filtered together.
 */
const val LOG_TAG = "HTV"

/** Adds key=value to the URL's query. */
fun String.addGETParam(key: String, value: String): String =
    this + (if (contains('?')) "&" else "?") + Uri.encode(key) + "=" + Uri.encode(value)
